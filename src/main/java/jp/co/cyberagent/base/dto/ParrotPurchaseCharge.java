/*
 * Groups purchase data with its signature, a log and a user token; all three are built eagerly and
 * final, so callers fill their fields rather than replace them.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseCharge extends Loggable {
    public final ParrotPurchaseDataSignature purchase = new ParrotPurchaseDataSignature();
    public final ParrotPurchaseLog log = new ParrotPurchaseLog();
    public final ParrotUserToken user = new ParrotUserToken();
}
