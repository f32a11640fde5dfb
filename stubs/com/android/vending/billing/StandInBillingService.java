// Stand-in for the Play Store's in-app billing service on the device. Billing is supported for
// in-app items; it holds a fixed catalogue of products with their details, the purchases owned and
// not yet consumed, and consumes by purchase token. It answers unpaid: a buy request ends without
// a purchase (response 1, the buyer cancelled). Only a subclass among the tests can sell.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers billing calls on the one process-wide instance that device() creates. Requests are
 * checked against the fixed catalogue and the owned map. Unlike the Play Store billing service,
 * whose getBuyIntent hands back a BUY_INTENT pending intent for the app to launch, no call here
 * ever returns a BUY_INTENT. A purchase becomes owned only when a subclass calls own().
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Product id, price, title, description of the products the store sells. */
    private static final String[][] CATALOGUE = {
            {"coin_100", "¥120", "100 coins", "A pack of 100 coins."},
            {"coin_500", "¥610", "500 coins", "A pack of 500 coins."},
            {"coin_1200", "¥1,220", "1200 coins", "A pack of 1200 coins."},
    };

    private static StandInBillingService sDevice;

    /** Owned, not consumed purchases by product id: {purchase JSON, signature, token}. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();

    static synchronized StandInBillingService device() {
        if (sDevice == null) {
            sDevice = new StandInBillingService();
        }
        return sDevice;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // The Play service also accepts subscriptions ("subs") from API version 3 on. This stub
        // gives 3 (billing unavailable) for any type but "inapp".
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || !ITEM_TYPE_INAPP.equals(type)) {
            answer.putInt(RESPONSE_CODE, RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String[] product : CATALOGUE) {
            if (skus.contains(product[0])) {
                details.add(detailsJson(product));
            }
        }
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        int response = RESULT_OK;
        if (!ITEM_TYPE_INAPP.equals(type) || !sells(sku)) {
            response = RESULT_ITEM_UNAVAILABLE;
        } else if (mOwned.containsKey(sku)) {
            response = RESULT_ITEM_ALREADY_OWNED;
        }
        if (response != RESULT_OK) {
            Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, response);
            return answer;
        }
        return checkout(packageName, sku, developerPayload);
    }

    /**
     * The purchase itself. Unpaid: nothing is bought, the buyer cancelled.
     */
    protected Bundle checkout(String packageName, String sku, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // continuationToken is ignored, and no INAPP_CONTINUATION_TOKEN is ever set, so every
        // owned purchase comes back in one answer. The Play service can split a long list across
        // several calls with that token.
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            items.add(owned.getKey());
            data.add(owned.getValue()[0]);
            signatures.add(owned.getValue()[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * Records a purchase as owned and not consumed.
     */
    protected final synchronized void own(String sku, String purchaseJson, String signature, String token) {
        mOwned.put(sku, new String[] {purchaseJson, signature, token});
    }

    private static boolean sells(String sku) {
        for (String[] product : CATALOGUE) {
            if (product[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static String detailsJson(String[] product) {
        try {
            return new JSONObject()
                    .put("productId", product[0])
                    .put("type", ITEM_TYPE_INAPP)
                    .put("price", product[1])
                    .put("title", product[2])
                    .put("description", product[3])
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
