/*
 * Stores ActionLog entries as flat rows in a table named mine_logs, with one TEXT column per
 * field. toValues flattens the nested client, user and page objects into columns and writes
 * id_space, the page categories and contents as JSON. buildEntity reverses this, reading the JSON
 * columns through the helper's getObjectOrProduce, with a Producer supplying a default value. The
 * column names used in CREATE_TABLE_SQL, toValues and buildEntity must stay identical, or values
 * are silently lost.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.async.Producer;
import jp.co.cyberagent.base.database.EntityCursor;
import jp.co.cyberagent.base.database.EntityTable;
import jp.co.cyberagent.base.dto.mine.ActionLog;
import jp.co.cyberagent.base.util.JsonUtil;

class MineLogTable extends EntityTable<ActionLog> {
    /**
     * Each column is declared TEXT, so JSON values and the active-user flag are kept in whatever
     * form the helper stores them.
     */
    static final String CREATE_TABLE_SQL = EntityTable.createTableSql(
            "mine_logs",
            "uuid TEXT,"
                    + "mine_id TEXT,"
                    + "action_type TEXT,"
                    + "client_ad_id TEXT,"
                    + "client_device_id TEXT,"
                    + "client_device_model TEXT,"
                    + "client_ip TEXT,"
                    + "client_os TEXT,"
                    + "client_os_version TEXT,"
                    + "client_useragent TEXT,"
                    + "client_session_id TEXT,"
                    + "time TEXT,"
                    + "platform TEXT,"
                    + "id_space TEXT,"
                    + "schema TEXT,"
                    + "user_as_user_id TEXT,"
                    + "user_np_user_id TEXT,"
                    + "user_attribute_service_user_id TEXT,"
                    + "user_active_user TEXT,"
                    + "page_categories TEXT,"
                    + "page_page_id TEXT,"
                    + "page_url TEXT,"
                    + "page_cookie TEXT,"
                    + "page_inflow_id TEXT,"
                    + "page_referrer TEXT,"
                    + "contents TEXT");

MineLogTable(Context context) {
    // Uses the helper from CabaseDatabaseHelper.getInstance; store() depends on the inherited
    // helper being that type.
    super(CabaseDatabaseHelper.getInstance(context));
}

@NonNull
@Override
protected String getTableName() {
    return "mine_logs";
}

@NonNull
@Override
protected HashMap<String, Object> toValues(ActionLog log) {
    // Requires log.client, log.user, log.user.attribute and log.page to be non-null, because their
    // fields are read without checks.
    HashMap<String, Object> map = new HashMap<>();
    map.put("action_type", log.action_type);
    map.put("client_ad_id", log.client.ad_id);
    map.put("client_device_id", log.client.device_id);
    map.put("client_device_model", log.client.device_model);
    map.put("client_ip", log.client.ip);
    map.put("client_os", log.client.os);
    map.put("client_os_version", log.client.os_version);
    map.put("client_useragent", log.client.useragent);
    map.put("client_session_id", log.client.session_id);
    map.put("platform", log.platform);
    map.put("id_space", JsonUtil.toJson(log.id_space));
    map.put("user_as_user_id", log.user.as_user_id);
    map.put("user_attribute_service_user_id", log.user.attribute.service_user_id);
    // The boolean is stored as one of two ActionLogBuilder constants. buildEntity compares the
    // stored value with ACTIVE_USER_TRUE, so any other value reads back as false.
    map.put("user_active_user", log.user.active_user ? ActionLogBuilder.ACTIVE_USER_TRUE : ActionLogBuilder.ACTIVE_USER_FALSE);
    map.put("mine_id", log.mine_id);
    map.put("time", log.time);
    map.put("schema", log.schema);
    map.put("uuid", log.uuid);
    // Null categories are kept as a null column rather than JSON text, and buildEntity checks that
    // null when deciding whether a page was present.
    map.put("page_categories", log.page.categories == null ? null : JsonUtil.toJson(log.page.categories));
    map.put("page_page_id", log.page.page_id);
    map.put("page_url", log.page.url);
    map.put("page_cookie", log.page.cookie);
    map.put("page_inflow_id", log.page.inflow_id);
    map.put("page_referrer", log.page.referrer);
    map.put("contents", JsonUtil.toJson(log.contents));
    return map;
}

