/*
 * Wraps a list of ParrotPurchaseHistory entries; data stays null until assigned.
 */
package jp.co.cyberagent.base.dto;

import java.util.List;

public class ParrotPurchaseHistoryListResponse extends Loggable {
    public List<ParrotPurchaseHistory> data;
}
