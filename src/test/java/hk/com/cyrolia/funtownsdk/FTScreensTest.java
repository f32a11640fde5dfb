/*
 * Robolectric tests that drive the SDK's user-info, log-in, register, sale-channel and
 * customer-enquiry screens through the CyroliaSDKHelper calls a game makes, against a local server
 * whose URL reaches the SDK through the cyrolia.api.url system property. Each test starts from a
 * reset SDK, starts a session the way the engine does, calls an open method, builds the started
 * screen from the Intent the game activity received, and inspects its view tree. The helpers below
 * find views by walking that tree recursively. They poll with waitFor, which idles the main looper
 * between checks so that tasks posted to the main thread run while the test waits.
 */
package hk.com.cyrolia.funtownsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;

import hk.com.cyrolia.CyroliaSDKHelper;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CyroliaServer;

@RunWith(RobolectricTestRunner.class)
public class FTScreensTest {
    /**
     * startSession asserts that the session gets this UID, and the screen tests expect it in their
     * URLs and views.
     */
    static final String UID = "10000001"; // the stand-in's first UID

    private CyroliaServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = new CyroliaServer();
        // start() returns the server's base URL. tearDown clears the property again so a later
        // test never sees a stopped server's address.
        System.setProperty("cyrolia.api.url", server.start());
        // A plain Activity plays the game: the SDK starts its screens from it, so tests read them
        // back from getNextStartedActivity on its shadow.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK keeps its instance and tokens in static fields, so every test begins from a
        // fresh instance.
        resetSdk();
    }

    @After
    public void tearDown() {
        System.clearProperty("cyrolia.api.url");
        server.stop();
    }

    @Test
    public void userInfoShowsTheUidAndConnectsTheUnconnectedRows() throws Exception {
        startSession(game);
        FTUserInfoActivity userInfo = openUserInfo(game);

        assertNotNull(findText(userInfo.getWindow().getDecorView(), UID));
        // Right after the session starts, neither platform is bound, so both rows show the
        // unconnected icon.
        assertFalse(isConnected(row(userInfo, "戲谷")));
        assertFalse(isConnected(row(userInfo, "Facebook")));

        row(userInfo, "Facebook").performClick();
        // The Facebook row's icon changes only after the bind finishes, hence the wait instead of
        // a direct check.
        waitFor(() -> isConnected(row(userInfo, "Facebook")));

        // The cyrolia row does not bind in place: it makes the game activity start the log-in
        // screen.
        row(userInfo, "戲谷").performClick();
        assertEquals(FTUserLoginActivity.class.getName(),
                Shadows.shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userInfoHidesTheSpinnerWhenTheServerCannotBeReached() throws Exception {
        startSession(game);
        // Stopping the server after the session is up makes the screen's own request fail, so its
        // spinner must be hidden and the error alert shown.
        server.stop();
        CyroliaSDKHelper.openCyroliaUserInfo();
        FTUserInfoActivity userInfo = Robolectric.buildActivity(FTUserInfoActivity.class,
                Shadows.shadowOf(game).getNextStartedActivity()).setup().get();

        ProgressBar spinner = findView(userInfo.getWindow().getDecorView(), ProgressBar.class);
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals("無法連接", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loginBindsTheAccountClosesAndTheRowTurnsConnected() throws Exception {
        // Registers the account on the server so that the second attempt, with secret1, can
        // succeed.
        server.addAccount("player", "secret1");
        startSession(game);
        FTUserInfoActivity userInfo = openUserInfo(game);
        FTUserLoginActivity login = openLogin(game, userInfo);

        EditText[] fields = fields(login);
        // The second field must mask its input: text class combined with the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, fields[1].getInputType());
        fields[0].setText("player");
        fields[1].setText("wrong1");
        loginButton(login).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A wrong password must give an alert whose message ends in (-3) and must leave the log-in
        // screen open for another try.
        assertEquals("請聯絡客戶服務中心回報錯誤。 (-3)", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());

        fields[1].setText("secret1");
        loginButton(login).performClick();
        // On success the log-in screen finishes itself, and the user-info screen, still alive,
        // turns its cyrolia row connected.
        waitFor(login::isFinishing);
        waitFor(() -> isConnected(row(userInfo, "戲谷")));
    }

    @Test
    public void loginRegisterButtonOpensTheRegisterScreen() throws Exception {
        startSession(game);
        FTUserLoginActivity login = openLogin(game, openUserInfo(game));

        // The register button is found by the resource id of its left icon.
        findButtonWithIcon(login.getWindow().getDecorView(), R.drawable.ft_register).performClick();

        // Register is started for a result from the log-in screen, not from the game activity.
        assertEquals(FTRegisterActivity.class.getName(),
                Shadows.shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void saleChannelLoadsThePaymentGatewayUrl() throws Exception {
        startSession(game);
        CyroliaSDKHelper.openCyroliaSaleChannel();
        FTSaleChannelActivity sale = Robolectric.buildActivity(FTSaleChannelActivity.class,
                Shadows.shadowOf(game).getNextStartedActivity()).setup().get();

        String url = Shadows.shadowOf(findView(sale.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        Uri uri = Uri.parse(url);
        // The first argument puts the whole URL into the failure message.
        assertTrue(url, url.startsWith("https://opgtest.sdkvendor.example/entry.php?"));
        assertEquals(UID, uri.getQueryParameter("uid"));
        assertEquals("tw", uri.getQueryParameter("server"));
        assertEquals("bf", uri.getQueryParameter("gametype"));
        assertEquals("true", uri.getQueryParameter("sandbox"));
        // cs is the MD5 of openpaygate, uid, server, ts and the URL-encoded timezone joined in
        // that order; for uid 10000001 and server tw the input is "openpaygate10000001tw" + ts +
        // encoded timezone. It is recomputed from the URL's own ts and timezone, so the clock does
        // not matter.
        assertEquals(ApiCrypt.getMD5("openpaygate" + UID + "tw" + uri.getQueryParameter("ts")
                + URLEncoder.encode(uri.getQueryParameter("timezone"), "UTF-8")), uri.getQueryParameter("cs"));
    }

    @Test
    public void customerEnquiryLoadsTheEnquiryUrl() throws Exception {
        // The game's package version, which the build's manifest doesn't declare.
        Shadows.shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = "1.2.3";
        startSession(game);
        CyroliaSDKHelper.openCyroliaCustomerEnquiry();
        FTCSEnquiryActivity enquiry = Robolectric.buildActivity(FTCSEnquiryActivity.class,
                Shadows.shadowOf(game).getNextStartedActivity()).setup().get();

        String url = Shadows.shadowOf(findView(enquiry.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        Uri uri = Uri.parse(url);
        assertTrue(url, url.startsWith("https://enquirytools.sdkvendor.example/mobile_login.php?"));
        assertEquals(UID, uri.getQueryParameter("fdUID"));
        assertEquals("bf", uri.getQueryParameter("gametype"));
        assertEquals("1.2.3", uri.getQueryParameter("gameversion"));
        // cs is recomputed with ApiCheckSum from the same uid, server tw, platform Android,
        // version 1.2.3 and the ts read back from the URL.
        assertEquals(ApiCheckSum.getCSEnquiryCheckSum(UID, "tw", "Android", "1.2.3",
                Long.parseLong(uri.getQueryParameter("ts"))), uri.getQueryParameter("cs"));
    }

    @Test
    public void withoutASessionEachOpenCallRetriesTheSessionAndShowsTheAlert() throws Exception {
        Runnable[] opens = {CyroliaSDKHelper::openCyroliaUserInfo, CyroliaSDKHelper::openCyroliaSaleChannel,
                CyroliaSDKHelper::openCyroliaCustomerEnquiry};
        for (Runnable open : opens) {
            // Each open call gets a fresh SDK and a stopped server, so the first session start
            // fails.
            resetSdk();
            server.stop(); // the first start fails
            CyroliaSDKHelper.sdkInitialize(game);
            CyroliaSDKHelper.addConnectionAdapter(0);
            CyroliaSDKHelper.startSession("bf", "tw", "player1", true, false);
            // idle rather than waitFor: there is no condition that becomes true, so the test lets
            // the failed start run out, then checks that no session exists.
            idle();
            assertFalse(CyroliaSDKHelper.isSessionStarted());
            server = new CyroliaServer();
            // A new server is started and the property is updated so that a later session attempt
            // can succeed.
            System.setProperty("cyrolia.api.url", server.start());

            // The open call must start no screen. It must show the alert, and the session must
            // come up afterwards, which shows the call started the session again.
            open.run();
            idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(alert);
            assertEquals("無法連接", Shadows.shadowOf(alert).getTitle().toString());
            assertTrue(alert.isShowing());
            assertNull(Shadows.shadowOf(game).getNextStartedActivity());
            waitFor(CyroliaSDKHelper::isSessionStarted);
            // Dismissed so that in the next round a stale alert fails the isShowing check instead
            // of passing it.
            alert.dismiss();
        }
    }

    // --- the engine's start and the screens' views ---

    static void resetSdk() throws Exception {
        // CyroliaSDK keeps its singleton in the private static _instance, and reflection swaps in
        // a new instance so no session or adapters carry over.
        Field instance = CyroliaSDK.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, new CyroliaSDK());
        // Drops the static reference to a user-info screen from an earlier test.
        FTUserInfoActivity.userInfoActivity = null;
        // Clears the saved cyrolia credentials and the Facebook token so that no earlier log-in
        // carries into the next test.
        FTLoginAccessToken.currentAccessToken().userID = null;
        FTLoginAccessToken.currentAccessToken().password = null;
        AccessToken.setCurrentAccessToken(null);
    }

    /** As the engine does: sdkInitialize, both adapters, startSession. */
    static void startSession(Activity game) throws Exception {
        CyroliaSDKHelper.sdkInitialize(game);
        CyroliaSDKHelper.addConnectionAdapter(0);
        CyroliaSDKHelper.addConnectionAdapter(1);
        CyroliaSDKHelper.startSession("bf", "tw", "player1", true, false);
        // The session comes up asynchronously, so the helper polls for it before checking the UID
        // the server handed out.
        waitFor(CyroliaSDKHelper::isSessionStarted);
        assertEquals(UID, CyroliaSDKHelper.getUserCyroliaID());
    }

    /** openCyroliaUserInfo, then the started screen, once its rows are shown. */
    static FTUserInfoActivity openUserInfo(Activity game) throws Exception {
        CyroliaSDKHelper.openCyroliaUserInfo();
        FTUserInfoActivity userInfo = Robolectric.buildActivity(FTUserInfoActivity.class,
                Shadows.shadowOf(game).getNextStartedActivity()).setup().get();
        // The rows appear only after the screen's data arrives; two children means both platform
        // rows are shown.
        waitFor(() -> userInfo.listView.getChildCount() == 2);
        return userInfo;
    }

    /** Taps the unconnected cyrolia row of the user-info screen and opens the log-in screen it starts. */
    static FTUserLoginActivity openLogin(Activity game, FTUserInfoActivity userInfo) throws Exception {
        row(userInfo, "戲谷").performClick();
        // Reads the Intent from the game activity, since that is where the cyrolia row starts the
        // log-in screen.
        Intent started = Shadows.shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(FTUserLoginActivity.class, started).setup().get();
    }

    /** The connect button of the user-info row that names the platform. */
    static Button row(FTUserInfoActivity userInfo, String platformName) {
        // Matches the label whose full text equals the platform name; a missing label fails with
        // that name as the message.
        TextView name = findText(userInfo.listView, platformName);
        assertNotNull(platformName, name);
        // Takes the view with id 2 from the label's parent row and casts it to Button.
        return (Button) ((View) name.getParent()).findViewById(2);
    }

    static boolean isConnected(Button connectButton) {
        return iconOf(connectButton) == R.drawable.ft_connected;
    }

    static int iconOf(Button button) {
        // getCompoundDrawables returns left, top, right, bottom, so index 0 is the left icon; its
        // shadow records the resource id it was inflated from.
        return Shadows.shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    static Button loginButton(Activity login) {
        return findButtonWithIcon(login.getWindow().getDecorView(), R.drawable.ft_login);
    }

    static Button findButtonWithIcon(View root, int drawable) {
        for (Button button : findAll(root, Button.class)) {
            // Buttons without a left drawable are skipped, because iconOf needs one.
            if (button.getCompoundDrawables()[0] != null && iconOf(button) == drawable) {
                return button;
            }
        }
        // Fails the test instead of returning null, so a missing button is reported at the lookup.
        throw new AssertionError("no button with icon " + drawable);
    }

    /** The screen's input fields in their order on screen. */
    static EditText[] fields(Activity screen) {
        // findAll walks depth-first, parents before children and children in index order, which is
        // where the order of the fields comes from.
        return findAll(screen.getWindow().getDecorView(), EditText.class).toArray(new EditText[0]);
    }

    static TextView findText(View root, String text) {
        for (TextView view : findAll(root, TextView.class)) {
            // Exact match on the whole text; returns null when nothing matches, and callers assert
            // on that.
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    static <T extends View> T findView(View root, Class<T> type) {
        // First match in the depth-first walk; throws IndexOutOfBoundsException when the tree has
        // none.
        return findAll(root, type).get(0);
    }

    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself counts, so a root of the requested type comes first in the list.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static void idle() throws InterruptedException {
        // A fixed 50 rounds: 1 s of looper time (50 × 20 ms) and at least 0.5 s of real sleep. It
        // is for checks with no condition to wait on, such as a session that must not start.
        for (int i = 0; i < 50; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds. Each advances the paused main looper 20 ms, running due tasks, then
        // sleeps 10 ms so other threads can progress, which is about 10 s of sleep in all.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // The condition is evaluated once more, so a timeout fails here instead of passing
        // silently.
        assertTrue(condition.call());
    }
}
