/*
 * Bridge error that also carries a transaction id and purchase data.
 */
package jp.co.cyberagent.base.bridge.dto;

public class PurchaseException extends BridgeException {

	public String tid;
	public String purchaseData;
}
