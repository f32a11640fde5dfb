/*
 * Holds one action log record as public fields; the client, user and page parts are created with
 * the record, so callers can fill their fields without null checks.
 */
package jp.co.cyberagent.base.dto.mine;

import java.util.Map;

public class ActionLog extends AbstractMineLog {

    public String uuid;

    /**
     * アクションコード
     */
    public String action_type;

    /**
     * 発生日時
     */
    public String time;

    /**
     * クライアント情報
     */
    public ActionLogClient client = new ActionLogClient();

    public ActionLogUser user = new ActionLogUser();
    public ActionLogPage page = new ActionLogPage();

    public String schema;

    /**
     * プラットホーム
     */
    public String platform;

    public String[] id_space;

    /**
     * コンテンツ
     */
    public Map contents;
}