@NonNull
@Override
protected ActionLog buildEntity(EntityCursor cursor) {

    // Relies on a new ActionLog already holding client, user, user.attribute and page objects,
    // because the fields below are assigned into them directly.
    final ActionLog actionLog = new ActionLog();

    actionLog.action_type = cursor.getStringByName("action_type");

    actionLog.client.ad_id = cursor.getStringByName("client_ad_id");
    actionLog.client.device_id = cursor.getStringByName("client_device_id");
    actionLog.client.device_model = cursor.getStringByName("client_device_model");
    actionLog.client.ip = cursor.getStringByName("client_ip");
    actionLog.client.os = cursor.getStringByName("client_os");
    actionLog.client.os_version = cursor.getStringByName("client_os_version");
    actionLog.client.useragent = cursor.getStringByName("client_useragent");
    actionLog.client.session_id = cursor.getStringByName("client_session_id");

    actionLog.user.as_user_id = cursor.getStringByName("user_as_user_id");
    // A null service user id column drops the attribute object entirely instead of keeping an
    // empty one.
    if (cursor.getStringByName("user_attribute_service_user_id") != null) {
        actionLog.user.attribute.service_user_id = cursor.getStringByName("user_attribute_service_user_id");
    } else {
        actionLog.user.attribute = null;
    }
    actionLog.user.active_user = cursor.getIntByName("user_active_user") == ActionLogBuilder.ACTIVE_USER_TRUE;

    actionLog.mine_id = cursor.getStringByName("mine_id");
    actionLog.time = cursor.getStringByName("time");
    actionLog.platform = cursor.getStringByName("platform");

    // The produced default for id_space is ["np"], with "as" added when as_user_id is non-empty.
    // For example, as_user_id "u1" gives ["np", "as"]. The producer reads as_user_id, so the user
    // fields must be filled in before this step.
    actionLog.id_space = store().getObjectOrProduce(cursor, "id_space", String[].class, new Producer<String[]>() {
        @NonNull
        @Override
        public String[] produce() {
            List<String> list = new ArrayList<>();
            list.add("np");
            if (actionLog.user.as_user_id != null && !actionLog.user.as_user_id.isEmpty()) {
                list.add("as");
            }

            return list.toArray(new String[list.size()]);
        }
    });
    actionLog.schema = cursor.getStringByName("schema");
    actionLog.uuid = cursor.getStringByName("uuid");

    // The produced default is an empty list; the raw ArrayList type is what is passed to the
    // store.
    List<String> categories = store().getObjectOrProduce(cursor, "page_categories", ArrayList.class, new Producer<ArrayList>() {
        @NonNull
        @Override
        public ArrayList produce() {
            return new ArrayList();
        }
    });

    // The page object is dropped only when page_page_id is empty and every other page column and
    // the parsed categories are null. Otherwise each value that is present overwrites the matching
    // default on the page object that already exists.
    if (cursor.getStringByName("page_page_id").isEmpty()
            && cursor.getStringByName("page_url") == null
            && cursor.getStringByName("page_cookie") == null
            && cursor.getStringByName("page_inflow_id") == null
            && cursor.getStringByName("page_referrer") == null
            && cursor.getStringByName("page_categories") == null
            && categories == null) {
        actionLog.page = null;
    } else {
        if (categories != null) {
            actionLog.page.categories = categories;
        }
        if (!cursor.getStringByName("page_page_id").isEmpty())
            actionLog.page.page_id = cursor.getStringByName("page_page_id");
        if (cursor.getStringByName("page_url") != null)
            actionLog.page.url = cursor.getStringByName("page_url");
        if (cursor.getStringByName("page_cookie") != null)
            actionLog.page.cookie = cursor.getStringByName("page_cookie");
        if (cursor.getStringByName("page_inflow_id") != null)
            actionLog.page.inflow_id = cursor.getStringByName("page_inflow_id");
        if (cursor.getStringByName("page_referrer") != null)
            actionLog.page.referrer = cursor.getStringByName("page_referrer");
    }

    // contents falls back to an empty HashMap.
    actionLog.contents = store().getObjectOrProduce(cursor, "contents", Map.class, new Producer<Map>() {
        @NonNull
        @Override
        public Map produce() {
            return new HashMap();
        }
    });

    return actionLog;
}

/**
 * The cast matches the helper passed in the constructor.
 */
private CabaseDatabaseHelper store() {
    return (CabaseDatabaseHelper) helper;
}
}
