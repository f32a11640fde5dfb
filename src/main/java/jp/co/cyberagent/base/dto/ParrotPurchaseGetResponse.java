/*
 * Holds a status and product id plus initiated, charged and refunded times as longs.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseGetResponse extends Loggable {
    public String status;
    public String productId;

    public long initiatedTime;
    public long chargedTime;
    public long refundedTime;
}
