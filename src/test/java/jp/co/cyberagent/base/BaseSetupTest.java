/*
 * Runs Base setup once with the Mine and Notifier plugins in staging debug mode and checks both
 * the single callback it makes and the state it leaves. The test polls the main looper until the
 * callback fires, idles once more so that a second call would be counted, then checks the
 * advertising id, the user agent and the plugin lookup.
 */
package jp.co.cyberagent.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.notification.Notifier;

@RunWith(RobolectricTestRunner.class)
public class BaseSetupTest {

    @After
    public void tearDown() {
        Base.destroy();
        System.clearProperty("mine.log.url");
    }

    @Test
    public void createRunsThePipelineAndCallsBackOnceWithNoError() throws Exception {
        // The log server is not part of this job: point it at a closed local port.
        System.setProperty("mine.log.url", "http://127.0.0.1:9/");
        Application app = RuntimeEnvironment.getApplication();
        final AtomicInteger calls = new AtomicInteger();
        final AtomicReference<Object[]> answer = new AtomicReference<>();

        Base.with(app)
                .plugin(Mine.create("mine-test"))
                .plugin(Notifier.create())
                .setEnvironment(Base.Environment.STAGING)
                .setDebug(true)
                .create(new Callback<Void, AsyncException>() {
                    @Override
                    public void onResult(Void data, AsyncException e) {
                        calls.incrementAndGet();
                        // The array keeps data and error together so that both are read from the
                        // same call.
                        answer.set(new Object[] {data, e});
                    }
                });

        long end = System.currentTimeMillis() + 10000;
        // Up to 10 s of polling; the idle after the loop runs any duplicate callback queued behind
        // the first, so the count of one below really means one.
        while (answer.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.get());
        assertNull(answer.get()[1]);
        // A successful create reports the Async.VOID singleton as its data, not null.
        assertSame(Async.VOID, answer.get()[0]);
        assertTrue(Base.isSetup());
        Base base = Base.to();
        // Base must hold the same id that AdvertisingIdClient reports for the app.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), base.getAdvertisingId());
        // The user agent must carry the SDK token with version 1.1.25; the first argument shows
        // the whole agent on failure.
        assertTrue(base.getSettings().mUserAgent, base.getSettings().mUserAgent.contains(" CaBase/1.0 (1.1.25;"));
        assertSame(Mine.to(), base.getPlugin(Mine.class));
    }
}
