/*
 * Nests a Common object holding a client_ip string, created with the log and never replaced.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseLog extends Loggable {
    public static class Common extends Loggable {
        public String client_ip;
    }

    public final Common common = new Common();
}
