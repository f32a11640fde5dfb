/*
 * Maps MapMineLog entries to the simple_mine_log table, which has one TEXT column holding each
 * log's map as JSON plus the _id column that EntityTable adds. EntityTable calls toValues when
 * inserting and buildEntity for each row it reads.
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
import jp.co.cyberagent.base.dto.mine.MapMineLog;
import jp.co.cyberagent.base.util.JsonUtil;

public class SimpleMineLogTable extends EntityTable {
    /**
     * Expands to CREATE TABLE IF NOT EXISTS simple_mine_log(_id INTEGER PRIMARY KEY NOT NULL,map
     * TEXT); the table name must match getTableName.
     */
    static final String createSql = createTableSql("simple_mine_log","map TEXT");

    /**
     * The cast is unchecked, so passing any entity other than a MapMineLog throws
     * ClassCastException.
     */
    @Override
    protected HashMap toValues(Entity entity) {
        return toValueMap((MapMineLog) entity);
    }

    @Override
    protected Entity buildEntity(EntityCursor entityCursor) {
        return readMapMineLog(entityCursor);
    }

    SimpleMineLogTable(Context context) {
        super(CabaseDatabaseHelper.getInstance(context));
    }

    @Override
    protected String getTableName() {
        return "simple_mine_log";
    }

    protected HashMap<String, Object> toValueMap(MapMineLog log) {
        HashMap<String, Object> map = new HashMap<>();

        map.put("map", JsonUtil.toJson(log.map));

        return map;
    }

    /**
     * The JSON is turned back into a Map through the database helper, with the producer handing
     * the helper a new empty HashMap whenever it asks for one.
     */
    protected MapMineLog readMapMineLog(EntityCursor entityCursor) {
        MapMineLog log = new MapMineLog();
        log.map = getHelper().getObjectOrProduce(
                entityCursor,
                "map",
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
        return log;
    }

    /**
     * The cast holds because the constructor passes CabaseDatabaseHelper.getInstance to
     * EntityTable.
     */
    private CabaseDatabaseHelper getHelper() {
        return (CabaseDatabaseHelper) helper;
    }

}
