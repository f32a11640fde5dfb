/*
 * Merges the amounts from a ParrotPurchaseProduct with the price text, title and description from
 * SkuDetails into one immutable value. The constructor reads both arguments, so neither may be
 * null.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.parrot.util.SkuDetails;

public final class ParrotProduct extends Loggable {
    public final String productId;

    public final int paidAmount;
    public final int earnedAmount;
    public final int additionalAmount;

    public final int price;
    public final int priceJPY;

    public final String priceString;

    public final String title;
    public final String description;

    public ParrotProduct(String productId, ParrotPurchaseProduct product, SkuDetails skuDetails) {
        this.productId = productId;

        this.paidAmount = product.paidAmount;
        this.earnedAmount = product.earnedAmount;
        this.additionalAmount = product.additionalAmount;

        // price copies priceJPY too, so both fields hold the same number; the text form of the
        // price comes from SkuDetails through priceString instead.
        this.price = product.priceJPY;
        this.priceJPY = product.priceJPY;

        this.priceString = skuDetails.getPrice();

        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();
    }
}
