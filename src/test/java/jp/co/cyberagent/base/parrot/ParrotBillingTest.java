package jp.co.cyberagent.base.parrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.ParrotException;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.parrot.util.Inventory;
import jp.co.cyberagent.base.parrot.util.PaidBillingService;
import jp.co.cyberagent.base.parrot.util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class ParrotBillingTest {
    private Activity activity;
    private KeyPair keys;
    private ParrotIABilling billing;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The private half goes to PaidBillingService to sign purchases, and the public half
        // (base64, via publicKey) goes to setup, so the store's purchases verify.
        keys = PaidBillingService.newKeyPair();
        billing = ParrotIABilling.create();
    }

    @After
    public void tearDown() {
        billing.destroy();
    }

    @Test
    public void setupAnswersAndInventoryHoldsTheStoreProductsAndOwnedPurchases() throws Exception {
        // install() makes this store the service that binding reaches; buying coin_100 before
        // setup leaves it owned with payload "tid-owned", so the inventory query below must report
        // it.
        PaidBillingService store = new PaidBillingService(activity, keys.getPrivate()).install();
        store.buy("coin_100", "tid-owned");

        assertEquals(Boolean.TRUE, await(billing.setup(activity, PaidBillingService.publicKey(keys))));
        assertTrue(billing.isSetup());

        // "unknown" is not sold by the store, and it yields no SkuDetails rather than failing the
        // whole query.
        Inventory inventory = await(billing.queryInventory(Arrays.asList("coin_100", "coin_500", "unknown")));
        assertEquals("¥610", inventory.getSkuDetails("coin_500").getPrice());
        assertEquals("500 coins", inventory.getSkuDetails("coin_500").getTitle());
        assertEquals("A pack of 500 coins.", inventory.getSkuDetails("coin_500").getDescription());
        assertNotNull(inventory.getSkuDetails("coin_100"));
        assertNull(inventory.getSkuDetails("unknown"));
        assertEquals("tid-owned", inventory.getPurchase("coin_100").getDeveloperPayload());
        // coin_500 was never bought, so the inventory holds details for it but no purchase.
        assertNull(inventory.getPurchase("coin_500"));
    }

    @Test
    public void unpaidBuyEndsAsAFailureTheCallerMaps() throws Exception {
        // No paid switch installed: binding reaches the device's stand-in, which answers unpaid.
        assertEquals(Boolean.TRUE, await(billing.setup(activity, PaidBillingService.publicKey(keys))));

        ApiException error = awaitError(billing.launchPurchaseFlow(activity, "coin_100", "tid-1"));
        assertEquals("billing.response.result.user.canceled", error.getCode());
        // The flow has already ended with that error, so a later result for request 17 is not
        // handled.
        assertFalse(billing.handleActivityResult(17, Activity.RESULT_OK, null));
    }

    @Test
    public void secondOperationWhileOneRunsIsRefused() throws Exception {
        PaidBillingService store = new PaidBillingService(activity, keys.getPrivate()).install();
        assertEquals(Boolean.TRUE, await(billing.setup(activity, PaidBillingService.publicKey(keys))));

        final AtomicReference<Purchase> bought = new AtomicReference<>();
        // The purchase flow is left running: the test doesn't wait, and only records the Purchase
        // when the flow finishes.
        billing.launchPurchaseFlow(activity, "coin_100", "tid-2").done(new Callback<Purchase, ApiException>() {
            @Override
            public void onResult(Purchase purchase, ApiException e) {
                bought.set(purchase);
            }
        });

        // While the purchase flow is pending, any other operation is refused at once, and the
        // detail names the operation still running.
        ApiException refused = awaitError(billing.queryInventory());
        assertEquals("billing.operation.unfinished", refused.getCode());
        assertEquals("launchPurchaseFlow", ((ParrotException) refused).getDetail());

        // A result under request 18 doesn't match the flow and is ignored, while 17 is taken;
        // store.lastResult is the Intent the store's checkout built.
        assertFalse(billing.handleActivityResult(18, Activity.RESULT_OK, store.lastResult));
        assertTrue(billing.handleActivityResult(17, Activity.RESULT_OK, store.lastResult));
        // The done callback runs on the main looper, so it must be idled before bought is read.
        idle();
        assertEquals("tid-2", bought.get().getDeveloperPayload());
        // Once the flow has finished, queries are accepted again, and the new purchase shows as
        // owned.
        assertEquals("tid-2", await(billing.queryInventory()).getPurchase("coin_100").getDeveloperPayload());
    }

    @Test
    public void setupAfterDestroyAnswersAgain() throws Exception {
        assertEquals(Boolean.TRUE, await(billing.setup(activity, PaidBillingService.publicKey(keys))));
        // destroy clears the setup state, yet the same object can be set up again afterwards.
        billing.destroy();
        assertFalse(billing.isSetup());
        assertEquals(Boolean.TRUE, await(billing.setup(activity, PaidBillingService.publicKey(keys))));
    }

    /**
     * Returns {value, error} from the single callback; the check inside flags a second answer that
     * arrives while this loop is still idling.
     */
    private static <T> Object[] run(Async<T, ApiException> async) throws InterruptedException {
        final AtomicReference<Object[]> answer = new AtomicReference<>();
        async.done(new Callback<T, ApiException>() {
            @Override
            public void onResult(T value, ApiException e) {
                assertNull("answered twice", answer.get());
                answer.set(new Object[] {value, e});
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertNotNull("no answer in time", answer.get());
        return answer.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Async<T, ApiException> async) throws InterruptedException {
        Object[] answer = run(async);
        // The error's text is the assertion message, so an unexpected failure shows its cause.
        assertNull(String.valueOf(answer[1]), answer[1]);
        return (T) answer[0];
    }

    private static <T> ApiException awaitError(Async<T, ApiException> async) throws InterruptedException {
        Object[] answer = run(async);
        assertNull(answer[0]);
        return (ApiException) answer[1];
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
