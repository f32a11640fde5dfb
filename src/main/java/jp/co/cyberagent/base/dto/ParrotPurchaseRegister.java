/*
 * Bundles a user token with a product id and description holder, both pre-built and final.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseRegister extends Loggable {
    public final ParrotUserToken user = new ParrotUserToken();
    public final ParrotPurchaseDescription purchase = new ParrotPurchaseDescription();
}
