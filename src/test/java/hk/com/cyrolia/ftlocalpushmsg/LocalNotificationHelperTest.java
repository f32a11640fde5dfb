/*
 * Checks LocalNotificationHelper's scheduled notifications with Robolectric's alarm and
 * notification shadows. setUp turns on auto-scheduling, builds an activity and gives the package a
 * launcher activity. advanceClockTo moves the clock to a trigger time and runs the main looper, so
 * a due alarm is delivered. Tests then look up notifications by the id given to the helper.
 */
package hk.com.cyrolia.ftlocalpushmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationHelperTest {

    private Activity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        // A static setting, so it must be on before the helper schedules anything, or alarms would
        // not fire as the clock moves.
        ShadowAlarmManager.setAutoSchedule(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The engine's manifest gives the app a launch activity; the tap on the notification opens it.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Robolectric's alarm clock counts every trigger time on SystemClock, so the clock is moved to the
    // wall-clock time the code set the alarm for.
    private void advanceClockTo(long triggerAtMs) {
        // The step is the gap from elapsedRealtime to the target. For example, with
        // elapsedRealtime at 100 and a target of 60100, the clock moves 60000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(triggerAtMs - SystemClock.elapsedRealtime()));
        // Idling delivers the due alarm and lets its receiver post the notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledEventIsPostedWhenItsAlarmFires() {
        LocalNotificationHelper.setNormalClientPushEvent(activity, 60, "Stamina is full", 7, true);
        // Only one alarm is set, so the next scheduled alarm is event 7's.
        long triggerAtMs = shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs();
        // The 60-second delay gives a trigger about 60000 ms after now, with 1000 ms of slack for
        // the time between the call and this read.
        assertEquals(60000, triggerAtMs - System.currentTimeMillis(), 1000);
        // One second before the trigger, nothing has been posted yet.
        advanceClockTo(triggerAtMs - 1000);
        assertNull(shadowOf(notificationManager).getNotification(7));

        advanceClockTo(triggerAtMs);
        Notification notification = shadowOf(notificationManager).getNotification(7);
        assertNotNull(notification);
        // The title is not a helper argument; the test expects bf. The text is the message
        // argument.
        assertEquals("bf", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(hk.com.cyrolia.bf.resources.R.drawable.notification_small_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(Activity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancelledOrNegativeDelayedEventPostsNothing() {
        // Event 8 is cancelled before it can fire, and event 9 has a negative delay. Moving 120000
        // ms ahead covers event 8's 60 seconds, yet nothing is posted.
        LocalNotificationHelper.setNormalClientPushEvent(activity, 60, "cancelled", 8, true);
        LocalNotificationHelper.cancelClientPushEvent(activity, 8);
        LocalNotificationHelper.setNormalClientPushEvent(activity, -1, "refused", 9, true);
        advanceClockTo(System.currentTimeMillis() + 120000);
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
