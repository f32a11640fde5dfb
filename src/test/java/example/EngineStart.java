package example;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.github.brasaza.unitycopypaste.CPBindings;
import com.unity3d.player.UnityPlayer;

import hk.com.cyrolia.CyroliaSDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import prironor.utility.NativeUtility;
import prironor.utility.NativeUtilityTest;
import standin.CyroliaServer;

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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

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
        print("NativeUtility.GetUsedMemorySize", NativeUtility.GetUsedMemorySize());

        // The account SDK, against its server's stand-in.
        CyroliaServer cyrolia = new CyroliaServer();
        System.setProperty("cyrolia.api.url", cyrolia.start());
        CyroliaSDKHelper.sdkInitialize(activity);
        CyroliaSDKHelper.addConnectionAdapter(0);
        CyroliaSDKHelper.startSession("bf", "tw", "player1", true, false);
        for (int i = 0; i < 500 && !CyroliaSDKHelper.isSessionStarted(); i++) {
            idle();
        }
        print("CyroliaSDKHelper.isSessionStarted", CyroliaSDKHelper.isSessionStarted());
        print("CyroliaSDKHelper.getUserCyroliaID", CyroliaSDKHelper.getUserCyroliaID());
        cyrolia.stop();
    }

    /** Lets the main looper run what background threads posted to it. */
    private static void idle() throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
