/*
 * Reports device battery status, charge level, temperature and this process's memory use to Unity
 * callers. Each battery method reads the sticky ACTION_BATTERY_CHANGED broadcast. Registering a
 * null receiver returns the last broadcast intent without subscribing to anything, so the call
 * needs no unregistering. All methods depend on UnityPlayer.currentActivity being set.
 */
package prironor.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

public class NativeUtility {

	/**
	 * The result maps charging to 1, discharging or not charging to 0, full to 2, and unknown or
	 * any unlisted status to -1.
	 */
	public static int GetBatteryState(){
		int nowState = -1;
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();		
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		switch(status) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				nowState = 1;
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				nowState = 0;
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				nowState = 2;
				break;
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
				nowState = -1;
				break;
			default:
				break;
		}
		return nowState;
	}

	public static int GetBatteryLevel(){
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();		
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		// The raw level is measured against EXTRA_SCALE, so it is a percentage only when the scale
		// is 100. It is -1 when the extra is missing.
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}

	public static int GetBatteryTemperature(){
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();		
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		// The value is in tenths of a degree Celsius, so 315 means 31.5 °C; a missing extra gives
		// 0.
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
	}

	public static long GetUsedMemorySize() {
		Activity activity = UnityPlayer.currentActivity;
		ActivityManager actManager = (ActivityManager)activity.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

		int pid = android.os.Process.myPid();
		int[] pids =  {pid};
		// Exactly one pid is passed, so the array holds one entry for this process.
		android.os.Debug.MemoryInfo[] memoryInfos = actManager.getProcessMemoryInfo(pids);

		long sumMemories = 0;
		for (android.os.Debug.MemoryInfo memoryInfo: memoryInfos){
			// Total PSS is given in kilobytes, so the returned sum is in kilobytes too.
			sumMemories += memoryInfo.getTotalPss();
		}

		return sumMemories;
	}
}
