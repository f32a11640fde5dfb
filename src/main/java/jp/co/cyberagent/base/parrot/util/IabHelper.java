/*
 * Wraps the bound billing service. startSetup binds it and reports once through the setup
 * listener. launchPurchaseFlow, queryInventoryAsync and consumeAsync each take the single
 * operation slot with begin and free it with end. A purchase is split in two: launchPurchaseFlow
 * opens the store screen and stores the listener and request code, and handleActivityResult
 * finishes it from the activity's result. Query and consume make their remote calls on a new
 * thread and post back to the main thread, which frees the slot and calls the listener. dispose
 * unbinds and clears the shared state.
 */
package jp.co.cyberagent.base.parrot.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play Store's in-app billing service (API 3): set-up, inventory query, purchase
 * flow and consumption of in-app items. One operation runs at a time and each listener is called
 * exactly once. Every purchase the service returns must verify against the base64 public key
 * (SHA1withRSA), or the operation fails.
 */
public class IabHelper {
    /**
     * Codes the billing service itself returns; 0 is the only success value IabResult accepts.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Codes made up here are negative, so they stay apart from the service's codes, which
     * IabResult treats as non-negative.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Ids per getSkuDetails call. For example, 45 ids are sent as three calls of 20, 20 and 5.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Background threads post their results through this main-looper handler, so end() and the
     * query and consume listeners run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The connection callbacks write this, and other threads read it, so it is volatile. Each
     * operation copies it into a local, so a later disconnect cannot null it in the middle of that
     * operation.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mConnection;
    /**
     * True only after bindService reported success; dispose unbinds only in that case.
     */
    private boolean mBound;
    /**
     * Kept only until the first connection or a failed bind, then cleared so the listener is told
     * once.
     */
    private OnIabSetupFinishedListener mSetupListener;

    /**
     * Name of the operation holding the slot; null when idle.
     */
    private volatile String mOperation;
    private int mRequestCode;
    /**
     * Non-null only while a store screen started by launchPurchaseFlow awaits its result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is used so the helper keeps no activity alive; bind and unbind
        // go through the same context.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mSetupListener = listener;
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // A reconnection only renews the service; the listener has already been told.
                OnIabSetupFinishedListener setupListener = mSetupListener;
                mSetupListener = null;
                if (setupListener != null) {
                    // The remote isBillingSupported call runs here, on the thread that delivers
                    // the connection callback.
                    setupListener.onIabSetupFinished(checkBillingSupported());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, begin refuses new operations as "not set up" until a
                // reconnection sets the service again.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android versions.
        intent.setPackage("com.android.vending");
        try {
            // bindService returns false when no matching service exists, or it throws
            // SecurityException. Either way the listener learns BILLING_UNAVAILABLE synchronously,
            // below.
            mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            mBound = false;
        }
        if (!mBound) {
            // Cleared first so that a late connection cannot call the listener a second time.
            mSetupListener = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private IabResult checkBillingSupported() {
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.");
        }
        try {
            int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
            // OK only when the service supports in-app items for this package at API 3. Any other
            // code is passed on unchanged.
            return response == BILLING_RESPONSE_RESULT_OK
                    ? new IabResult(response, "Setup successful.")
                    : new IabResult(response, "In-app billing is not supported.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
    }

    /**
     * Unbinds the service; a purchase still waiting for its activity result is forgotten.
     */
    public void dispose() {
        if (mBound) {
            // unbindService throws IllegalArgumentException if the connection is no longer
            // registered; that case is ignored.
            try {
                mContext.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                // already unbound
            }
            mBound = false;
        }
        mConnection = null;
        mService = null;
        mSetupListener = null;
        mPurchaseListener = null;
        // Frees the slot. A query or consume thread already running still posts its result and
        // calls its listener.
        mOperation = null;
    }

    public boolean isProgress() {
        return mOperation != null;
    }

    /**
     * The name of the running operation, or null.
     */
    public String getProgressOperation() {
        return mOperation;
    }

