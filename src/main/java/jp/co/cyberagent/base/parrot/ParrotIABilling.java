/*
 * Adapts the callback-based IabHelper in-app billing helper to the library's Async and Either
 * types, through one shared instance. setup creates the helper that every later operation uses, so
 * it must run before launchPurchaseFlow, queryInventory, consume or handleActivityResult. Each
 * operation first checks whether the helper is already busy and fails at once with a
 * "billing.operation.unfinished" error if so. Otherwise it starts the helper call and turns the
 * IabResult into a Right value or a Left ParrotException. Failures are built by either(), which
 * looks up the numeric response code in a fixed table. destroy disposes the helper and clears the
 * setup flag.
 */
package jp.co.cyberagent.base.parrot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.net.HttpURLConnection;
import java.util.List;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.ParrotException;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.internal.AbstractAsync;
import jp.co.cyberagent.base.parrot.util.IabHelper;
import jp.co.cyberagent.base.parrot.util.IabResult;
import jp.co.cyberagent.base.parrot.util.Inventory;
import jp.co.cyberagent.base.parrot.util.Purchase;
import jp.co.cyberagent.base.util.BLog;

public class ParrotIABilling {

    private static final String TAG = ParrotIABilling.class.getSimpleName();

    /**
     * Passed to the helper when a purchase starts. The same code must come back through
     * handleActivityResult for the helper to match the result to that purchase.
     */
    private static final int PURCHASE_REQUEST_CODE = 17;

    private IabHelper mHelper;

    /**
     * Maps billing response codes to error-code strings; it is built once in the constructor and
     * only read afterwards.
     */
    private SparseArray<String> mSparseArray;

    private static ParrotIABilling sInstance;

    /**
     * Set from the result of the first successful setup; destroy resets it to false.
     */
    private boolean isSetup;

    private ParrotIABilling() {
        mSparseArray = createErrorCodeMap();
    }

    /**
     * Creates the instance on first use and returns that same instance afterwards, so the helper
     * and setup flag are shared by all callers.
     */
    static ParrotIABilling create() {
        if (sInstance == null) {
            sInstance = new ParrotIABilling();
        }
        return sInstance;
    }

    public boolean isSetup() {
        return isSetup;
    }

