/*
 * Delivers scheduled notifications. notifyAt packs a prebuilt Notification, a title, a text and an
 * override flag into an intent aimed at this receiver and sets a one-shot alarm for it. When the
 * alarm fires, onReceive reads the same extras back, repacks them into a NotificationIntentService
 * intent and starts that service under a wake lock, so the device stays awake until the service
 * reports that it is done.
 */
package jp.co.cyberagent.base.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationAlarmBroadcastReceiver extends AbstractAlarmBroadcastReceiver {

    private static final String TAG = NotificationAlarmBroadcastReceiver.class.getSimpleName();

    /**
     * Extra keys of the alarm intent; createIntent writes them and onReceive reads them back
     * before copying the values into the service intent.
     */
    private static final String EXTRA_NOTIFICATION = "extra_notification";
    private static final String EXTRA_CONTENT_TITLE = "extra_content_title";
    private static final String EXTRA_CONTENT_TEXT = "extra_content_text";
    private static final String EXTRA_OVERRIDE_NOTIFICATION = "extra_override_notification";


    /**
     * Returns a fresh instance on every call; it holds no state, and alarms target the class
     * rather than this object.
     */
    public static NotificationAlarmBroadcastReceiver to() {
        return new NotificationAlarmBroadcastReceiver();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive context=" + context.toString() + ", intent=" + intent.toString());
        final Bundle extras = intent.getExtras();
        Notification notification = extras.getParcelable(EXTRA_NOTIFICATION);
        String title = extras.getString(EXTRA_CONTENT_TITLE);
        String text = extras.getString(EXTRA_CONTENT_TEXT);
        boolean overrideNotification = extras.getBoolean(EXTRA_OVERRIDE_NOTIFICATION);
        Intent service = NotificationIntentService.createIntent(context, notification, title, text, overrideNotification);
        // The wake lock stays held until NotificationIntentService calls completeWakefulIntent in
        // its finally block.
        startWakefulService(context, service);
    }

    /**
     * Notificationを登録する。
     *
     * @param context
     * @param notification
     * @param triggerAtMillis 通知日時(ms)
     */
    public void notifyAt(Context context, Notification notification, long triggerAtMillis, String title, String text, boolean overrideNotification) {
        Intent intent = createIntent(context, notification, title, text, overrideNotification);
        setAlarm(context, triggerAtMillis, intent);
    }

    private Intent createIntent(Context context, Notification notification, String title, String text, boolean overrideNotification) {
        // Aimed at this class with no action or data, so it matches the PendingIntent that
        // cancelAlarm builds; the extras play no part in that match.
        final Intent intent = new Intent(context, getClass());
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        intent.putExtra(EXTRA_CONTENT_TITLE, title);
        intent.putExtra(EXTRA_CONTENT_TEXT, text);
        intent.putExtra(EXTRA_OVERRIDE_NOTIFICATION, overrideNotification);
        return intent;
    }
}
