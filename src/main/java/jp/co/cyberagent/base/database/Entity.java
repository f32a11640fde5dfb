/*
 * Base row type carrying only the SQLite _id, which is -1 until an insert or a read sets it;
 * parcels write and read just that id.
 */
package jp.co.cyberagent.base.database;

import android.os.Parcel;

public class Entity {
    long _id = -1;

    public Entity() {
    }

    protected void writeToParcel(Parcel out, int flags) {
        out.writeLong(_id);
    }

    public Entity(Parcel in) {
        _id = in.readLong();
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

}
