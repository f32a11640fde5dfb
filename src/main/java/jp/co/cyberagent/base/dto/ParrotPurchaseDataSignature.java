/*
 * Holds a tid alongside the purchase data string and its signature.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseDataSignature extends Loggable {
    public String tid;
    public String purchaseData;
    public String signature;
}
