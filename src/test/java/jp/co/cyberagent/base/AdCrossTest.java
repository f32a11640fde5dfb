/*
 * Robolectric tests for the AdCross plugin's ad fetches against a local ad server whose URL is
 * passed through the adcross.api.url system property. setUp registers ads with pids 11 and 12.
 * Each test sets up Base with AdCross and a signed-in user plugin, fetches through AdCross.to(),
 * and turns the Async callback into a value/error pair with await. The waits block on latches
 * while draining the main looper, so tasks posted there still run. tearDown destroys Base and
 * resets the tracking flag and the property, so one test's setup never reaches the next.
 */
package jp.co.cyberagent.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.dto.AdCrossAd;
import jp.co.cyberagent.base.plugin.DekaAuthInterface;
import standin.AdCrossServer;

@RunWith(RobolectricTestRunner.class)
public class AdCrossTest {

    /** A signed-in user, as the caller's auth plugins would give it. */
    public static class SignedIn extends AmebaAuth implements DekaAuthInterface {
        @Override
        public String getLoginAmebaId() {
            return "ameba-1";
        }

        @Override
        public String getLoginUserId() {
            return "deka-1";
        }
    }

    private AdCrossServer server;

    @Before
    public void setUp() throws Exception {
        server = new AdCrossServer();
        // start() returns the server's base URL; the property is cleared in tearDown.
        System.setProperty("adcross.api.url", server.start());
        server.putAd("11", ad(11, 101));
        // Id 99 is never registered, so the missing-ad cases use it.
        server.putAd("12", ad(12, 102));
    }

    @After
    public void tearDown() {
        Base.destroy();
        // limitAdTracking is a static flag, so it is reset here or it would carry into later
        // tests.
        AdvertisingIdClient.limitAdTracking = false;
        System.clearProperty("adcross.api.url");
        server.stop();
    }

    @Test
    public void getAdReturnsTheAdWithItsCreativesAndSendsTheUserIds() throws Exception {
        startBase();
        Result<AdCrossAd> result = await(AdCross.to().getAd("11"));
        assertNull(result.error);
        assertEquals(11, result.value.pid);
        assertEquals(320, result.value.width);
        assertEquals(101, result.value.creatives.get(0).cid);
        assertEquals("http://127.0.0.1/click/101", result.value.creatives.get(0).click_url);
        // lastQuery holds the query parameters of the most recent request the server received.
        Map<String, String> query = server.lastQuery();
        assertEquals("android_app", query.get("os"));
        assertEquals("deka-1", query.get("du"));
        assertEquals("ameba-1", query.get("amb"));
    }

    @Test
    public void getAdsReturnsTheAdsTheServerHolds() throws Exception {
        startBase();
        // Id 99 is absent, so only two ads come back, in the order requested: pid 11 first, then
        // the ad whose creative has cid 102.
        Result<List<AdCrossAd>> result = await(AdCross.to().getAds(Arrays.asList("11", "12", "99")));
        assertNull(result.error);
        assertEquals(2, result.value.size());
        assertEquals(11, result.value.get(0).pid);
        assertEquals(102, result.value.get(1).creatives.get(0).cid);
    }

    @Test
    public void unknownAdIdComesBackAsDeprecatedApiException() throws Exception {
        startBase();
        Result<AdCrossAd> result = await(AdCross.to().getAd("99"));
        assertNull(result.value);
        assertTrue(result.error instanceof DeprecatedApiException);
        // A missing ad must surface as a DeprecatedApiException carrying HTTP status 404 and no
        // error code.
        assertEquals(404, result.error.getStatus());
        assertNull(result.error.getCode());
    }

    @Test
    public void limitedAdTrackingSendsNoDeviceOrUserIds() throws Exception {
        // Set before startBase, so the flag is already in effect when Base sets up.
        AdvertisingIdClient.limitAdTracking = true;
        startBase();
        Result<List<AdCrossAd>> result = await(AdCross.to().getAds(Collections.singletonList("11")));
        assertEquals(1, result.value.size());
        Map<String, String> query = server.lastQuery();
        assertEquals("android_app", query.get("os"));
        // With tracking limited, the os parameter is still sent, but no user ids and no dvc key.
        assertFalse(query.containsKey("du"));
        assertFalse(query.containsKey("amb"));
        assertFalse(query.containsKey("dvc"));
    }

    /**
     * Builds one banner ad of 320 × 50 with a single creative whose image and click URLs end in
     * its cid.
     */
    private static AdCrossServer.Ad ad(int pid, int cid) {
        AdCrossServer.Creative creative = new AdCrossServer.Creative();
        creative.cid = cid;
        creative.img_url = "http://127.0.0.1/img/" + cid;
        creative.click_url = "http://127.0.0.1/click/" + cid;
        creative.option = Collections.singletonMap("target_view", "wv");
        AdCrossServer.Ad ad = new AdCrossServer.Ad();
        ad.pid = pid;
        ad.width = 320;
        ad.height = 50;
        ad.type = "banner";
        ad.creatives.add(creative);
        return ad;
    }

    private static void startBase() throws InterruptedException {
        // The latch is released by create's callback, and the array carries that callback's error
        // out of the anonymous class.
        final CountDownLatch ready = new CountDownLatch(1);
        final AsyncException[] error = new AsyncException[1];
        Base.with(RuntimeEnvironment.getApplication())
                .plugin(AdCross.create())
                .plugin(new SignedIn())
                .create(new Callback<Void, AsyncException>() {
                    @Override
                    public void onResult(Void data, AsyncException e) {
                        error[0] = e;
                        ready.countDown();
                    }
                });
        waitFor(ready);
        // A non-null error means Base setup failed, and the fetch tests would be meaningless.
        assertNull(error[0]);
    }

    /**
     * Carries an Async outcome out of its callback: a value on success or an ApiException on
     * failure.
     */
    private static class Result<T> {
        T value;
        ApiException error;
    }

    private static <T> Result<T> await(Async<T, ApiException> async) throws InterruptedException {
        final Result<T> result = new Result<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The callback fills both fields before releasing the latch, so they are set by the time
        // waitFor returns.
        async.done(new Callback<T, ApiException>() {
            @Override
            public void onResult(T data, ApiException error) {
                result.value = data;
                result.error = error;
                done.countDown();
            }
        });
        waitFor(done);
        return result;
    }

    private static void waitFor(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Each round waits up to 10 ms on the latch, then drains the main looper; the loop gives
        // up after the 10 s deadline.
        while (!latch.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // A count still at 1 means the callback never ran, and the test fails here.
        assertEquals(0, latch.getCount());
    }
}
