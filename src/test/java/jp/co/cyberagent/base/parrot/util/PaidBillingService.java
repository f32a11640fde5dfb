package jp.co.cyberagent.base.parrot.util;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-only paid switch for the billing stand-in: it sells its products and signs each purchase
 * (SHA1withRSA) with the private key the test made; the purchase screen answers with that purchase
 * in {@link #lastResult}. {@link #install()} makes it the service that binding the billing intent
 * reaches in this test.
 */
public class PaidBillingService extends StandInBillingService {
    private final Context mContext;
    private final PrivateKey mKey;
    private int mOrders;

    /** The purchase screen's answer to the last buy request, for handleActivityResult. */
    public Intent lastResult;

    /** When not 0, the response code consumePurchase answers, consuming nothing (a store that fails). */
    public int consumeFailure;

    public PaidBillingService(Context context, PrivateKey key) {
        mContext = context.getApplicationContext();
        mKey = key;
    }

    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base64 form of the public key that IabHelper takes. */
    public static String publicKey(KeyPair keys) {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public PaidBillingService install() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf((Application) mContext).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
        return this;
    }

    /**
     * Buys the product for the payload and keeps it owned, not consumed; returns {JSON, signature}.
     */
    public String[] buy(String sku, String developerPayload) {
        mOrders++;
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA.0000-" + mOrders)
                    .put("packageName", mContext.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", 1500000000000L + mOrders)
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", "token-" + mOrders)
                    .toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mKey);
            signer.update(json.getBytes(Charset.forName("UTF-8")));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            own(sku, json, signature, "token-" + mOrders);
            return new String[] {json, signature};
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return consumeFailure != 0 ? consumeFailure : super.consumePurchase(apiVersion, packageName, purchaseToken);
    }

    @Override
    protected Bundle checkout(String packageName, String sku, String developerPayload) {
        String[] purchase = buy(sku, developerPayload);
        lastResult = new Intent()
                .putExtra(RESPONSE_CODE, 0)
                .putExtra(INAPP_PURCHASE_DATA, purchase[0])
                .putExtra(INAPP_DATA_SIGNATURE, purchase[1]);
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, 0);
        answer.putParcelable(BUY_INTENT,
                PendingIntent.getActivity(mContext, 0, lastResult, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }
}
