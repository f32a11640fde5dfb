package example;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.github.brasaza.unitycopypaste.CPBindings;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import prironor.utility.NativeUtility;
import prironor.utility.NativeUtilityTest;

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
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
