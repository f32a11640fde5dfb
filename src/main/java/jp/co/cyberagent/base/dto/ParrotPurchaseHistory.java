/*
 * One history entry: transaction id, executed time, an incremental flag, account item, paid and
 * earned amounts, and a description.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseHistory extends Loggable {
    public String transactionId;
    public long executedTime;
    public boolean incremental;

    public String accountItem;
    public int paidAmount;
    public int earnedAmount;
    public String description;
}
