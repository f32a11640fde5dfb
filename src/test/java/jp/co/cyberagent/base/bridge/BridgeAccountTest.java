/*
 * Drives Bridge's account calls the way the engine does, passing a numeric callback id to each:
 * init, device registration, user tokens, transfer codes, linked-account and device-connect
 * migrations. Answers are checked against what base.parrot recorded. Each test gets a freshly
 * started BridgeTestSupport in setUp, which tearDown stops. newDevice brings the SDK to a
 * registered device with a user token, and otherDevice wipes Base and storage so the next
 * newDevice behaves as a second install. Gson parses answers to pull out tokens, uids and
 * migration keys.
 */
package jp.co.cyberagent.base.bridge;

import static jp.co.cyberagent.base.bridge.BridgeTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.cyberagent.base.Base;

/** The account jobs through Bridge, as the engine calls them, against the platform API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BridgeAccountTest {
    /**
     * Bridge returns this error JSON when the server holds no matching migration; tests compare
     * the whole string, so both field order and text must match exactly.
     */
    private static final String NOT_FOUND =
            "{\"domain\":\"api.service.example\",\"code\":404,\"message\":\"migration.notFound\"}";

    private BridgeTestSupport base;

    @Before
    public void setUp() throws Exception {
        // start() returns the support object, which is kept for init, parrot and stop.
        base = new BridgeTestSupport().start();
    }

    @After
    public void tearDown() {
        base.stop();
    }

    /** init, then registerDevice and createUserToken: the device's first start. Returns the user token. */
    private String newDevice() throws Exception {
        // The order matters: registerDevice needs init done, and createUserToken needs a
        // registered device; the ids 2 and 3 are only numbers the callbacks echo back.
        assertNull(base.init().error);
        assertNull(call(cb -> Bridge.registerDevice(2, cb)).error);
        return token(call(cb -> Bridge.createUserToken(3, "frm", cb)));
    }

    /** Base.destroy and a fresh init with cleared storage: another device. */
    private String otherDevice() throws Exception {
        // Base is destroyed before storage is cleared, so the following init finds no device or
        // token and newDevice registers a new device and creates a new user.
        Base.destroy();
        BridgeTestSupport.clearStorage();
        return newDevice();
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** The user token of a {"user":{"token"}} answer, which must have no error. */
    private static String token(BridgeTestSupport.Answer answer) {
        assertNull(answer.error);
        // The answer's path is user.token; a missing field throws here and fails the test.
        return json(answer.result).getAsJsonObject("user").get("token").getAsString();
    }

    private static String uid() throws Exception {
        BridgeTestSupport.Answer answer = call(cb -> Bridge.getUserId(9, cb));
        assertNull(answer.error);
        // The uid from getUserId is compared elsewhere with parrot.userOf(token) to tie a token to
        // a server-side user.
        return json(answer.result).getAsJsonObject("user").get("uid").getAsString();
    }

    @Test
    public void initCallsBackWithNoErrorAndAtOnceTheSecondTime() throws Exception {
        BridgeTestSupport.Answer first = base.init();
        assertEquals(1, first.id);
        assertNull(first.error);
        assertTrue(Base.isSetup());

        AtomicReference<String[]> second = new AtomicReference<>();
        // Base is already set up, so the second init is expected to call back at once, before this
        // line returns, echoing id 4 with no error.
        Bridge.init(4, "test-app", "test-mine", 1, (id, result, error) -> second.set(new String[] {"" + id, error}));
        assertEquals("4", second.get()[0]);
        assertNull(second.get()[1]);
    }

    @Test
    public void initTakesOverTheOldSdksDeviceAndUserTokenOnBuiltInSharedStorage() throws Exception {
        // The older SDK's keychain inside the app (staging names); each token is AES-encrypted
        // with the 16-character device id as the key. Shared storage is built in, as Robolectric
        // has it, and this SDK has no external copy of the device yet.
        String deviceId = "old-device-00001";
        // The keychain directory is created under the app's files directory, where the older SDK
        // keeps its files.
        File keychain = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_root/keychain");
        assertTrue(keychain.mkdirs());
        Cipher cipher = Cipher.getInstance("AES");
        // The key is the 16 UTF-8 bytes of the device id, which gives a 128-bit AES key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deviceId.getBytes("UTF-8"), "AES"));
        // The device id is written in plain text; only the tokens are encrypted, and the
        // user-token file name includes the "test-app" app id.
        Files.write(new File(keychain, "device_idstg.dat").toPath(), deviceId.getBytes("UTF-8"));
        Files.write(new File(keychain, "device_tokenstg.dat").toPath(), cipher.doFinal("old-device-token".getBytes("UTF-8")));
        Files.write(new File(keychain, "user_tokentest-appstg.dat").toPath(), cipher.doFinal("old-user-token".getBytes("UTF-8")));

        // init is expected to read and decrypt those files, so the old device id and user token
        // become current without any registration.
        assertNull(base.init().error);
        assertEquals(deviceId, Bridge.getDeviceId());
        assertEquals("old-user-token", Bridge.getUserToken());
    }

    @Test
    public void registerAndUpdateDevice() throws Exception {
        base.init();
        // No device id exists until registerDevice succeeds.
        assertNull(Bridge.getDeviceId());
        assertNull(call(cb -> Bridge.registerDevice(2, cb)).error);
        assertNotNull(Bridge.getDeviceId());
        call(cb -> Bridge.createUserToken(3, "frm", cb));

        assertNull(call(cb -> Bridge.updateDevice(4, cb)).error);
        // updateDevice is checked by the server method it caused, "device.update".
        assertTrue(base.parrot.methods().contains("device.update"));
    }

    @Test
    public void userTokenCreateCheckResetGetPurgeAndUserId() throws Exception {
        String created = newDevice();
        assertEquals(created, Bridge.getUserToken());
        assertNull(call(cb -> Bridge.checkUserToken(4, cb)).error);
        assertEquals(base.parrot.userOf(created), uid());

        // A reset issues a new token and stores it locally; the old token no longer maps to any
        // user on the server.
        String reset = token(call(cb -> Bridge.resetUserToken(5, cb)));
        assertNotEquals(created, reset);
        assertEquals(reset, Bridge.getUserToken());
        assertNull(base.parrot.userOf(created));

        // purgeUserToken takes no callback and only clears the locally stored token.
        Bridge.purgeUserToken();
        assertNull(Bridge.getUserToken());
    }

    @Test
    public void transferCodeMovesTheUserToAnotherDevice() throws Exception {
        newDevice();
        String uid = uid();
        BridgeTestSupport.Answer created = call(cb -> Bridge.createUserMigration(4, cb));
        assertNull(created.error);
        // The transfer code is the migration.token field of createUserMigration's answer.
        String code = json(created.result).getAsJsonObject("migration").get("token").getAsString();

        otherDevice();
        // On the second device, a code that was never issued gives NOT_FOUND before the real code
        // is applied.
        assertEquals(NOT_FOUND, call(cb -> Bridge.applyUserMigration(5, "NEVER-ISSUED", cb)).error);
        String moved = token(call(cb -> Bridge.applyUserMigration(6, code, cb)));
        // The token returned by applying the code belongs to the original uid, and getUserId
        // agrees.
        assertEquals(uid, base.parrot.userOf(moved));
        assertEquals(uid, uid());
    }

    @Test
    public void linkedAccountsGiveTheUserBackOnAnotherDevice() throws Exception {
        newDevice();
        String uid = uid();
        // Each link is created on the first device so that it can be applied on the second one
        // after otherDevice.
        assertNull(call(cb -> Bridge.createAmebaMigration(4, "ameba-1", false, cb)).error);
        assertNull(call(cb -> Bridge.createGoogleMigration(5, "google-1", false, cb)).error);
        assertNull(call(cb -> Bridge.createGooglePlayMigration(6, "play-code", false, cb)).error);
        assertNull(call(cb -> Bridge.checkGooglePlayMigration(7, "play-code", cb)).error);
        assertNull(call(cb -> Bridge.createAccountMigration(8, "player", "secret", cb)).error);

        otherDevice();
        assertEquals(uid, base.parrot.userOf(token(call(cb -> Bridge.applyAmebaMigration(10, "ameba-1", cb)))));
        assertEquals(uid, base.parrot.userOf(token(call(cb -> Bridge.applyGoogleMigration(11, "google-1", cb)))));
        assertEquals(uid, base.parrot.userOf(token(call(cb -> Bridge.applyGooglePlayMigration(12, "play-code", cb)))));
        // A wrong password gives NOT_FOUND; the right one then restores the same user.
        assertEquals(NOT_FOUND, call(cb -> Bridge.applyAccountMigration(13, "player", "wrong", cb)).error);
        assertEquals(uid, base.parrot.userOf(token(call(cb -> Bridge.applyAccountMigration(14, "player", "secret", cb)))));

        assertNull(call(cb -> Bridge.removeGooglePlayMigration(15, "play-code", false, cb)).error);
        // After removeGooglePlayMigration, checking the same code gives NOT_FOUND.
        assertEquals(NOT_FOUND, call(cb -> Bridge.checkGooglePlayMigration(16, "play-code", cb)).error);
    }

    @Test
    public void deviceConnect() throws Exception {
        newDevice();
        String uid = uid();
        BridgeTestSupport.Answer created = call(cb -> Bridge.createDeviceConnect(4, "player", "secret", cb));
        assertNull(created.error);
        // createDeviceConnect stores the answer's migration.key locally as the device-connect key.
        assertEquals(json(created.result).getAsJsonObject("migration").get("key").getAsString(), Bridge.getDeviceConnectKey());
        assertNull(call(cb -> Bridge.checkDeviceConnect(5, cb)).error);
        assertNull(call(cb -> Bridge.checkMigrationKeyDeviceConnect(6, cb)).error);

        BridgeTestSupport.Answer added = call(cb -> Bridge.addDeviceConnect(7, cb));
        assertNull(added.error);
        // addDeviceConnect replaces the stored key with the new migration.key.
        assertEquals(json(added.result).getAsJsonObject("migration").get("key").getAsString(), Bridge.getDeviceConnectKey());
        assertEquals(uid, base.parrot.userOf(token(call(cb -> Bridge.switchDeviceConnect(8, cb)))));
        assertNull(call(cb -> Bridge.removeDeviceConnect(9, cb)).error);
        // Removal leaves an empty string, not null, as the stored key.
        assertEquals("", Bridge.getDeviceConnectKey());

        otherDevice();
        // On a new device, applyDeviceConnect with the right credentials restores the uid and
        // stores a non-empty key; removeDeviceConnectKey clears it only locally.
        assertEquals(NOT_FOUND, call(cb -> Bridge.applyDeviceConnect(10, "player", "wrong", cb)).error);
        assertEquals(uid, base.parrot.userOf(token(call(cb -> Bridge.applyDeviceConnect(11, "player", "secret", cb)))));
        assertNotEquals("", Bridge.getDeviceConnectKey());
        Bridge.removeDeviceConnectKey();
        assertEquals("", Bridge.getDeviceConnectKey());
    }

    @Test
    public void anExpiredTokenIsResetBeforeTheCall() throws Exception {
        String expired = newDevice();
        base.parrot.expireUserToken(expired);
        // Once the token is expired on the server, checkUserToken reports this 408 error JSON and
        // does not reset the token.
        assertEquals("{\"domain\":\"localhost\",\"code\":408,\"message\":\"api.expired\"}",
                call(cb -> Bridge.checkUserToken(4, cb)).error);

        // Other calls check the token first and reset it if it has expired, so the migration
        // succeeds with a new token that maps to a user.
        assertNull(call(cb -> Bridge.createUserMigration(5, cb)).error);
        assertNotEquals(expired, Bridge.getUserToken());
        assertNotNull(base.parrot.userOf(Bridge.getUserToken()));
        List<String> methods = base.parrot.methods();
        // The last three server methods show that order: application.check, application.reset,
        // then migration.create.
        assertEquals("[application.check, application.reset, migration.create]",
                methods.subList(methods.size() - 3, methods.size()).toString());
    }

    @Test
    public void aDeviceConnectKeyTheServerDoesNotHoldIsCleared() throws Exception {
        newDevice();
        assertNull(call(cb -> Bridge.createDeviceConnect(4, "player", "secret", cb)).error);
        // The device starts a new user; the stored key is still the first user's.
        Bridge.purgeUserToken();
        // The new user gets a new token, but the device-connect key stored for the first user is
        // still set.
        token(call(cb -> Bridge.createUserToken(5, "frm", cb)));
        assertNotEquals("", Bridge.getDeviceConnectKey());

        // The server knows no such key for the current user: the check gives NOT_FOUND and the
        // stale key is cleared to "".
        assertEquals(NOT_FOUND, call(cb -> Bridge.checkMigrationKeyDeviceConnect(6, cb)).error);
        assertEquals("", Bridge.getDeviceConnectKey());
    }
}
