/*
 * Runs Bridge's purchase calls the way the engine does: setting the purchase activity, listing
 * products, buying, consuming and recovering. They run against the billing service
 * PaidBillingService installs, signed with a key pair made fresh for each test, and each
 * transaction is checked as base.parrot sees it. setUp registers three products on the server and
 * then inits and creates a device and user token. Tests that buy run forward in the same lambda
 * after starting the purchase, so the purchase screen's result reaches Bridge. The plain path
 * charges on the server and consumes; the game path returns purchase data to the engine and
 * consumes only in consumeGame.
 */
package jp.co.cyberagent.base.bridge;

import static jp.co.cyberagent.base.bridge.BridgeTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.parrot.util.PaidBillingService;

/**
 * The purchase jobs through Bridge, as the engine calls them, against the billing stand-in (set to
 * paid here, among the tests) and the platform API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgePurchaseTest {
    /**
     * Bridge gives this error JSON when no purchase activity is set, it has been cleared, or it
     * has finished.
     */
    private static final String INVALID = "{\"message\":\"purchase activity is invalid.\"}";

    private BridgeTestSupport base;
    private Activity activity;
    private KeyPair keys;
    private String publicKey;

    @Before
    public void setUp() throws Exception {
        base = new BridgeTestSupport().start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        keys = PaidBillingService.newKeyPair();
        // The server and setPurchaseActivity receive the same public key, so signatures made with
        // the private key verify on both sides.
        publicKey = PaidBillingService.publicKey(keys);
        base.parrot.setPublicKey(publicKey);
        // The arguments match paidAmount, earnedAmount, additionalAmount and price in the product
        // JSON: coin_100 becomes 100, 0, 10, 120.
        base.parrot.addProduct("coin_100", 100, 0, 10, 120);
        base.parrot.addProduct("coin_500", 500, 0, 60, 600);
        // The server sells it, the store does not: it is left out of the products.
        base.parrot.addProduct("gem_1", 1, 0, 0, 100);
        assertNull(base.init().error);
        assertNull(call(cb -> Bridge.registerDevice(2, cb)).error);
        assertNull(call(cb -> Bridge.createUserToken(3, "frm", cb)).error);
    }

    @After
    public void tearDown() {
        // The guard keeps tearDown from calling into Bridge when Base is not set up.
        if (Base.isSetup()) {
            Bridge.clearPurchaseActivity();
        }
        base.stop();
    }

    private PaidBillingService paid() {
        // install returns the service itself; without paid(), the store answers unpaid.
        return new PaidBillingService(activity, keys.getPrivate()).install();
    }

    /** Waits for the purchase screen the flow starts, then forwards its result as the engine does. */
    private void forward(PaidBillingService store, boolean game) throws InterruptedException {
        ShadowActivity.IntentSenderRequest launched = launched();
        // Game flows go through handleGameActivityResult and plain flows through
        // handleActivityResult; either must claim the request code as its own.
        boolean handled = game
                ? Bridge.handleGameActivityResult(launched.requestCode, Activity.RESULT_OK, store.lastResult)
                : Bridge.handleActivityResult(launched.requestCode, Activity.RESULT_OK, store.lastResult);
        assertTrue(handled);
    }

    private ShadowActivity.IntentSenderRequest launched() throws InterruptedException {
        // Polls for up to 10 s, idling the main looper, until the activity has launched the
        // purchase screen.
        long end = System.currentTimeMillis() + 10000;
        ShadowActivity shadow = Shadows.shadowOf(activity);
        while (shadow.getLastIntentSenderRequest() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no purchase screen", shadow.getLastIntentSenderRequest());
        return shadow.getLastIntentSenderRequest();
    }

    /** The purchase JSONs the store holds owned, not consumed. */
    private static List<String> owned(StandInBillingService store) {
        // Reads the store's owned in-app purchase data list; a missing list counts as empty.
        List<String> data = store.getPurchases(3, "", StandInBillingService.ITEM_TYPE_INAPP, null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        return data == null ? Collections.<String>emptyList() : data;
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    private int count(String method) {
        // Counts how often the server recorded a method, to show whether a charge or lookup
        // happened.
        return Collections.frequency(base.parrot.methods(), method);
    }

    @Test
    public void purchaseIsChargedOnTheServerAndConsumed() throws Exception {
        PaidBillingService store = paid();
        BridgeTestSupport.Answer setup = call(cb -> Bridge.setPurchaseActivity(4, activity, publicKey, cb));
        assertNull(setup.error);
        // The plain setup answers the string "true".
        assertEquals("true", setup.result);

        BridgeTestSupport.Answer products = call(cb -> Bridge.getProducts(5, cb));
        assertNull(products.error);
        // Only the two products the store also sells appear; gem_1, known only to the server, is
        // left out.
        assertEquals("[{\"productId\":\"coin_100\",\"paidAmount\":100,\"earnedAmount\":0,\"additionalAmount\":10,"
                + "\"price\":120,\"priceJPY\":120,\"priceString\":\"¥120\",\"title\":\"100 coins\","
                + "\"description\":\"A pack of 100 coins.\"},{\"productId\":\"coin_500\",\"paidAmount\":500,"
                + "\"earnedAmount\":0,\"additionalAmount\":60,\"price\":600,\"priceJPY\":600,\"priceString\":\"¥610\","
                + "\"title\":\"500 coins\",\"description\":\"A pack of 500 coins.\"}]", products.result);

        BridgeTestSupport.Answer bought = call(cb -> {
            Bridge.purchase(6, "coin_100", "100 coins for the shop", cb);
            forward(store, false);
        });
        assertEquals(6, bought.id);
        assertNull(bought.error);
        // The purchase's tid is the first transaction the server recorded, and the answer is
        // {"tid":...}.
        String tid = base.parrot.transactionIds().get(0);
        assertEquals("{\"tid\":\"" + tid + "\"}", bought.result);
        assertEquals("charged", base.parrot.purchaseStatus(tid));
        // The purchase is charged on the server and then consumed, so the store owns nothing.
        assertTrue(owned(store).isEmpty());

        Bridge.clearPurchaseActivity();
        // After clearPurchaseActivity, purchases are refused with INVALID.
        assertEquals(INVALID, call(cb -> Bridge.purchase(7, "coin_100", "again", cb)).error);
    }

    @Test
    public void unpaidPurchaseEndsInAnErrorJson() throws Exception {
        // The billing stand-in as it is: it answers unpaid.
        assertNull(call(cb -> Bridge.setPurchaseActivity(4, activity, publicKey, cb)).error);

        BridgeTestSupport.Answer answer = call(cb -> Bridge.purchase(5, "coin_100", "100 coins", cb));
        assertNull(answer.result);
        assertEquals("{\"domain\":\"localhost\",\"code\":400,\"message\":\"billing.response.result.user.canceled\"}",
                answer.error);
        // An unpaid purchase still registers a transaction on the server, which stays "initiated"
        // and is never charged.
        assertEquals("initiated", base.parrot.purchaseStatus(base.parrot.transactionIds().get(0)));
        assertEquals(0, count("purchase.googlePlay.charge"));
    }

    @Test
    public void purchaseWithoutALiveActivityIsRefused() throws Exception {
        // No activity has been set yet, so the purchase is refused.
        assertEquals(INVALID, call(cb -> Bridge.purchase(4, "coin_100", "100 coins", cb)).error);

        assertNull(call(cb -> Bridge.setGamePurchaseActivity(5, activity, publicKey, cb)).error);
        activity.finish();
        // A finished activity is refused by both purchaseGame forms and by consumeGame, and no
        // transaction reaches the server.
        assertEquals(INVALID, call(cb -> Bridge.purchaseGame(6, "coin_100", "100 coins", cb)).error);
        assertEquals(INVALID, call(cb -> Bridge.purchaseGame(7, "coin_100", "100 coins", "tid-1", cb)).error);
        assertEquals(INVALID, call(cb -> Bridge.consumeGame(8, "{}", cb)).error);
        assertTrue(base.parrot.transactionIds().isEmpty());
    }

    @Test
    public void gamePurchasesRoundTripThroughConsumeGame() throws Exception {
        PaidBillingService store = paid();
        BridgeTestSupport.Answer setup = call(cb -> Bridge.setGamePurchaseActivity(4, activity, publicKey, cb));
        assertNull(setup.error);
        // The game setup answers with a JSON array of owned purchases to recover; here it is
        // empty.
        assertEquals("[]", setup.result);
        BridgeTestSupport.Answer products = call(cb -> Bridge.getGameProducts(5, cb));
        assertNull(products.error);
        assertEquals(2, JsonParser.parseString(products.result).getAsJsonArray().size());

        // The first form registers the transaction on the server; the second carries the engine's tid.
        BridgeTestSupport.Answer first = call(cb -> {
            Bridge.purchaseGame(6, "coin_100", "100 coins", cb);
            forward(store, true);
        });
        assertNull(first.error);
        JsonObject data = json(first.result);
        String tid = base.parrot.transactionIds().get(0);
        // The game result carries the server tid, the store's signature and purchaseData as a JSON
        // string whose sku is coin_100.
        assertEquals(tid, data.get("tid").getAsString());
        assertEquals(store.lastResult.getStringExtra(StandInBillingService.INAPP_DATA_SIGNATURE),
                data.get("signature").getAsString());
        assertEquals("coin_100", json(data.get("purchaseData").getAsString()).get("sku").getAsString());

        BridgeTestSupport.Answer consumed = call(cb -> Bridge.consumeGame(7, data.get("purchaseData").getAsString(), cb));
        assertNull(consumed.error);
        // consumeGame answers "true" and removes the purchase from the store.
        assertEquals("true", consumed.result);
        assertTrue(owned(store).isEmpty());

        BridgeTestSupport.Answer second = call(cb -> {
            Bridge.purchaseGame(8, "coin_500", "500 coins", "engine-tid", cb);
            forward(store, true);
        });
        assertNull(second.error);
        // The tid the engine passed is echoed back unchanged.
        assertEquals("engine-tid", json(second.result).get("tid").getAsString());
        assertEquals("true", call(cb -> Bridge.consumeGame(9, json(second.result).get("purchaseData").getAsString(), cb)).result);
        assertTrue(owned(store).isEmpty());
        // The game path leaves verifying to the engine: nothing is charged on the server.
        assertEquals(1, base.parrot.transactionIds().size());
        assertEquals("initiated", base.parrot.purchaseStatus(tid));
        assertEquals(0, count("purchase.googlePlay.charge"));

        Bridge.clearGamePurchaseActivity();
        assertEquals(INVALID, call(cb -> Bridge.purchaseGame(10, "coin_100", "100 coins", cb)).error);
    }

    @Test
    public void gameSetUpReturnsOwnedPurchasesToRecoverAndConsumesNothing() throws Exception {
        PaidBillingService store = paid();
        // buy returns the purchase JSON at index 0 and its signature at index 1, as the assertions
        // below use them.
        String[] left = store.buy("coin_500", "tid-left");

        BridgeTestSupport.Answer setup = call(cb -> Bridge.setGamePurchaseActivity(4, activity, publicKey, cb));
        assertNull(setup.error);
        JsonArray recovered = JsonParser.parseString(setup.result).getAsJsonArray();
        assertEquals(1, recovered.size());
        JsonObject purchase = recovered.get(0).getAsJsonObject();
        // Each recovered entry holds the tid, the signature and purchaseData whose originalJson is
        // the store's JSON.
        assertEquals("tid-left", purchase.get("tid").getAsString());
        assertEquals(left[1], purchase.get("signature").getAsString());
        assertEquals(left[0], purchase.getAsJsonObject("purchaseData").get("originalJson").getAsString());
        assertEquals(1, owned(store).size());
        // Recovery on the game path leaves the purchase owned and makes no purchase.googlePlay.get
        // call to the server.
        assertEquals(0, count("purchase.googlePlay.get"));
    }

    @Test
    public void consumeGameWithPurchaseDataThatDoesNotParseConsumesNothing() throws Exception {
        PaidBillingService store = paid();
        store.buy("coin_100", "tid-1");
        assertNull(call(cb -> Bridge.setGamePurchaseActivity(4, activity, publicKey, cb)).error);

        BridgeTestSupport.Answer answer = call(cb -> Bridge.consumeGame(5, "{\"sku\":", cb));
        assertNull(answer.result);
        // The purchase data does not parse, so the error message names JsonSyntaxException and the
        // owned purchase stays.
        assertTrue(answer.error, json(answer.error).get("message").getAsString().contains("JsonSyntaxException"));
        assertEquals(1, owned(store).size());
    }

    @Test
    public void consumeErrorStillReportsTheTidAndThePurchaseData() throws Exception {
        PaidBillingService store = paid();
        assertNull(call(cb -> Bridge.setPurchaseActivity(4, activity, publicKey, cb)).error);
        // With consumeFailure set, the test expects the consume to fail after the server charge
        // has already succeeded.
        store.consumeFailure = 6;

        BridgeTestSupport.Answer answer = call(cb -> {
            Bridge.purchase(5, "coin_100", "100 coins", cb);
            forward(store, false);
        });
        assertNull(answer.result);
        JsonObject error = json(answer.error);
        assertEquals("billing.response.result.error", error.get("message").getAsString());
        String tid = base.parrot.transactionIds().get(0);
        assertEquals(tid, error.get("tid").getAsString());
        // The error still carries the tid and the purchase data, which is still owned, so the
        // engine can retry; the server status is already charged.
        assertEquals(owned(store).get(0), error.get("purchaseData").getAsString());
        assertEquals("charged", base.parrot.purchaseStatus(tid));
    }

    @Test
    public void recoveryChargesAnInterruptedPurchaseThenConsumesIt() throws Exception {
        PaidBillingService store = paid();
        assertNull(call(cb -> Bridge.setPurchaseActivity(4, activity, publicKey, cb)).error);
        // The purchase screen opens, and the game is closed before its result comes back.
        Bridge.purchase(5, "coin_100", "100 coins", (id, result, error) -> { });
        launched();
        Bridge.clearPurchaseActivity();
        String tid = base.parrot.transactionIds().get(0);
        assertEquals("initiated", base.parrot.purchaseStatus(tid));
        assertEquals(1, owned(store).size());

        BridgeTestSupport.Answer setup = call(cb -> Bridge.setPurchaseActivity(6, activity, publicKey, cb));
        assertNull(setup.error);
        assertEquals("true", setup.result);
        // The next setPurchaseActivity recovers the owned purchase: it charges it on the server
        // and then consumes it, and still answers "true".
        assertEquals("charged", base.parrot.purchaseStatus(tid));
        assertTrue(owned(store).isEmpty());
    }

    @Test
    public void recoveryConsumesChargedAndUnknownPurchasesAndKeepsRefundedOnes() throws Exception {
        PaidBillingService store = paid();
        assertNull(call(cb -> Bridge.setPurchaseActivity(4, activity, publicKey, cb)).error);
        call(cb -> {
            Bridge.purchase(5, "coin_100", "100 coins", cb);
            forward(store, false);
        });
        String tid = base.parrot.transactionIds().get(0);
        assertEquals("charged", base.parrot.purchaseStatus(tid));

        // Charged on the server, the store's consume did not happen: only consumed.
        store.buy("coin_100", tid);
        Bridge.clearPurchaseActivity();
        assertNull(call(cb -> Bridge.setPurchaseActivity(6, activity, publicKey, cb)).error);
        assertTrue(owned(store).isEmpty());
        assertEquals(1, count("purchase.googlePlay.charge"));

        // A tid the server does not hold: the transaction is closed by consuming.
        store.buy("coin_500", "tid-never-registered");
        Bridge.clearPurchaseActivity();
        assertNull(call(cb -> Bridge.setPurchaseActivity(7, activity, publicKey, cb)).error);
        assertTrue(owned(store).isEmpty());
        assertEquals(1, count("purchase.googlePlay.charge"));

        // Refunded: not resolved, the purchase stays owned.
        base.parrot.refund(tid);
        // After a refund the transaction is inconsistent: setup fails with this 500 error JSON and
        // the purchase stays owned.
        store.buy("coin_100", tid);
        Bridge.clearPurchaseActivity();
        assertEquals("{\"domain\":\"localhost\",\"code\":500,\"message\":\"billing.transaction.inconsistent\"}",
                call(cb -> Bridge.setPurchaseActivity(8, activity, publicKey, cb)).error);
        assertEquals(1, owned(store).size());
    }
}
