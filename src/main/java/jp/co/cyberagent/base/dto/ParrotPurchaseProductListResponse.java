/*
 * Is itself a map from String keys to ParrotPurchaseProduct values, so lookups go straight through
 * HashMap.
 */
package jp.co.cyberagent.base.dto;

import java.util.HashMap;

public class ParrotPurchaseProductListResponse extends HashMap<String, ParrotPurchaseProduct> {
}
