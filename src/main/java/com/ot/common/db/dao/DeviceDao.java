/*
 * Reads and writes stored devices through ORMLite. Query values are always bound as parameters.
 * Write failures are logged and reported as 0 rows; lookups return null (single device) or an
 * empty list when the database cannot be read.
 */
package com.ot.common.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.ot.common.db.DatabaseHelper;
import com.ot.common.db.model.DeviceModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeviceDao {
    private static final String TAG = "DeviceDao";

    private final Dao<DeviceModel, Integer> dao;

    public DeviceDao(Context context) {
        try {
            dao = DatabaseHelper.getHelper(context).getDao(DeviceModel.class);
        } catch (SQLException e) {
            throw new RuntimeException("Could not open the device table", e);
        }
    }

    /**
     * Inserts the device and fills in its generated id; returns the rows inserted.
     */
    public int create(DeviceModel device) {
        try {
            return dao.create(device);
        } catch (SQLException e) {
            Log.e(TAG, "create failed", e);
            return 0;
        }
    }

    /**
     * Saves every field of an already stored device (matched by id); returns the rows updated.
     */
    public int update(DeviceModel device) {
        try {
            return dao.update(device);
        } catch (SQLException e) {
            Log.e(TAG, "update failed", e);
            return 0;
        }
    }

    /**
     * The first stored device with this address, or null.
     */
    public DeviceModel findByMac(String mac) {
        return findFirstBy(DeviceModel.COLUMN_MAC, mac);
    }

    /**
     * The first stored device with this name, or null.
     */
    public DeviceModel findByName(String name) {
        return findFirstBy(DeviceModel.COLUMN_NAME, name);
    }

    /**
     * All stored devices in id order.
     */
    public List<DeviceModel> findAllList() {
        try {
            return dao.queryBuilder().orderBy(DeviceModel.COLUMN_ID, true).query();
        } catch (SQLException e) {
            Log.e(TAG, "findAllList failed", e);
            return new ArrayList<>();
        }
    }

    /**
     * All stored devices in id order (the same list as findAllList).
     */
    public List<DeviceModel> findList() {
        return findAllList();
    }

    private DeviceModel findFirstBy(String column, String value) {
        if (value == null) {
            return null;
        }
        try {
            return dao.queryBuilder()
                    .orderBy(DeviceModel.COLUMN_ID, true)
                    .where().eq(column, new SelectArg(value))
                    .queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "query by " + column + " failed", e);
            return null;
        }
    }
}
