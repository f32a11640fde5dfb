/*
 * Posts a scheduled notification in the background once the alarm receiver passes it on.
 * onHandleIntent reads the packed Notification and posts it under the ID stored in its extras, and
 * releases the receiver's wake lock on every path. If the override flag is set and both
 * LifecycleHandler checks are true, it posts a cut-down notification built from the stored title
 * and text, or posts nothing if either is missing.
 */
package jp.co.cyberagent.base.notification;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import jp.co.cyberagent.base.LifecycleHandler;

public class NotificationIntentService extends IntentService {

    private static final String TAG = NotificationIntentService.class.getSimpleName();

    /**
     * These must be the same strings NotificationAlarmBroadcastReceiver uses, because createIntent
     * and showNotification depend on what onReceive copies across.
     */
    private static final String EXTRA_NOTIFICATION = "extra_notification";
    private static final String EXTRA_CONTENT_TITLE = "extra_content_title";
    private static final String EXTRA_CONTENT_TEXT = "extra_content_text";
    private static final String EXTRA_OVERRIDE_NOTIFICATION = "extra_override_notification";

    private NotificationManagerCompat mNotificationManager;

    public NotificationIntentService() {
        super(TAG);
    }

    static Intent createIntent(Context context, Notification notification, String title, String text, boolean overrideNotification) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        intent.putExtra(EXTRA_CONTENT_TITLE, title);
        intent.putExtra(EXTRA_CONTENT_TEXT, text);
        intent.putExtra(EXTRA_OVERRIDE_NOTIFICATION, overrideNotification);
        return intent;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "NotificationIntentService.onCreate");
        super.onCreate();
        mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "NotificationIntentService.onHandleIntent " + intent.toString());
        try {
            final Bundle extras = intent.getExtras();
            showNotification(extras);
        } finally {
            // Runs in finally so the wake lock taken by startWakefulService is released even if
            // showing the notification throws.
            NotificationAlarmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "NotificationIntentService.onDestroy");
        super.onDestroy();
    }

    private void showNotification(Bundle extras) {
        // A null bundle or a missing Notification ends the call quietly, and nothing is posted.
        if (extras != null) {
            Notification notification = extras.getParcelable(EXTRA_NOTIFICATION);
            if (notification != null) {
                // Notifier stores the notification's hash code under this key; if the key is
                // absent, getInt returns 0, so all such notifications would share ID 0.
                final int id = notification.extras.getInt(Notifier.EXTRA_NOTIFICATION_ID);
                Log.d(TAG, "showNotification fore = " + LifecycleHandler.isApplicationInForeground() + ", visible = " + LifecycleHandler.isApplicationVisible());
                final boolean overrideNotification = extras.getBoolean(EXTRA_OVERRIDE_NOTIFICATION);
                // The override path runs only when the flag was set at scheduling time and both
                // LifecycleHandler checks are true at delivery time; in every other case the
                // original notification is posted.
                if (overrideNotification && LifecycleHandler.isApplicationInForeground() && LifecycleHandler.isApplicationVisible()) {
                    String contentTitle = extras.getString(EXTRA_CONTENT_TITLE);
                    // Without a title or a text, the override path posts nothing, not even the
                    // original notification.
                    if (contentTitle == null) {
                        return;
                    }
                    String contentText = extras.getString(EXTRA_CONTENT_TEXT);
                    if (contentText == null) {
                        return;
                    }
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setTicker(notification.tickerText) // アニメーションで表示されるテキスト
                            .setContentTitle(contentTitle) // 1行目のテキスト
                            .setContentText(contentText) // 2行目のテキスト
                            .setWhen(notification.when) // 通知時刻
                            .setAutoCancel(true) // タップで削除
                            .setOngoing(false) // Ongoingにしない
                            .setSmallIcon(notification.icon); // ステータスバーのアイコン
                    // The rebuilt notification takes only its ticker, time and small icon from the
                    // original, so its content intent, sound, lights and full-screen intent are
                    // not carried over.
                    notification = builder.build();
                }
                mNotificationManager.notify(id, notification);
            }
        }
    }
}
