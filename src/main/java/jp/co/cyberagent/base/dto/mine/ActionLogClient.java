/*
 * Client and device details for one action log, kept as plain public strings that start null and
 * are never validated; ActionLog creates one per record.
 */
package jp.co.cyberagent.base.dto.mine;

public class ActionLogClient {

    /**
     * セッションID
     */
    public String session_id;
    /**
     * ユーザーエージェント
     */
    public String useragent;
    /**
     * 機種名
     */
    public String device_model;
    /**
     * OS
     */
    public String os;
    /**
     * OSバージョン
     */
    public String os_version;

    /**
     * デバイスID
     */
    public String device_id;

    /**
     * 広告ID
     */
    public String ad_id;

    /**
     * IPアドレス
     */
    public String ip;
}
