/*
 * Tests IabHelper directly against PaidBillingService, which setUp installs and signs with setUp's
 * key pair. setUpHelper builds the helper with a given public key and waits for a successful
 * setup. buy launches a purchase under REQUEST, then feeds the store's prepared result back
 * through handleActivityResult. It reads the listener's answer straight away, so it relies on the
 * listener having been called by the time handleActivityResult returns. waitFor idles the main
 * looper for up to 10 seconds until a reference is filled.
 */
package jp.co.cyberagent.base.parrot.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.security.KeyPair;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.cyberagent.base.util.JsonUtil;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * The request code passed to launchPurchaseFlow; handleActivityResult only takes a result
     * under the same code.
     */
    private static final int REQUEST = 17;

    private Activity activity;
    private KeyPair keys;
    private PaidBillingService store;
    private IabHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        keys = PaidBillingService.newKeyPair();
        store = new PaidBillingService(activity, keys.getPrivate()).install();
    }

    @After
    public void tearDown() {
        // helper stays null when a test fails before setUpHelper runs.
        if (helper != null) {
            helper.dispose();
        }
    }

    private void setUpHelper(String publicKey) throws InterruptedException {
        helper = new IabHelper(activity, publicKey);
        final AtomicReference<IabResult> setup = new AtomicReference<>();
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                setup.set(result);
            }
        });
        waitFor(setup);
        assertTrue(setup.get().toString(), setup.get().isSuccess());
    }

    private Object[] buy(String sku, String payload) {
        final AtomicReference<Object[]> answer = new AtomicReference<>();
        helper.launchPurchaseFlow(activity, sku, REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                answer.set(new Object[] {result, info});
            }
        }, payload);
        // Passing store.lastResult plays the purchase screen returning RESULT_OK with the signed
        // purchase.
        assertTrue(helper.handleActivityResult(REQUEST, Activity.RESULT_OK, store.lastResult));
        return answer.get();
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsAFailure() throws InterruptedException {
        // The store signs with keys' private half but the helper checks with otherKeys' public
        // half, so no signature verifies.
        KeyPair otherKeys = PaidBillingService.newKeyPair();
        setUpHelper(PaidBillingService.publicKey(otherKeys));

        Object[] bought = buy("coin_100", "tid-1");
        assertEquals(-1003, ((IabResult) bought[0]).getResponse());
        // A purchase whose signature fails is reported as a failure carrying no Purchase, not as a
        // success.
        assertNull(bought[1]);

        // The owned purchase the service returns on a query doesn't verify either.
        final AtomicReference<Object[]> query = new AtomicReference<>();
        helper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                query.set(new Object[] {result, inv});
            }
        });
        waitFor(query);
        // One unverifiable owned purchase fails the whole query: the listener gets the failure
        // response and no Inventory.
        assertEquals(-1003, ((IabResult) query.get()[0]).getResponse());
        assertNull(query.get()[1]);
    }

    @Test
    public void purchaseRoundTripsThroughJsonUtil() throws Exception {
        setUpHelper(PaidBillingService.publicKey(keys));

        Object[] bought = buy("coin_500", "tid-2");
        assertTrue(((IabResult) bought[0]).isSuccess());
        Purchase purchase = (Purchase) bought[1];
        assertEquals("tid-2", purchase.getDeveloperPayload());

        // Serializing and parsing back must keep every field, including the raw JSON and signature
        // as well as the token.
        Purchase back = JsonUtil.toObject(JsonUtil.toJson(purchase), Purchase.class);
        assertEquals(purchase.getOrderId(), back.getOrderId());
        assertEquals(purchase.getPackageName(), back.getPackageName());
        assertEquals("coin_500", back.getSku());
        assertEquals(purchase.getPurchaseTime(), back.getPurchaseTime());
        assertEquals(purchase.getPurchaseState(), back.getPurchaseState());
        assertEquals("tid-2", back.getDeveloperPayload());
        assertNotNull(back.getToken());
        assertEquals(purchase.getToken(), back.getToken());
        assertEquals(purchase.getOriginalJson(), back.getOriginalJson());
        assertEquals(purchase.getSignature(), back.getSignature());
    }

    private static void waitFor(AtomicReference<?> answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no answer in time", answer.get());
    }
}
