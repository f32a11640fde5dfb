/*
 * Tests CyroliaSDKHelper's static calls against the CyroliaSDK singleton and a local
 * CyroliaServer. setUp puts a new CyroliaSDK into _instance by reflection and points
 * cyrolia.api.url at a fresh server, and tearDown clears the property and stops the server. Tests
 * read the SDK's private fields through sdkField and wait for background work with waitFor. They
 * inspect the pending-payment queue by decoding the FTPRQ preference. The queue tests stop the
 * server to force failures, then start a new one before asking the helper to resend.
 */
package hk.com.cyrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import hk.com.cyrolia.funtownsdk.CyroliaConnectionAdapter;
import hk.com.cyrolia.funtownsdk.CyroliaSDK;
import hk.com.cyrolia.funtownsdk.FacebookConnectionAdapter;
import hk.com.cyrolia.funtownsdk.VerifyInAppPaymentListenter;
import hk.com.cyrolia.funtownsdk.VerifyInAppPaymentResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.CyroliaServer;

@RunWith(RobolectricTestRunner.class)
public class CyroliaSDKHelperTest {
    /**
     * The queue tests replace this after stopping it, so tearDown stops whichever server is
     * current.
     */
    private CyroliaServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The SDK is a process-wide singleton: each test starts from a fresh one.
        Field instance = CyroliaSDK.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, new CyroliaSDK());
        server = new CyroliaServer();
        // start returns the server's base URL, and it is set before the test makes any SDK call.
        System.setProperty("cyrolia.api.url", server.start());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("cyrolia.api.url");
        server.stop();
    }

    @Test
    public void sdkInitializeKeepsContextOrientationAndAdvertisingId() throws Exception {
        CyroliaSDKHelper.sdkInitialize(activity);

        assertSame(activity, sdkField("context"));
        assertEquals(activity.getResources().getConfiguration().orientation, sdkField("screenOrientation"));
        // The advertising id is filled in off the main thread, so the wait ends once deviceID is
        // no longer empty.
        waitFor(() -> !"".equals(sdkField("deviceID")));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), sdkField("deviceID"));
    }

    @Test
    public void addConnectionAdapterRegistersTheAdapterOfEachType() throws Exception {
        // Type 0 registers under the key cyrolia and type 1 under facebook, as the map lookups
        // below check.
        CyroliaSDKHelper.addConnectionAdapter(0);
        CyroliaSDKHelper.addConnectionAdapter(1);

        Map<?, ?> adapters = (Map<?, ?>) sdkField("connectionAdapterDict");
        assertTrue(adapters.get("cyrolia") instanceof CyroliaConnectionAdapter);
        assertTrue(adapters.get("facebook") instanceof FacebookConnectionAdapter);
    }

    @Test
    public void startSessionGetsTheUidFromTheServerButNotWithoutAGameType() throws Exception {
        CyroliaSDKHelper.sdkInitialize(activity);
        CyroliaSDKHelper.addConnectionAdapter(0);

        // An empty game type is refused at once: userInGameID stays empty, so no wait is needed
        // before the assert.
        CyroliaSDKHelper.startSession("", "tw", "player1", true, false);
        assertEquals("", sdkField("userInGameID"));

        CyroliaSDKHelper.startSession("bf", "tw", "player1", true, false);
        waitFor(CyroliaSDKHelper::isSessionStarted);
        assertEquals("10000001", CyroliaSDKHelper.getUserCyroliaID()); // the stand-in's first UID
    }

    @Test
    public void verifyInAppPaymentSucceedsThenReportsTheDuplicateThenANetworkError() throws Exception {
        startSession();
        // Each verify adds two items, success and then result, so the polls below alternate. poll
        // waits up to 10 seconds and returns null on a timeout, which fails the equality check.
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        verify("GPA.1", results);
        assertEquals(true, results.poll(10, TimeUnit.SECONDS));
        assertEquals(VerifyInAppPaymentResult.VIAP_SUCCESS, results.poll(10, TimeUnit.SECONDS));
        // The same order ID a second time is reported as a duplicate, still with success true.
        verify("GPA.1", results);
        assertEquals(true, results.poll(10, TimeUnit.SECONDS));
        assertEquals(VerifyInAppPaymentResult.VIAP_SUCCESS_DUPLICATE, results.poll(10, TimeUnit.SECONDS));

        // With the server stopped, the third call cannot connect, which gives false and
        // VIAP_NETWORK_ERROR.
        server.stop();
        verify("GPA.2", results);
        assertEquals(false, results.poll(10, TimeUnit.SECONDS));
        assertEquals(VerifyInAppPaymentResult.VIAP_NETWORK_ERROR, results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void paymentQueueKeepsRecordsReportedWithoutAUidAndDropsThemOnceAnswered() throws Exception {
        startSession();
        server.stop();
        CyroliaSDKHelper.startSession("bf", "tw", "player1", true, true); // forced, and unanswered: no UID
        assertFalse(CyroliaSDKHelper.isSessionStarted());

        // With no UID each report is only queued, one record each, which leaves two records in
        // FTPRQ.
        CyroliaSDKHelper.reportInAppPayment("GPA.4", "payload", "signature", "gem_100");
        CyroliaSDKHelper.reportInAppPayment("GPA.5", "payload", "signature", "gem_100");
        assertEquals(2, queuedRecords());

        // The property is set again because the new server's start may return a different address.
        server = new CyroliaServer();
        System.setProperty("cyrolia.api.url", server.start());
        // Resends the queued records. The wait ends once every one has been answered and removed.
        CyroliaSDKHelper.reportInPendingAppPayment();
        waitFor(() -> queuedRecords() == 0);
    }

    @Test
    public void paymentQueueKeepsARecordOnANetworkErrorAndDropsItOnceSent() throws Exception {
        startSession();
        server.stop();

        CyroliaSDKHelper.reportInAppPayment("GPA.3", "payload", "signature", "gem_100");
        assertEquals(1, queuedRecords());
        for (int i = 0; i < 50; i++) { // the failed send must leave the record queued
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, queuedRecords());

        server = new CyroliaServer();
        System.setProperty("cyrolia.api.url", server.start());
        CyroliaSDKHelper.reportInPendingAppPayment();
        waitFor(() -> queuedRecords() == 0);
        // hasVerified shows that the resent record reached the new server, not only that the queue
        // emptied.
        assertTrue(server.hasVerified("GPA.3"));
    }

    @Test
    public void printSDKInfoPrintsTheVersion() {
        // System.out is swapped for a buffer and restored in finally, so an exception from
        // printSDKInfo cannot leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            CyroliaSDKHelper.printSDKInfo();
        } finally {
            System.setOut(out);
        }
        // Passes if "2.0" appears anywhere in the printed text.
        assertTrue(printed.toString().contains("2.0"));
    }

    private void startSession() throws Exception {
        CyroliaSDKHelper.sdkInitialize(activity);
        CyroliaSDKHelper.addConnectionAdapter(0);
        CyroliaSDKHelper.startSession("bf", "tw", "player1", true, false);
        waitFor(CyroliaSDKHelper::isSessionStarted);
    }

    /** As CyroliaSDKHelper.verifyInAppPayment does, reading the listener instead of the engine's native callback. */
    private static void verify(String orderID, final BlockingQueue<Object> results) {
        CyroliaSDK.sharedInstance().verifyInAppPayment(orderID, "payload", "signature", "gem_100", new VerifyInAppPaymentListenter() {
            @Override
            public void onComplete(boolean success, VerifyInAppPaymentResult result) {
                results.add(success);
                results.add(result);
            }
        });
    }

    private int queuedRecords() throws Exception {
        // The queue is stored under the key FTPRQ in the FTPRQ preferences as Base64 of JSON array
        // text. An absent or empty value counts as zero records.
        String queue = activity.getSharedPreferences("FTPRQ", Context.MODE_PRIVATE).getString("FTPRQ", "");
        return queue.isEmpty() ? 0 : new JSONArray(new String(Base64.decode(queue, Base64.DEFAULT))).length();
    }

    private static Object sdkField(String name) throws Exception {
        Field field = CyroliaSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        // Reads from whatever sharedInstance returns now, which after setUp is the instance put
        // into _instance.
        return field.get(CyroliaSDK.sharedInstance());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of a looper idle and a 10 ms sleep, about ten seconds. The final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
