/*
 * The app's SQLite database "iletx.db" (version 1) through ORMLite: creates the device and
 * device_data tables from the annotated models (no ormlite_config.txt is needed) and hands out
 * their DAOs. One helper is shared per application context, so DAOs created on different threads
 * use the same connection.
 */
package com.ot.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    public static final String DATABASE_NAME = "iletx.db";
    public static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private final Context appContext;

    private DatabaseHelper(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    /**
     * Returns the helper of the given context's application, creating it on first use. A helper
     * made for an earlier application object (a new process or test) is replaced.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                DaoManager.unregisterDaos(instance.getConnectionSource());
                try {
                    instance.close();
                } catch (Exception e) {
                    Log.w(TAG, "closing the previous helper failed", e);
                }
            }
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createTables(connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        createTables(connectionSource);
    }

    private static void createTables(ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, DeviceModel.class);
            TableUtils.createTableIfNotExists(connectionSource, DeviceDataModel.class);
        } catch (SQLException e) {
            throw new RuntimeException("Could not create the tables of " + DATABASE_NAME, e);
        }
    }
}
