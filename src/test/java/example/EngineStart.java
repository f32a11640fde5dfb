/*
 * Calls each plug-in entry point once, in the order a running game would, and prints each result
 * as "call -> result" on standard output. start builds one activity and installs package data. It
 * then covers copy-paste, battery and memory queries, the account SDK session, a local
 * notification, the signature, and the Bridge platform SDK with its two purchase flows, an action
 * log and a notification. Each part runs against local servers whose URLs are passed through
 * system properties. One AtomicReference is shared by every Bridge call, so each answer must be
 * awaited before the next call.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;

import com.github.brasaza.unitycopypaste.CPBindings;
import com.unity3d.player.UnityPlayer;

import hk.com.cyrolia.CyroliaSDKHelper;
import hk.com.cyrolia.ftlocalpushmsg.LocalNotificationHelper;
import hk.com.cyrolia.ftsignaturehelper.FTSignatureHelper;
import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.bridge.Bridge;
import jp.co.cyberagent.base.bridge.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.KeyPairGenerator;

import java.util.concurrent.atomic.AtomicReference;

import prironor.utility.NativeUtility;
import prironor.utility.NativeUtilityTest;
import standin.CyroliaServer;
import standin.MineLogServer;
import standin.ParrotServer;

/**
 * Plays the game engine's part, and no more: the engine runs its own activity, sets
 * UnityPlayer.currentActivity to it and calls the plug-in's public static methods.
 * Run by the README's start command under Robolectric, the Android host here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeUtilityTest.DeviceMemory.class)
public class EngineStart {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, the state the engine's
        // activity would be in when it calls plug-ins.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Installed before any SDK call, so the launcher and signature lookups made by later calls
        // find data.
        installAsTheEngineWould(activity);

        CPBindings.setText("hello from the engine");
        print("CPBindings.getText", CPBindings.getText());
        CPBindings.setTextImmediately("set immediately");
        print("CPBindings.getTextImmediately", CPBindings.getTextImmediately());

        // The device's sticky battery broadcast.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 298));
        print("NativeUtility.GetBatteryState", NativeUtility.GetBatteryState());
        print("NativeUtility.GetBatteryLevel", NativeUtility.GetBatteryLevel());
        print("NativeUtility.GetBatteryTemperature", NativeUtility.GetBatteryTemperature());
        // Runs with the NativeUtilityTest.DeviceMemory shadow named in @Config in place.
        print("NativeUtility.GetUsedMemorySize", NativeUtility.GetUsedMemorySize());

        // The account SDK, against its server's stand-in.
        CyroliaServer cyrolia = new CyroliaServer();
        // start returns the local server's base URL, and it is set as the property before the SDK
        // is initialised or asked for a session.
        System.setProperty("cyrolia.api.url", cyrolia.start());
        CyroliaSDKHelper.sdkInitialize(activity);
        CyroliaSDKHelper.addConnectionAdapter(0);
        CyroliaSDKHelper.startSession("bf", "tw", "player1", true, false);
        // The session starts asynchronously. This polls up to 500 rounds of about 10 ms, roughly
        // five seconds, and then goes on even if no session started, so the next print shows false
        // instead of failing.
        for (int i = 0; i < 500 && !CyroliaSDKHelper.isSessionStarted(); i++) {
            idle();
        }
        print("CyroliaSDKHelper.isSessionStarted", CyroliaSDKHelper.isSessionStarted());
        print("CyroliaSDKHelper.getUserCyroliaID", CyroliaSDKHelper.getUserCyroliaID());
        CyroliaSDKHelper.openCyroliaUserInfo();
        // The short class name of the activity that openCyroliaUserInfo started shows which screen
        // it opened.
        print("CyroliaSDKHelper.openCyroliaUserInfo", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        cyrolia.stop();

        // Notifications and the signing fingerprint.
        ShadowAlarmManager.setAutoSchedule(true);
        // Passes a delay of 60 seconds, the message, notification id 7 and a flag. The printed
        // trigger time is about the current wall-clock time plus 60000 ms.
        LocalNotificationHelper.setNormalClientPushEvent(activity, 60, "Stamina is full", 7, true);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        print("LocalNotificationHelper.setNormalClientPushEvent(id 7) alarm at", shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        // initialize is called first and reads the certificate installed by
        // installAsTheEngineWould. getSignature gives its SHA-1 as colon-separated upper-case hex
        // pairs.
        FTSignatureHelper.initialize(activity);
        print("FTSignatureHelper.getSignature", FTSignatureHelper.getSignature());

        // The platform SDK, against its API server's and log server's stand-ins.
        ParrotServer parrot = new ParrotServer();
        MineLogServer mine = new MineLogServer();
        System.setProperty("parrot.api.url", parrot.start());
        System.setProperty("mine.log.url", mine.start());
        // Shared by every Bridge callback below. awaitAnswer empties it, so each answer is read
        // once.
        AtomicReference<String> answer = new AtomicReference<>();
        // The Callback receives id, result and error. Only result and error are kept, so the
        // printed text does not carry the leading number passed to each Bridge call.
        Callback record = (id, result, error) -> answer.set("result=" + result + ", error=" + error);
        Bridge.setContext(activity);
        Bridge.init(1, "bf-app", "bf-mine", 1, record);
        // Prints null if no answer arrived within awaitAnswer's 1000 rounds.
        print("Bridge.init", awaitAnswer(answer));
        // init skips the device check at start: the engine registers the device.
        Bridge.registerDevice(2, record);
        print("Bridge.registerDevice", awaitAnswer(answer));
        Bridge.createUserToken(3, "bf", record);
        print("Bridge.createUserToken", awaitAnswer(answer));

        // Purchases, against the billing stand-in (it answers unpaid) and the server's catalogue.
        parrot.addProduct("coin_100", 100, 0, 10, 120);
        // A fresh RSA public key, X.509-encoded and Base64 without line breaks, is the licence
        // key. A new key is made on each run.
        String licenceKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA")
                .generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        Bridge.setPurchaseActivity(6, activity, licenceKey, record);
        print("Bridge.setPurchaseActivity", awaitAnswer(answer));
        Bridge.getProducts(7, record);
        print("Bridge.getProducts", awaitAnswer(answer));
        Bridge.purchase(8, "coin_100", "100 coins", record);
        // The purchase may open a screen through an IntentSender or answer at once.
        // forwardActivityResult waits for either one, and if a screen opened it passes back a
        // cancelled result.
        forwardActivityResult(activity, false, answer);
        print("Bridge.purchase", awaitAnswer(answer));
        // Cleared before the game purchase activity is set, so the two flows run one after the
        // other, each with its own set and clear.
        Bridge.clearPurchaseActivity();

        Bridge.setGamePurchaseActivity(9, activity, licenceKey, record);
        print("Bridge.setGamePurchaseActivity", awaitAnswer(answer));
        Bridge.getGameProducts(10, record);
        print("Bridge.getGameProducts", awaitAnswer(answer));
        Bridge.purchaseGame(11, "coin_100", "100 coins", "engine-tid-1", record);
        // true routes the result through handleGameActivityResult, matching the game flow.
        forwardActivityResult(activity, true, answer);
        print("Bridge.purchaseGame", awaitAnswer(answer));
        Bridge.clearGamePurchaseActivity();

        Bridge.addActionLog(4, "battle_start", "1-0-0", "player1", true,
                new String[] {"card game"}, 1, "top|battle", "{\"stage\":\"3\"}", record);
        print("Bridge.addActionLog", awaitAnswer(answer));
        // mine.all() shows what the log server received, so the entry from addActionLog can be
        // seen in the output.
        print("the log server holds", mine.all());

        // The trigger is a wall-clock time one minute after now.
        Bridge.registerLocalNotification(5, activity, System.currentTimeMillis() + 60000,
                "Stamina", "Your stamina is full", android.R.drawable.ic_dialog_info, activity, record);
        print("Bridge.registerLocalNotification", awaitAnswer(answer));

        // The platform SDK is torn down before both of its servers are stopped.
        Base.destroy();
        parrot.stop();
        mine.stop();
    }

    /**
     * What the engine's own package gives on a device: a launch activity, a signing certificate,
     * and the permissions its manifest asks for.
     */
    private static void installAsTheEngineWould(Activity activity) {
        ComponentName launcher = new ComponentName(activity, Activity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher component is registered and then given a MAIN/LAUNCHER filter, so a lookup
        // of the package's launch activity resolves to the plain Activity class.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // This edits the package info that later package-manager lookups return, so the one-entry
        // signature array is the certificate the signature helper reads.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02})};
        // Granted on the application's shadow, so a permission check for WAKE_LOCK passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK);
    }

    /**
     * The engine's activity forwards onActivityResult to the plug-in. The unpaid store opens no
     * purchase screen, so there is a result to forward only when one was opened.
     */
    private static void forwardActivityResult(Activity activity, boolean game, AtomicReference<String> answer)
            throws InterruptedException {
        // Stops at whichever comes first: an answer already in the callback, a started purchase
        // screen, or 1000 rounds of about 10 ms.
        for (int i = 0; i < 1000 && answer.get() == null && shadowOf(activity).getLastIntentSenderRequest() == null; i++) {
            idle();
        }
        // Read again after the loop, which may have ended on the answer or on the round limit with
        // no screen.
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        if (screen != null) {
            // The screen's own request code comes back with RESULT_CANCELED and no data, as a
            // player backing out would produce. The printed boolean shows whether the plug-in took
            // the code as its own.
            boolean handled = game
                    ? Bridge.handleGameActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null)
                    : Bridge.handleActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
            print(game ? "Bridge.handleGameActivityResult" : "Bridge.handleActivityResult", handled);
        }
    }

    /**
     * Polls up to 1000 rounds for the callback to fill answer. It then takes the value and resets
     * it to null, so the next wait starts empty. It returns null if nothing arrived in time.
     */
    private static String awaitAnswer(AtomicReference<String> answer) throws InterruptedException {
        for (int i = 0; i < 1000 && answer.get() == null; i++) {
            idle();
        }
        return answer.getAndSet(null);
    }

    /** Lets the main looper run what background threads posted to it. */
    private static void idle() throws InterruptedException {
        // Both steps are needed: idle runs the tasks already posted, and the sleep gives
        // background threads time to post more before the next round.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
