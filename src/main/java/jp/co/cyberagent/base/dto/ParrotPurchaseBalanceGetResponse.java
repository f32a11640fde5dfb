/*
 * Holds a paid and an earned balance as two separate int counts.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseBalanceGetResponse extends Loggable {
    public int paidBalance;
    public int earnedBalance;
}
