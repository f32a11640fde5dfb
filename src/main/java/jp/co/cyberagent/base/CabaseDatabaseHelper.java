/*
 * Owns the SQLite file that holds the SDK's system logs, mine logs and simple mine logs. One
 * process-wide instance is built from the application context. onCreate creates all three tables,
 * and any upgrade drops and recreates them. getObjectOrProduce reads a JSON column as an object,
 * with a fallback value when parsing fails.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import java.io.IOException;

import jp.co.cyberagent.base.async.Producer;
import jp.co.cyberagent.base.database.EntityCursor;
import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.JsonUtil;

class CabaseDatabaseHelper extends SQLiteOpenHelper {
    private static final String logTag = CabaseDatabaseHelper.class.getSimpleName();

    private static CabaseDatabaseHelper instance = null;
    /**
     * Synchronized so that concurrent first calls create only one helper; it keeps the application
     * context rather than the caller's.
     */
    public static synchronized CabaseDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CabaseDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private CabaseDatabaseHelper(Context context) {
        super(context, "Cabase.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BLog.v(logTag, "create table: %s", SysLogTable.createSql);
        db.execSQL(SysLogTable.createSql);
        BLog.v(logTag, "create table: %s", MineLogTable.CREATE_TABLE_SQL);
        db.execSQL(MineLogTable.CREATE_TABLE_SQL);
        BLog.v(logTag, "create table: %s", SimpleMineLogTable.createSql);
        db.execSQL(SimpleMineLogTable.createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, whatever the old version, discards all stored rows and recreates the
        // current schema.
        db.execSQL("DROP TABLE IF EXISTS simple_mine_log");
        db.execSQL(SimpleMineLogTable.createSql);
        db.execSQL("DROP TABLE IF EXISTS mine_logs");
        db.execSQL(MineLogTable.CREATE_TABLE_SQL);
        db.execSQL("DROP TABLE IF EXISTS sys_logs");
        db.execSQL(SysLogTable.createSql);
    }

    /**
     * Left empty so that opening a database with a newer stored version keeps the existing tables
     * instead of failing, which is what SQLiteOpenHelper does by default.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @NonNull
    protected <T> T getObjectOrProduce(
            EntityCursor cursor, @NonNull String colname, @NonNull Class<T> clazz, @NonNull Producer<T> producer) {
        String json = cursor.getStringByName(colname);
        T t;
        // A parse failure is logged with the raw text, and the producer's value is returned
        // instead.
        try {
            t = JsonUtil.toObject(json, clazz);
        } catch (IOException e) {
            BLog.w(logTag, "Failed to parse %s: %s", colname, json);
            t = producer.produce();
        }
        return t;
    }
}
