/*
 * Carries paid, earned and additional amounts plus priceJPY; ParrotProduct copies all four.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseProduct extends Loggable {
    public int paidAmount;
    public int earnedAmount;
    public int additionalAmount;
    public int priceJPY;
}
