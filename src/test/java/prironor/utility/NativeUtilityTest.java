/*
 * Runs NativeUtility's device readouts under Robolectric. DeviceMemory replaces the activity
 * manager's per-process memory report with fixed values. The test sets
 * UnityPlayer.currentActivity, posts a sticky battery broadcast, and then checks the battery
 * state, level, temperature and used memory that NativeUtility reports.
 */
package prironor.utility;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeUtilityTest.DeviceMemory.class)
public class NativeUtilityTest {

    /** Plays the device's activity manager, which reports this process's memory. */
    @Implements(ActivityManager.class)
    public static class DeviceMemory extends ShadowActivityManager {
        /**
         * Ignores the pids asked for and answers one entry; its two Pss figures are what the
         * memory check below adds up.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 1200;
            info.nativePss = 3400;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    public void readsTheStickyBatteryBroadcastAndUsedMemory() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Sent as sticky so the broadcast stays available to be read after sending, with no
        // receiver registered beforehand.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_LEVEL, 87)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));

        // The expected values are 2 for state, given BATTERY_STATUS_FULL, then the level and
        // temperature exactly as put in the broadcast.
        assertEquals(2, NativeUtility.GetBatteryState());
        assertEquals(87, NativeUtility.GetBatteryLevel());
        assertEquals(315, NativeUtility.GetBatteryTemperature());
        // Used memory is expected to be the sum of the shadow's dalvik and native Pss: 1200 + 3400
        // = 4600.
        assertEquals(1200 + 3400, NativeUtility.GetUsedMemorySize());
    }
}