    public Async<Boolean, ApiException> setup(final Context context, final String publicKey) {
        return new AbstractAsync<Boolean, ApiException>() {
            @Override
            public void done(final Callback<Boolean, ApiException> callback) {
                // The helper is created only when the returned Async runs, not when setup is
                // called, and it replaces any helper stored earlier.
                mHelper = new IabHelper(context, publicKey);
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        // Once a setup has succeeded, a later setup finish returns here without
                        // calling back, so that Async's callback is never invoked.
                        if (isSetup) {
                            return;
                        }
                        isSetup = result.isSuccess();
                        Either<Boolean, ApiException> either = either(result, result.isSuccess());
                        callbackDone(callback, either);
                    }

                });
            }
        };
    }

    /**
     * After this, mHelper is null, so setup must run again before any other operation.
     */
    void destroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        isSetup = false;
    }

    Async<Purchase, ApiException> launchPurchaseFlow(final Activity activity, final String productId, final String transactionId) {
        return new AbstractAsync<Purchase, ApiException>() {
            @Override
            public void done(final Callback<Purchase, ApiException> callback) {
                // A second operation started while the helper is busy fails at once with a Left
                // error instead of being queued. mHelper is read when the Async runs, so setup
                // must already have run.
                if (mHelper.isProgress()) {
                    callbackDone(callback, Either.<Purchase, ApiException>left(createProgressError()));
                } else {
                    // transactionId is handed to the helper with the purchase request. The
                    // callback fires only after handleActivityResult passes the activity's result
                    // on to the helper.
                    mHelper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            BLog.v(TAG, "IabHelper#onIabPurchaseFinished: result=%s, purchaseInfo=%s", result, info);
                            Either<Purchase, ApiException> either = either(result, info);
                            callbackDone(callback, either);
                        }
                    }, transactionId);
                }
            }
        };
    }

    public Async<Inventory, ApiException> queryInventory(final List<String> productIds) {
        return new AbstractAsync<Inventory, ApiException>() {
            @Override
            public void done(final Callback<Inventory, ApiException> callback) {
                // Same busy check and result conversion as the purchase flow, but limited to the
                // given product ids.
                if (mHelper.isProgress()) {
                    callbackDone(callback, Either.<Inventory, ApiException>left(createProgressError()));
                } else {
                    mHelper.queryInventoryAsync(true, productIds, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            Either<Inventory, ApiException> either = either(result, inv);
                            callbackDone(callback, either);
                        }
                    });
                }
            }
        };
    }

    public Async<Inventory, ApiException> queryInventory() {
        return new AbstractAsync<Inventory, ApiException>() {
            @Override
            public void done(final Callback<Inventory, ApiException> callback) {
                // Same as the list version, but without a product id list.
                if (mHelper.isProgress()) {
                    callbackDone(callback, Either.<Inventory, ApiException>left(createProgressError()));
                } else {
                    mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            Either<Inventory, ApiException> either = either(result, inv);
                            callbackDone(callback, either);
                        }
                    });
                }
            }
        };
    }

    Async<Boolean, ApiException> consume(final Purchase p) {
        return new AbstractAsync<Boolean, ApiException>() {
            @Override
            public void done(final Callback<Boolean, ApiException> callback) {
                if (mHelper.isProgress()) {
                    callbackDone(callback, Either.<Boolean, ApiException>left(createProgressError()));
                } else {
                    mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            // A successful consume yields Right(true); a failed one yields a Left
                            // error, never Right(false).
                            Either<Boolean, ApiException> either = either(result, result.isSuccess());
                            callbackDone(callback, either);
                        }
                    });
                }
            }
        };
    }

    /**
     * Uses the helper's current operation description as the message, so the error says which call
     * is still running.
     */
    private ApiException createProgressError() {
        return new ParrotException(HttpURLConnection.HTTP_BAD_REQUEST, "billing.operation.unfinished", mHelper.getProgressOperation(), "localhost");
    }

    /**
     * Only isFailure decides the side. For example, response 7 gives Left with code
     * "billing.response.result.item.already.owned" and status 400; on success, out is returned as
     * Right even if it is null.
     */
    private <O> Either<O, ApiException> either(IabResult result, O out) {
        Either<O, ApiException> either;
        if (result.isFailure()) {
            ApiException exception = new ParrotException(HttpURLConnection.HTTP_BAD_REQUEST, getIabErrorCode(result), result.getMessage(), "localhost");
            either = Either.left(exception);
        } else {
            either = Either.right(out);
        }
        return either;
    }

    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes missing from the table, for example 99, fall back to "iabhelper.unknown.error".
     */
    private String getIabErrorCode(IabResult result) {
        return mSparseArray.get(result.getResponse(), "iabhelper.unknown.error");
    }

    /**
     * Positive codes carry "billing.response" names and negative codes carry "iabhelper" names.
     * -1008 maps to the same string as the fallback for unknown codes.
     */
    private SparseArray<String> createErrorCodeMap() {
        SparseArray<String> sparseArray = new SparseArray<>();
        sparseArray.append(1, "billing.response.result.user.canceled");
        sparseArray.append(2, "billing.response.result.service.unavailable");
        sparseArray.append(3, "billing.response.result.billing.unavailable");
        sparseArray.append(4, "billing.response.result.item.unavailable");
        sparseArray.append(5, "billing.response.result.developer.error");
        sparseArray.append(6, "billing.response.result.error");
        sparseArray.append(7, "billing.response.result.item.already.owned");
        sparseArray.append(8, "billing.response.result.item.not.owned");
        sparseArray.append(-1001, "iabhelper.remote.exception");
        sparseArray.append(-1002, "iabhelper.bad.response");
        sparseArray.append(-1003, "iabhelper.verification.failed");
        sparseArray.append(-1004, "iabhelper.send.intent.failed");
        sparseArray.append(-1005, "iabhelper.user.canceled");
        sparseArray.append(-1006, "iabhelper.unknown.purchase.response");
        sparseArray.append(-1007, "iabhelper.missing.token");
        sparseArray.append(-1008, "iabhelper.unknown.error");
        sparseArray.append(-1009, "iabhelper.subscriptions.not.available");
        sparseArray.append(-1010, "iabhelper.invalid.consumption");
        return sparseArray;
    }
}
