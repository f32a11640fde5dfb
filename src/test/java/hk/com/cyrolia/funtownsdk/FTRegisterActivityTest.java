/*
 * Tests the registration screen, reached the way a player reaches it, using helpers from
 * FTScreensTest. setUp starts a local server, resets the SDK, starts a session and opens the
 * user-info and log-in screens. It then taps the register button and builds FTRegisterActivity
 * from the intent that tap started. Tests fill the four fields through fill, which also taps
 * register. They then check the alert text, the result handed back, or whether the screen closed.
 */
package hk.com.cyrolia.funtownsdk;

import static hk.com.cyrolia.funtownsdk.FTScreensTest.fields;
import static hk.com.cyrolia.funtownsdk.FTScreensTest.findButtonWithIcon;
import static hk.com.cyrolia.funtownsdk.FTScreensTest.idle;
import static hk.com.cyrolia.funtownsdk.FTScreensTest.openLogin;
import static hk.com.cyrolia.funtownsdk.FTScreensTest.openUserInfo;
import static hk.com.cyrolia.funtownsdk.FTScreensTest.startSession;
import static hk.com.cyrolia.funtownsdk.FTScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CyroliaServer;

@RunWith(RobolectricTestRunner.class)
public class FTRegisterActivityTest {
    private CyroliaServer server;
    private Activity game;
    private FTUserLoginActivity login;
    private FTRegisterActivity register;
    private Intent registerIntent;

    /** As the player gets there: user-info screen, the cyrolia row, the log-in screen's register button. */
    @Before
    public void setUp() throws Exception {
        server = new CyroliaServer();
        System.setProperty("cyrolia.api.url", server.start());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        FTScreensTest.resetSdk();
        startSession(game);
        login = openLogin(game, openUserInfo(game));
        findButtonWithIcon(login.getWindow().getDecorView(), R.drawable.ft_register).performClick();
        // This is the intent the log-in screen actually sent, so the register screen gets the same
        // extras. It is kept so the result can be fed back later.
        registerIntent = Shadows.shadowOf(login).getNextStartedActivityForResult().intent;
        register = Robolectric.buildActivity(FTRegisterActivity.class, registerIntent).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("cyrolia.api.url");
        server.stop();
    }

    @Test
    public void eachBadFieldShowsItsMessage() throws Exception {
        // Each row breaks one rule while the other fields stay valid, and its last entry is the
        // text the alert must show. The same screen is reused, so each case dismisses its alert
        // before the next fill.
        String[][] cases = {
                // account, password, confirmation, e-mail, message
                {"player", "", "secret1", "u@example.com", "未能成功註冊！\n請檢查並確定已填寫所有項目。"},
                {"play er", "secret1", "secret1", "u@example.com", "帳戶及密碼不可包含空格"},
                {"1player", "secret1", "secret1", "u@example.com", "帳號限以英文字母為首, 請填寫12個字元以內英文或數字組合而成的帳號"},
                {"player12345678", "secret1", "secret1", "u@example.com", "帳號限以英文字母為首, 請填寫12個字元以內英文或數字組合而成的帳號"},
                {"player", "short", "short", "u@example.com", "請填寫 6～8 個字元以內英文或數字組合而成的密碼"},
                {"player", "secret1", "secret2", "u@example.com", "「確認密碼」不正確"},
                {"player", "secret1", "secret1", "u@example", "請輸入正確的電郵地址"},
        };
        for (String[] c : cases) {
            fill(c[0], c[1], c[2], c[3]);
            // Validation runs on the tap, and idling lets the alert appear.
            idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // The expected message doubles as the assertion message, so a failure names its case.
            assertTrue(c[4], alert != null && alert.isShowing());
            assertEquals(c[4], Shadows.shadowOf(alert).getMessage().toString());
            alert.dismiss();
            // A rejected field must leave the screen open for another try.
            assertFalse(register.isFinishing());
        }
    }

    @Test
    public void goodFieldsRegisterOnTheServerAndCloseBothScreens() throws Exception {
        EditText[] fields = fields(register);
        // The password and confirmation fields mask their text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, fields[1].getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, fields[2].getInputType());
        fill("player", "secret1", "secret1", "first.player@example.com");
        // Registration reaches the server off the main thread, and the screen finishes once the
        // server answers.
        waitFor(register::isFinishing);

        ShadowActivity shadow = Shadows.shadowOf(register);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(CyroliaSDK.sharedInstance().isConnectedPlatform("cyrolia")); // the server answered 0
        // Handing the register result to the log-in screen, as the system would, makes that screen
        // finish too, closing both.
        Shadows.shadowOf(login).receiveResult(registerIntent, shadow.getResultCode(), shadow.getResultIntent());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aRefusedRegistrationLeavesTheScreenOpenAndBackLeavesIt() throws Exception {
        // The server already holds the account name player, so registering it is refused.
        server.addAccount("player", "other1");
        fill("player", "secret1", "secret1", "u@example.com");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(register.isFinishing());

        // The test waits until backButton is enabled again before pressing back, and only then
        // checks that the screen closes.
        waitFor(register.backButton::isEnabled);
        register.onBackPressed();
        assertTrue(register.isFinishing());
    }

    /** Types the four fields and taps the register button. */
    private void fill(String account, String password, String confirmation, String email) {
        // fields returns the screen's EditTexts in the order account, password, confirmation,
        // e-mail, as the indexes here use them.
        EditText[] fields = fields(register);
        fields[0].setText(account);
        fields[1].setText(password);
        fields[2].setText(confirmation);
        fields[3].setText(email);
        findButtonWithIcon(register.getWindow().getDecorView(), R.drawable.ft_register).performClick();
    }
}
