/*
 * Stores SysLog entries in the sys_logs table: eight string fields map one to one onto TEXT
 * columns, and the contents map is kept as JSON text. EntityTable uses toValues when inserting and
 * buildEntity for each row it reads, then fills in _id itself.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.base.async.Producer;
import jp.co.cyberagent.base.database.Entity;
import jp.co.cyberagent.base.database.EntityCursor;
import jp.co.cyberagent.base.database.EntityTable;
import jp.co.cyberagent.base.dto.mine.SysLog;
import jp.co.cyberagent.base.util.JsonUtil;

class SysLogTable extends EntityTable {
    /**
     * Nine TEXT columns follow the _id key that createTableSql adds. These names must match the
     * keys in toValueMap and the names read in readSysLog.
     */
    static final String createSql =
            createTableSql(
                    "sys_logs",
                    "time TEXT," +
                    "level TEXT,"+
                    "application_id TEXT,"+
                    "mine_id TEXT,"+
                    "action_type TEXT,"+
                    "device_id TEXT,"+
                    "user_token TEXT,"+
                    "client_ip TEXT,"+
                    "contents TEXT" // key-value JSON
    );

    /**
     * The cast is unchecked, so passing any entity other than a SysLog throws ClassCastException.
     */
    @Override
    @NonNull
    protected HashMap toValues(Entity entity) {
        return toValueMap((SysLog) entity);
    }

    @Override
    @NonNull
    protected Entity buildEntity(EntityCursor entityCursor) {
        return readSysLog(entityCursor);
    }


    SysLogTable(Context context) {
        super(CabaseDatabaseHelper.getInstance(context));
    }

    @Override
    @NonNull
    protected String getTableName() {
        return "sys_logs";
    }


    /**
     * Null string fields end up as SQL NULL because insertRow binds null values with bindNull.
     * contents is serialized to JSON before it is stored.
     */
    @NonNull
    protected HashMap<String, Object> toValueMap(SysLog sysLog) {
        HashMap<String, Object> map = new HashMap<>();

        map.put("time",              sysLog.time);
        map.put("level",             sysLog.level);
        map.put("application_id",    sysLog.application_id);
        map.put("mine_id",           sysLog.mine_id);
        map.put("action_type",       sysLog.action_type);
        map.put("device_id",         sysLog.device_id);
        map.put("user_token",        sysLog.user_token);
        map.put("client_ip",         sysLog.client_ip);
        map.put("contents",          JsonUtil.toJson(sysLog.contents));

        return map;
    }

    /**
     * Columns are read by name, so their order in the table does not matter, but a missing column
     * makes getColumnIndexOrThrow throw. contents goes through the helper with a producer of new
     * empty HashMaps, as in SimpleMineLogTable.
     */
    @NonNull
    protected SysLog readSysLog(EntityCursor entityCursor) {
        SysLog sysLog = new SysLog();
        sysLog.time             = entityCursor.getStringByName("time");
        sysLog.level            = entityCursor.getStringByName("level");
        sysLog.application_id   = entityCursor.getStringByName("application_id");
        sysLog.mine_id          = entityCursor.getStringByName("mine_id");
        sysLog.action_type      = entityCursor.getStringByName("action_type");
        sysLog.device_id        = entityCursor.getStringByName("device_id");
        sysLog.user_token       = entityCursor.getStringByName("user_token");
        sysLog.client_ip        = entityCursor.getStringByName("client_ip");
        sysLog.contents         = getHelper().getObjectOrProduce(
                entityCursor,
                "contents",
                Map.class,
                new Producer<Map>() {
                    @Override
                    @NonNull
                    public Map produce() {
                        return newMap();
                    }

                    @NonNull
                    public Map newMap() {
                        return new HashMap<>();
                    }
                }
        );
        return sysLog;
    }

    /**
     * The cast holds because the constructor passes CabaseDatabaseHelper.getInstance to
     * EntityTable.
     */
    private CabaseDatabaseHelper getHelper() {
        return (CabaseDatabaseHelper) helper;
    }

}
