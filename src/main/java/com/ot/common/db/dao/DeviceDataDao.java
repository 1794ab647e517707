/*
 * Reads and writes saved readings through ORMLite. Query values are always bound as parameters.
 * Write failures are logged and reported as 0 rows; list queries return an empty list when the
 * database cannot be read.
 */
package com.ot.common.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.ot.common.db.DatabaseHelper;
import com.ot.common.db.model.DeviceDataModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeviceDataDao {
    private static final String TAG = "DeviceDataDao";

    private final Dao<DeviceDataModel, Integer> dao;

    public DeviceDataDao(Context context) {
        try {
            dao = DatabaseHelper.getHelper(context).getDao(DeviceDataModel.class);
        } catch (SQLException e) {
            throw new RuntimeException("Could not open the device_data table", e);
        }
    }

    /**
     * Inserts the reading and fills in its generated id; returns the rows inserted.
     */
    public int create(DeviceDataModel data) {
        try {
            return dao.create(data);
        } catch (SQLException e) {
            Log.e(TAG, "create failed", e);
            return 0;
        }
    }

    /**
     * One entry per day and device address that has readings, carrying dayTime, mac, name and
     * type, newest day first and then by address.
     */
    public List<DeviceDataModel> findDateByDeviceList() {
        try {
            return dao.queryBuilder()
                    .selectColumns(DeviceDataModel.COLUMN_DAY_TIME, DeviceDataModel.COLUMN_MAC,
                            DeviceDataModel.COLUMN_NAME, DeviceDataModel.COLUMN_TYPE)
                    .groupBy(DeviceDataModel.COLUMN_DAY_TIME)
                    .groupBy(DeviceDataModel.COLUMN_MAC)
                    .orderBy(DeviceDataModel.COLUMN_DAY_TIME, false)
                    .orderBy(DeviceDataModel.COLUMN_MAC, true)
                    .query();
        } catch (SQLException e) {
            Log.e(TAG, "findDateByDeviceList failed", e);
            return new ArrayList<>();
        }
    }

    /**
     * The readings of one device address on one day, oldest first.
     */
    public List<DeviceDataModel> findListByDateAndeDevice(long dayTime, String mac) {
        if (mac == null) {
            return new ArrayList<>();
        }
        try {
            return dao.queryBuilder()
                    .orderBy(DeviceDataModel.COLUMN_ADD_TIME, true)
                    .orderBy(DeviceDataModel.COLUMN_ID, true)
                    .where().eq(DeviceDataModel.COLUMN_DAY_TIME, new SelectArg(dayTime))
                    .and().eq(DeviceDataModel.COLUMN_MAC, new SelectArg(mac))
                    .query();
        } catch (SQLException e) {
            Log.e(TAG, "findListByDateAndeDevice failed", e);
            return new ArrayList<>();
        }
    }

    /**
     * Removes every saved reading; returns the rows deleted.
     */
    public int deleteAll() {
        try {
            return dao.deleteBuilder().delete();
        } catch (SQLException e) {
            Log.e(TAG, "deleteAll failed", e);
            return 0;
        }
    }
}
