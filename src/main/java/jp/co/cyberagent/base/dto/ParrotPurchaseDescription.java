/*
 * Pairs a product id with a free-text description string.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseDescription extends Loggable {
    public String productId;
    public String description;
}
