/*
 * Creates one process-wide greenDAO session over the inbrowser-domains database. init must run
 * before getInstance, which returns null until then; repeated init calls keep the first instance.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Context;

import nu.draranor.inbrowser.lib.model.DaoMaster;
import nu.draranor.inbrowser.lib.model.DaoSession;

/**
 * Holds the greenDAO session of the domain suggestions database.
 */
public class StorageHandler {

    private static StorageHandler instance;
    private final DaoSession daoSession;

    private StorageHandler(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "inbrowser-domains", null);
        // getWritableDb opens or creates the database synchronously, inside the constructor.
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new StorageHandler(context.getApplicationContext());
        }
    }

    public static StorageHandler getInstance() {
        return instance;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
