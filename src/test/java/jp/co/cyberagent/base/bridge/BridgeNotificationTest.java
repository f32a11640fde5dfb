/*
 * Schedules local notifications through Bridge and follows each one through AlarmManager to the
 * posted Notification. setUp creates Base with only the Notifier plugin, pumping the main looper
 * until create answers, and starts an Activity for the game. fireAlarm advances the clock to the
 * next alarm and idles the looper so the receiver starts NotificationIntentService, then runs that
 * service by hand. The result string a callback receives is the notification id, which
 * assertPosted parses to look up what was posted.
 */
package jp.co.cyberagent.base.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.notification.NotificationIntentService;
import jp.co.cyberagent.base.notification.Notifier;

@RunWith(RobolectricTestRunner.class)
public class BridgeNotificationTest {

    private Application app;
    private ActivityController<Activity> controller;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        // With auto-schedule, the shadow alarm manager delivers an alarm once the clock passes its
        // trigger time; fireAlarm depends on this.
        ShadowAlarmManager.setAutoSchedule(true);
        app = RuntimeEnvironment.getApplication();
        // WAKE_LOCK, asked for in the manifest, is granted at install; Robolectric grants nothing itself.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        // The context is handed to Bridge before Base is created, ahead of any notification call.
        Bridge.setContext(app);
        // Only the Notifier plugin is needed by Bridge's notification calls.
        final AtomicReference<Boolean> done = new AtomicReference<>();
        Base.with(app).plugin(Notifier.create()).create(new jp.co.cyberagent.base.Callback<Void, AsyncException>() {
            @Override
            public void onResult(Void data, AsyncException e) {
                done.set(e == null);
            }
        });
        // Polls for up to 10 s, idling the main looper every 5 ms so work posted to it can run. A
        // null after the timeout means create never answered, and false means it answered with an
        // error; both fail the next assertion.
        long end = System.currentTimeMillis() + 10000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(Boolean.TRUE, done.get());
        // The game's activity is in the foreground, as when the engine schedules a notification.
        controller = Robolectric.buildActivity(Activity.class).setup();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy before Base is destroyed, so the
        // next test starts with no running Base.
        controller.pause().stop().destroy();
        Base.destroy();
    }

    // Moves the clock to the alarm's wall-clock trigger time; the receiver then starts the service,
    // which is run here as the platform would.
    private void fireAlarm() {
        // Only the next alarm is read, so each test fires one alarm at a time.
        long triggerAtMs = shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs();
        // The clock advances by the gap between the trigger time and the current elapsedRealtime;
        // an alarm 60000 ms ahead gives a 60 s advance.
        ShadowSystemClock.advanceBy(Duration.ofMillis(triggerAtMs - SystemClock.elapsedRealtime()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        // The started service intent is handled once through create, handleIntent and destroy.
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent().destroy();
    }

    private void assertPosted(String result, String title, String text) {
        assertNotNull(result);
        // The result must be the notification id as a decimal string; parseInt throws if it is
        // not.
        Notification notification = shadowOf(notificationManager).getNotification(Integer.parseInt(result));
        assertNotNull(notification);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Turns Bridge's (id, result, error) callback into a string triple: index 0 is the id, 1 the
     * result, 2 the error.
     */
    private static Callback recordTo(final AtomicReference<String[]> answer) {
        return new Callback() {
            @Override
            public void onResult(int id, String result, String error) {
                answer.set(new String[] {String.valueOf(id), result, error});
            }
        };
    }

    @Test
    public void registeredNotificationIsPostedUnderTheIdTheCallbackGot() {
        AtomicReference<String[]> answer = new AtomicReference<>();
        // The trigger is 60 s ahead; the callback answers right away with the id and no error, and
        // nothing is posted until the alarm fires.
        Bridge.registerLocalNotification(5, controller.get(), System.currentTimeMillis() + 60000,
                "Stamina", "Your stamina is full", android.R.drawable.ic_dialog_info, controller.get(), recordTo(answer));
        assertEquals("5", answer.get()[0]);
        assertNull(answer.get()[2]);
        assertEquals(0, shadowOf(notificationManager).size());

        fireAlarm();
        assertPosted(answer.get()[1], "Stamina", "Your stamina is full");
    }

    @Test
    public void headUpSilentNotificationIsPostedUnderTheIdTheCallbackGot() {
        // Head-up and silent with the game in the foreground: the service posts a plainer copy instead.
        AtomicReference<String[]> answer = new AtomicReference<>();
        // The overload with four extra flags is used here; the id still arrives through the
        // callback result.
        Bridge.registerLocalNotification(6, controller.get(), System.currentTimeMillis() + 60000,
                "Event", "The event has begun", android.R.drawable.ic_dialog_info, controller.get(),
                true, true, true, true, recordTo(answer));
        assertEquals("6", answer.get()[0]);
        assertNull(answer.get()[2]);

        fireAlarm();
        assertPosted(answer.get()[1], "Event", "The event has begun");
    }

    @Test
    public void aShownNotificationStillOpensTheGameAfterAnotherIsScheduled() {
        AtomicReference<String[]> answer = new AtomicReference<>();
        Bridge.registerLocalNotification(9, controller.get(), System.currentTimeMillis() + 60000,
                "First", "first", android.R.drawable.ic_dialog_info, controller.get(), recordTo(answer));
        fireAlarm();
        // The first notification is kept after it is posted and before a second one is scheduled.
        Notification shown = shadowOf(notificationManager).getNotification(Integer.parseInt(answer.get()[1]));
        Bridge.registerLocalNotification(10, controller.get(), System.currentTimeMillis() + 60000,
                "Second", "second", android.R.drawable.ic_dialog_info, controller.get(), recordTo(answer));

        // Scheduling the second notification must not cancel the content PendingIntent of the
        // first one already shown.
        assertFalse(shadowOf(shown.contentIntent).isCanceled());
    }

    @Test
    public void cancelAllRemovesShownAndPendingNotifications() {
        AtomicReference<String[]> answer = new AtomicReference<>();
        Bridge.registerLocalNotification(7, controller.get(), System.currentTimeMillis() + 60000,
                "Shown", "shown", android.R.drawable.ic_dialog_info, controller.get(), recordTo(answer));
        fireAlarm();
        Bridge.registerLocalNotification(8, controller.get(), System.currentTimeMillis() + 60000,
                "Pending", "pending", android.R.drawable.ic_dialog_info, controller.get(), recordTo(answer));
        // One notification has been posted and the second is still waiting as an alarm.
        assertEquals(1, shadowOf(notificationManager).size());

        // cancelAllLocalNotification is expected to remove both the posted notification and the
        // pending alarm.
        Bridge.cancelAllLocalNotification();
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }
}
