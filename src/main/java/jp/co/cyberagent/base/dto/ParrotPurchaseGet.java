/*
 * Bundles a user token and a tid holder, both pre-built so callers only set their fields.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseGet extends Loggable {
    public final ParrotUserToken user = new ParrotUserToken();
    public final ParrotPurchaseTransactionId purchase = new ParrotPurchaseTransactionId();
}
