/*
 * Pages history with offset and limit in a nested purchase object; the user token starts null,
 * unlike the pre-built purchase.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseHistoryList extends Loggable {
    public ParrotUserToken user;
    public final ParrotHistoryPurchase purchase = new ParrotHistoryPurchase();

    public static class ParrotHistoryPurchase extends Loggable {
        public int offset;
        public int limit;
    }
}
