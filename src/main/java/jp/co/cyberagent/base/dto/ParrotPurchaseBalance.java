/*
 * Holds a single user token that starts null until a caller assigns it.
 */
package jp.co.cyberagent.base.dto;

public class ParrotPurchaseBalance extends Loggable {
    public ParrotUserToken user;
}
