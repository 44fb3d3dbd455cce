package com.fennevio.ia.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

/**
 * Database upgrade interface.
 */
public interface UpgradeCallback {
    /**
     * Upgrades the database from the old version to the new version.
     * @param db A SQLiteDatabase object.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
