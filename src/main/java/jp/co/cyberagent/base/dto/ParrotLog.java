/*
 * Log wrapper whose final common section holds the client_ip, ad_id and frm_id strings, all null
 * until set.
 */
package jp.co.cyberagent.base.dto;

public class ParrotLog extends Loggable {
    public static class Common extends Loggable {
        public String client_ip;
        public String ad_id;
        public String frm_id;
    }

    public final Common common = new Common();
}
