/*
 * Wraps a Cursor so callers can read the current row's columns by name. Each getter throws
 * IllegalArgumentException through getColumnIndexOrThrow when the column does not exist.
 */
package jp.co.cyberagent.base.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public class EntityCursor extends CursorWrapper {

    public EntityCursor(Cursor c) {
        super(c);
    }

    public int getIntByName(String name) {
        return getInt(getColumnIndexOrThrow(name));
    }

    public long getLongByName(String name) {
        return getLong(getColumnIndexOrThrow(name));
    }

    public String getStringByName(String name) {
        return getString(getColumnIndexOrThrow(name));
    }
}
