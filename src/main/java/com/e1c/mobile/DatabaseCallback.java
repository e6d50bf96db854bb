package com.e1c.mobile;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

/** Creates and upgrades a database of the app; the database's caller hands it in. */
public abstract class DatabaseCallback extends SupportSQLiteOpenHelper.Callback {
    public DatabaseCallback(int version) {
        super(version);
    }
}
