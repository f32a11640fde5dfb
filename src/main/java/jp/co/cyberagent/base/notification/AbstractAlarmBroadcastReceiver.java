/*
 * Schedules broadcasts back to a receiver through AlarmManager in wall-clock RTC time, which does
 * not wake a sleeping device. Each scheduling method wraps the intent in a broadcast PendingIntent
 * and hands it to the alarm service. cancelAlarm builds a bare intent for the subclass's own
 * class, which matches the scheduled one.
 */
package jp.co.cyberagent.base.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

abstract class AbstractAlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static AlarmManager getAlarm(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void setAlarm(Context context, long triggerAtMillis, Intent intent) {
        getAlarm(context).set(AlarmManager.RTC, triggerAtMillis, getOperation(context, intent));
    }

    public void setRepeating(Context context, Intent intent, long triggerAtMillis, long intervalMillis) {
        getAlarm(context).setRepeating(AlarmManager.RTC, triggerAtMillis, intervalMillis, getOperation(context, intent));
    }

    public void cancelAlarm(Context context) {
        getAlarm(context).cancel(getOperation(context));
    }

    public PendingIntent getOperation(Context context) {
        return getOperation(context, new Intent(context, getClass()));
    }

    /**
     * Request code 0 with an intent that has no action or data means every alarm for one receiver
     * class shares a PendingIntent, because extras do not count when intents are matched;
     * FLAG_UPDATE_CURRENT swaps in the newest extras.
     */
    private PendingIntent getOperation(Context context, Intent intent) {
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
