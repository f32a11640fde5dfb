/*
 * Schedules and cancels local notifications as AlarmManager broadcasts to
 * LocalNotificationReceiver. Each alarm is keyed by eventId, which serves as the PendingIntent
 * request code. Scheduling runs on the activity's UI thread and carries the notification text and
 * flags as intent extras, which the receiver reads back when the alarm fires.
 */
package hk.com.cyrolia.ftlocalpushmsg;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class LocalNotificationHelper {

    static public void setNormalClientPushEvent(Context ctx, final long second, final String contentText, final int eventId, final boolean alwaysIsShown) {
		// The cast sits outside the posted runnable and its try block, so a non-Activity context
		// throws here to the caller.
		Activity activity = (Activity) ctx;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			try {
				
					// Zero is accepted and sets the alarm for the current time.
					if (second < 0) {
						Log.e("FTLocalNotification", "Wrong input parameters! Second parmeter must be positive integer.");
						return;
					}
				
					Log.e("FTLocalNotification", "param. second: "+second+", contentText: "+contentText+", eventId: "+eventId+", alwaysIsShown: "+alwaysIsShown);
				
					// Add for push receiver
					Intent alarmIntent = new Intent(activity, LocalNotificationReceiver.class);
					alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
					alarmIntent.putExtra("contentText", contentText);
					alarmIntent.putExtra("eventId", eventId);
					alarmIntent.putExtra("style", 0);

					// Reusing an eventId cancels the earlier PendingIntent, so the new alarm
					// replaces the earlier one for that id.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// RTC_WAKEUP is wall-clock time; setExact keeps exact timing from API 19
						// on, where set() may be batched.
						alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + second * 1000, pendingIntent);
					} else {
						alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + second * 1000, pendingIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	static public void cancelClientPushEvent(Context ctx, int eventId)
	{
		Intent alarmIntent = new Intent(ctx, LocalNotificationReceiver.class);
		// Extras are ignored when intents are matched, so the same receiver class and eventId are
		// enough to identify the scheduled alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
}
