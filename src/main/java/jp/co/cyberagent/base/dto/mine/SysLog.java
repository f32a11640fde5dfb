/*
 * Flat system log record: identifiers, action type, client IP, level and time are all stored as
 * unparsed strings, and contents carries any extra payload as an untyped map.
 */
package jp.co.cyberagent.base.dto.mine;

import java.util.Map;

public class SysLog extends AbstractMineLog {

    /**
     * ユニークキー
     */
    public String uuid;

    /**
     * アプリケーションID
     */
    public String application_id;

    /**
     * ユーザートークン
     */
    public String user_token;

    /**
     * アクションタイプ
     */
    public String action_type;

    /**
     * デバイスID
     */
    public String device_id;

    /**
     * クライアントIP
     */
    public String client_ip;

    /**
     * エラーレベル
     */
    public String level;

    /**
     * 発生日時
     */
    public String time;

    /**
     * コンテンツ
     */
    public Map contents;
}
