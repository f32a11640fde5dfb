/*
 * Schedules local notifications for a later time. The public sendNotification builds a
 * notification from the given text, icon, target activity and sound, light and heads-up options.
 * It stamps the notification with an ID, hands it to NotificationAlarmBroadcastReceiver to post
 * when the alarm fires, and reports that ID or a permission error to the callback. The cancel
 * methods for shown notifications need onStart to have run first.
 */
package jp.co.cyberagent.base.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.util.Date;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.Plugin;
import jp.co.cyberagent.base.api.ApiErrorCode;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.util.BLog;

public class Notifier extends Plugin {

    private static final String TAG = Notifier.class.getSimpleName();

    /**
     * Key under which the notification ID travels inside Notification.extras;
     * NotificationIntentService reads it back to choose the ID to post under.
     */
    static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";

    /**
     * LED の点灯・消灯時間(ms)
     */
    private static final int NOTIFY_LED_DURATION = 1000;

    private static final int NOTIFY_LED_COLOR = Color.BLUE;

    /**
     * With the offset and stop values this makes the heads-up vibration pattern {0, 1000, 0}:
     * start at once, vibrate for one second, then no further pause.
     */
    private static final long NOTIFY_VIBRATION_DURATION = 1000; // 振動時間(ms)

    private static final long NOTIFY_VIBRATION_OFFSET = 0; // 振動開始までの時間(ms)

    private static final long NOTIFY_VIBRATION_STOP_DURATION = 0; // 最終停止時間(ms)


    /**
     * Null until onStart runs; cancelAllShownNotification and cancelShownNotification use it
     * directly.
     */
    private NotificationManagerCompat mNotificationManager;

    private Notifier() {
    }

    @NonNull
    public static Notifier to() {
        return Plugin.getPlugin(Notifier.class);
    }

    @NonNull
    public static Notifier create() {
        return new Notifier();
    }

    /**
     * Adds text and tap behaviour on top of the newBuilder defaults. An empty ticker or message
     * leaves the package-name placeholders, and the ticker text also serves as the title.
     */
    private static void appendElements(NotificationCompat.Builder builder, Context context,
                                       Activity activity, String tickerText, String message, boolean isHeadup) {
        if (!TextUtils.isEmpty(tickerText)) {
            builder.setTicker(tickerText);
            builder.setContentTitle(tickerText);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setContentText(message);
        }
        // Without an activity, no content intent is set and the heads-up options are skipped,
        // since they reuse the same PendingIntent.
        if (activity != null) {
            Intent intent = new Intent(context, activity.getClass());
            // NEW_TASK allows a launch from outside an activity, and SINGLE_TOP and
            // REORDER_TO_FRONT bring an existing instance forward.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                            Intent.FLAG_ACTIVITY_SINGLE_TOP|
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification that opens the same
            // activity class shares one PendingIntent.
            PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            if (isHeadup) {
                // Vibration plus a full-screen intent with its high-priority flag set make the
                // notification eligible to show as a heads-up banner.
                builder.setVibrate(new long[] {NOTIFY_VIBRATION_OFFSET, NOTIFY_VIBRATION_DURATION, NOTIFY_VIBRATION_STOP_DURATION});
                builder.setFullScreenIntent(pendingIntent, true);
            }
        }
    }

    @Override
    @NonNull
    protected Async<Void, AsyncException> onStart(Context context, Base base) {
        mNotificationManager = NotificationManagerCompat.from(context);
        return super.onStart(context, base);
    }

    public void sendNotification(@NonNull Context context, Date date,
                                 String tickerText, String message, @DrawableRes int notificationIcon,
                                 Activity activity, Callback<Integer, ApiException> callback) {
        sendNotification(context, date,  tickerText, message, notificationIcon, activity, false, false, false, false, callback);
    }

    /**
     * @param context
     * @param date アラーム日時
     * @param tickerText
     * @param message
     * @param notificationIcon
     * @param activity タップした時に起動するアクティビティ
     * @param headup デフォルトがfalseなのでheadupバージョンで使う場合は{@link #sendNotification(Context, Date, String, String, int, Activity, Callback)}ではなくこっちを呼ぶ
     * @param silent headupの場合、アプリ使用中は通知をポップアップさせない
     * @param playSound サウンドで通知するか
     * @param showLight LEDを発光させるか
     * @param callback
     */
    public void sendNotification(@NonNull Context context, Date date,
                                 String tickerText, String message, @DrawableRes int notificationIcon,
                                 Activity activity, boolean headup, boolean silent, boolean playSound,
                                 boolean showLight, Callback<Integer, ApiException> callback) {
        BLog.d(TAG, "sendNotification date=" + date + ", context=" + context.toString() + ", activity=" + activity);
        // Without WAKE_LOCK, the error goes to the callback and no alarm is set.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            ApiException error = new ApiException(ApiErrorCode.Status.FORBIDDEN, "permission.not.granted", "localhost");
            callback(callback, Either.<Integer, ApiException>left(error));
            return;
        }

        Context appContext = context.getApplicationContext();
        NotificationCompat.Builder builder = newBuilder(appContext, notificationIcon, date, playSound, showLight);
        appendElements(builder, appContext, activity, tickerText, message, headup);
        // The non-short-circuit & gives the same result as && here; for example, headup=true with
        // silent=false gives false.
        boolean overrideNotification = headup & silent;
        sendNotification(appContext, builder.build(), date, tickerText, message, overrideNotification, callback);
    }

    public void cancelAllShownNotification() {
        mNotificationManager.cancelAll();
    }

    public void cancelShownNotification(int notificationId) {
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Scheduled notifications all share one alarm PendingIntent, because the receiver intent has
     * no action or data and the request code is always 0. This therefore cancels the pending one,
     * and each new schedule replaces the previous alarm.
     */
    public void cancelSendingNotification(Context context) {
        NotificationAlarmBroadcastReceiver.to().cancelAlarm(context);
    }

    private void sendNotification(Context context, Notification notification, Date date, String title, String text, boolean overrideNotification,
                                  Callback<Integer, ApiException> callback) {

        long time = date.getTime();
        // The hash code becomes the notification ID and is stored in the notification's own
        // extras, so it survives being parcelled through the alarm and service intents.
        notification.extras.putInt(EXTRA_NOTIFICATION_ID, notification.hashCode());
        NotificationAlarmBroadcastReceiver.to().notifyAt(context, notification, time, title, text, overrideNotification);
        // The same ID goes to the callback, so a caller can later pass it to
        // cancelShownNotification.
        callback(callback, Either.<Integer, ApiException>right(notification.hashCode()));
    }

    @SuppressWarnings("deprecation")
    private NotificationCompat.Builder newBuilder(@NonNull Context context, @DrawableRes int notificationIcon, @NonNull Date date, boolean playSound, boolean showLight) {

        // The package name fills the ticker, title and text as placeholders; appendElements
        // replaces them when it is given non-empty strings.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setTicker(context.getPackageName()) // アニメーションで表示されるテキスト
                .setContentTitle(context.getPackageName()) // 1行目のテキスト
                .setContentText(context.getPackageName()) // 2行目のテキスト
                .setWhen(date.getTime()) // 通知時刻
                .setAutoCancel(true) // 選択で削除
                .setOngoing(false) // Ongoingにしない
                .setSmallIcon(notificationIcon); // ステータスバーのアイコン

        if (playSound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); // サウンドで通知
        }

        if (showLight) {
            builder
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setLights(NOTIFY_LED_COLOR, NOTIFY_LED_DURATION, NOTIFY_LED_DURATION);
        }

        return builder;
    }
}