    /**
     * Takes the single operation slot; null when that went, else the failure to report.
     */
    private synchronized IabResult begin(String operation) {
        if (mOperation != null) {
            return new IabResult(IABHELPER_UNKNOWN_ERROR,
                    "Can't start " + operation + " because " + mOperation + " is in progress.");
        }
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
        }
        mOperation = operation;
        return null;
    }

    /**
     * The slot is freed with a plain write to the volatile field. Every path calls this before its
     * listener, so a listener may start the next operation.
     */
    private void end() {
        mOperation = null;
    }

    /**
     * Asks the service for a buy intent and starts it; the outcome arrives through
     * handleActivityResult with the same requestCode. extraData becomes the purchase's developer
     * payload.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult refused = begin("launchPurchaseFlow");
        if (refused != null) {
            // A refused call reports synchronously, on the caller's thread, with a null purchase.
            listener.onIabPurchaseFinished(refused, null);
            return;
        }
        IInAppBillingService service = mService;
        IabResult failure;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // A null bundle or a missing code gives IABHELPER_BAD_RESPONSE.
            int response = getResponseCode(buyIntentBundle);
            PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
                    ? (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT") : null;
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy item " + sku + ".");
            } else if (pendingIntent == null) {
                failure = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for " + sku + ".");
            } else {
                // The request code and listener are stored before the screen starts, so
                // handleActivityResult can match them. The slot stays held until
                // handleActivityResult or dispose.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later activity result with this request code is not treated as
            // this purchase.
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while launching the purchase flow.");
        }
        // Reached only on failure: the slot is freed, then the listener gets the failure with no
        // purchase.
        end();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Hands the purchase screen's result to the waiting purchase listener. Returns false for any
     * other request code, or when no purchase is waiting.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Taken into a local and cleared before the listener runs, so the listener can start a new
        // purchase.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // A false return tells the caller the result is not a purchase result, and the caller must
        // handle it.
        if (listener == null || requestCode != mRequestCode) {
            return false;
        }
        mPurchaseListener = null;
        end();

        Purchase purchase = null;
        IabResult result;
        // The checks run in order. For example, RESULT_CANCELED gives -1005 without looking at
        // data.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else {
            // getExtras may return null, which getResponseCode reports as IABHELPER_BAD_RESPONSE.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Purchase data or signature missing.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Same as the three-argument form with no extra product ids.
     */
    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Reads the owned purchases and, when querySkuDetails is set, the details of those products
     * and of moreSkus. The listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // The slot is taken on the calling thread, so a second call is refused at once instead of
        // racing the thread.
        IabResult refused = begin("queryInventory");
        if (refused != null) {
            listener.onQueryInventoryFinished(refused, null);
            return;
        }
        // Captured before the thread starts; the thread uses this copy even if dispose or a
        // disconnect clears mService.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Purchases are read first because the detail query also asks about every
                    // owned product. Details are skipped if the purchase read fails.
                    int response = queryPurchases(service, inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(service, inventory, moreSkus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        end();
                        // On failure the listener gets null, even when the inventory was partly
                        // filled before the error.
                        listener.onQueryInventoryFinished(finalResult,
                                finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(IInAppBillingService service, Inventory inventory)
            throws RemoteException, JSONException {
        // A null token asks for the first page.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
                    continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Missing lists, or lists of different lengths, cannot be paired and give
            // IABHELPER_BAD_RESPONSE.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                // One purchase that fails verification fails the whole query.
                if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    return IABHELPER_VERIFICATION_FAILED;
                }
                // Inventory keys purchases by product id, so a later purchase of the same product
                // replaces the earlier one.
                inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, Inventory inventory, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Owned ids come first, then any moreSkus not yet listed. For example, owned [a] plus
        // moreSkus [a, b] gives [a, b]. The order of owned ids follows the inventory's HashMap.
        ArrayList<String> skus = new ArrayList<>(inventory.getPurchasedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // An empty id list makes no remote call and returns OK.
        for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST",
                    new ArrayList<>(skus.subList(from, Math.min(from + SKU_DETAILS_BATCH, skus.size()))));
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            // The first failing batch ends the query with its code.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
            if (detailsList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (String json : detailsList) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes an owned purchase by its token. The listener is called on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        IabResult refused = begin("consume");
        if (refused != null) {
            // A refused call reports synchronously on the caller's thread.
            listener.onConsumeFinished(purchase, refused);
            return;
        }
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                String token = purchase == null ? null : purchase.getToken();
                // A null purchase or empty token is found on the background thread, so even this
                // failure reaches the listener through the main-thread post.
                if (TextUtils.isEmpty(token)) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token.");
                } else {
                    try {
                        // The service's code is passed on unchanged; only 0 counts as success.
                        int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku() + "."
                                : "Error consuming sku " + purchase.getSku() + ".");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming.");
                    }
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        end();
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private static int getResponseCode(Bundle bundle) {
        // The code is read as a plain Object and accepted as any Number. A null bundle, missing
        // key or other type gives IABHELPER_BAD_RESPONSE.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * True only when signature is the SHA1withRSA signature of signedData under the public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // With an empty public key every purchase fails verification, so queries and purchases
        // that return purchases fail.
        if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded from base64 again on each call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string as received, so the
            // string must not be reparsed or reformatted first.
            verifier.update(signedData.getBytes(Charset.forName("UTF-8")));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * info is non-null only when result is a success.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        /**
         * inv is non-null only when result is a success.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        /**
         * purchase is the object passed to consumeAsync, which may be null.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
