/*
 * Pairs a row id with its column values held in a ContentValues; neither can change after
 * construction.
 */
package app.backup;

import android.content.ContentValues;

public class DbRow {
    private long id;
    private ContentValues values;
    public DbRow(long id, ContentValues values) {
        this.id = id;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public ContentValues getValues() {
        return values;
    }
}
