package jp.co.cyberagent.base.bridge;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.cyberagent.base.Base;
import standin.MineLogServer;
import standin.ParrotServer;

/**
 * Starts Base through Bridge, as the engine does, against the platform API and log stand-ins.
 * <pre>
 * BridgeTestSupport base = new BridgeTestSupport().start();   // in @Before
 * base.init();                                                 // setContext + init
 * BridgeTestSupport.Answer a = BridgeTestSupport.call(cb -> Bridge.registerDevice(1, cb));
 * base.stop();                                                 // in @After
 * </pre>
 */
public final class BridgeTestSupport {

    /** What a bridge.Callback received. */
    public static final class Answer {
        public final int id;
        public final String result;
        public final String error;

        Answer(int id, String result, String error) {
            this.id = id;
            this.result = result;
            this.error = error;
        }

        @Override
        public String toString() {
            return "result=" + result + ", error=" + error;
        }
    }

    /** One Bridge call, handed the callback to pass on. */
    public interface BridgeCall {
        void call(Callback callback) throws Exception;
    }

    private static final long WAIT_MS = 10000;

    public final ParrotServer parrot = new ParrotServer();
    public final MineLogServer mine = new MineLogServer();

    /** Starts both stand-ins and points the code at them (parrot.api.url, mine.log.url). */
    public BridgeTestSupport start() throws IOException {
        System.setProperty("parrot.api.url", parrot.start());
        System.setProperty("mine.log.url", mine.start());
        return this;
    }

    /** Bridge.setContext and Bridge.init (staging), as the engine starts Base. */
    public Answer init() throws Exception {
        Bridge.setContext(RuntimeEnvironment.getApplication());
        return call(cb -> Bridge.init(1, "test-app", "test-mine", 1, cb));
    }

    /** Destroys Base, stops the stand-ins and clears the settings. */
    public void stop() {
        Base.destroy();
        parrot.stop();
        mine.stop();
        System.clearProperty("parrot.api.url");
        System.clearProperty("mine.log.url");
    }

    /**
     * Makes the call and waits, idling the main looper, for the callback; fails after 10 seconds.
     */
    public static Answer call(BridgeCall call) throws Exception {
        final AtomicReference<Answer> answer = new AtomicReference<>();
        call.call(new Callback() {
            @Override
            public void onResult(int id, String result, String error) {
                answer.compareAndSet(null, new Answer(id, result, error));
            }
        });
        long end = System.currentTimeMillis() + WAIT_MS;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (answer.get() == null) {
            throw new AssertionError("no callback within " + WAIT_MS + " ms");
        }
        return answer.get();
    }

    /** Clears what the platform SDK stored on the device (files and preferences), as a new install. */
    public static void clearStorage() {
        Context context = RuntimeEnvironment.getApplication();
        File[] files = context.getFilesDir().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        delete(new File(Environment.getExternalStorageDirectory(), "Android/data/jp.co.cyberagent.base"));
        context.getSharedPreferences("cabase", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
