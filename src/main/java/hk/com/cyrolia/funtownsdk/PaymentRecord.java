/*
 * Groups the seven strings that describe one in-app purchase into a mutable value. It compares
 * field by field for equality and dumps the fields as multi-line text.
 */
package hk.com.cyrolia.funtownsdk;

import android.text.TextUtils;

class PaymentRecord {
	public String orderID;
	public String payload;
	public String signature;
	public String sku;
	public String cyroliaID;
	public String inGameID;
	public String gameServer;
	
	public PaymentRecord(String orderID, String payload, String signature, String sku, String cyroliaID, String inGameID, String gameServer) {
		this.orderID	= orderID;
		this.payload	= payload;
		this.signature	= signature;
		this.sku		= sku;
		this.cyroliaID	= cyroliaID;
		this.inGameID	= inGameID;
		this.gameServer	= gameServer;
	}
	
	@Override
	public boolean equals(Object obj) {
		// cyroliaID is compared with TextUtils.equals, so it may be null on either side. Every
		// other field must be non-null on this object, and obj must be a non-null PaymentRecord;
		// otherwise this call throws.
		return 
				orderID.equals(((PaymentRecord)obj).orderID) &&
				payload.equals(((PaymentRecord)obj).payload) &&
				signature.equals(((PaymentRecord)obj).signature) &&
				sku.equals(((PaymentRecord)obj).sku) &&
				TextUtils.equals(cyroliaID, ((PaymentRecord)obj).cyroliaID) &&
				inGameID.equals(((PaymentRecord)obj).inGameID) &&
				gameServer.equals(((PaymentRecord)obj).gameServer);
	}
	
	@Override
	public String toString() {
		// The leading newline makes the block start on its own line when it is appended to other
		// text, and null fields print as "null".
		return
				"\n"+
				"----- Payment Record -----\n" +
				"orderID: " + orderID +"\n" +
				"payload: " + payload + "\n" +
				"signature: " + signature + "\n" +
				"sku: " + sku + "\n" +
				"cyroliaID: " + cyroliaID + "\n" +
				"inGameID: " + inGameID + "\n" +
				"gameServer: " + gameServer + "\n" +
				"--------------------------\n";
	}
}
