/*
 * Opens one SQLite database file by a fixed name at schema version 1. Both callbacks are empty, so
 * creating the file makes no tables and raising the version would run no migration.
 */
package app.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database; its tables are made by AppConfigDb.initDatabase
 */
public class DbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "p2proadinfo.db";

    public DbHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
