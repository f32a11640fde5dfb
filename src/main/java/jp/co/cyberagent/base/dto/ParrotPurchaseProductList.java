/*
 * Holds a user token created up front but still reassignable, since the field is not final.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseProductList extends Loggable {
    public ParrotUserToken user = new ParrotUserToken();
}
