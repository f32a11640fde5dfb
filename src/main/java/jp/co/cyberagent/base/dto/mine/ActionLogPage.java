/*
 * Page details for one action log; every field starts null, including the categories list, which
 * is never created here.
 */
package jp.co.cyberagent.base.dto.mine;

import java.util.List;

public class ActionLogPage {

    /**
     * リファラー
     */
    public String referrer;

    public String url;
    /**
     * カテゴリ
     */
    public List<String> categories;

    /**
     * 流入ID
     */
    public String inflow_id;
    /**
     * ページID
     */
    public String page_id;
    /**
     * Cookie
     */
    public String cookie;
}
