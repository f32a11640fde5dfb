/*
 * Captures a Purchase together with its developer payload as tid and its signature, both read once
 * in the constructor, so a null Purchase throws there; unlike its neighbours it does not extend
 * Loggable.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.parrot.util.Purchase;

public class ParrotPurchaseRecovery {
    public final Purchase purchaseData;
    public final String tid;
    public final String signature;

    public ParrotPurchaseRecovery(Purchase pd) {
        this.purchaseData = pd;
        this.tid = pd.getDeveloperPayload();
        this.signature = pd.getSignature();
    }
}
