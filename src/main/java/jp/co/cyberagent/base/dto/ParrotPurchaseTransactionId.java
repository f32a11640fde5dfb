/*
 * Holds just a tid string, used as the purchase part of ParrotPurchaseGet.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseTransactionId extends Loggable {
    public String tid;
}
