/*
 * Robolectric tests for the Mine action-log pipeline. Logs built through Mine or the Bridge entry
 * points are stored in a MineLogTable, posted to a local log server named by the mine.log.url
 * property, and removed from the table once the server accepts them. setUp empties the table and
 * sets both the installed and the last-seen version to 1.0, so no update log appears unless a test
 * installs another version. Bridge tests also start a local API server under parrot.api.url, and
 * failure tests point mine.log.url at a server that gives one fixed status. Helpers turn each
 * callback API into a wait for one outcome while the main looper is idled.
 */
package jp.co.cyberagent.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.bridge.Bridge;
import jp.co.cyberagent.base.dto.mine.ActionLog;
import standin.MineLogServer;
import standin.ParrotServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MineLogTest {
    private static final String MINE_ID = "mine-test";

    private Application app;
    private MineLogServer server;
    private StandInServer failing;
    private ParrotServer parrot;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // An installed app whose version was seen before: no update log unless a test changes it.
        installVersion("1.0");
        // The stored version matches the installed one, so start sees no upgrade.
        AppPreferences.create(app).setAppVersionName("1.0");
        MineLogTable table = new MineLogTable(app);
        // Deletes up to 1000 stored logs, so every test counts only the rows it makes itself.
        for (ActionLog log : table.listWithLimit(1000)) {
            table.deleteById(log.getId());
        }
        server = new MineLogServer();
        System.setProperty("mine.log.url", server.start());
    }

    @After
    public void tearDown() {
        Base.destroy();
        System.clearProperty("mine.log.url");
        server.stop();
        // The failing and API servers exist only in tests that started them.
        if (failing != null) {
            failing.stop();
        }
        if (parrot != null) {
            System.clearProperty("parrot.api.url");
            parrot.stop();
        }
    }

    @Test
    public void addActionLogSendsEachLogWithItsFieldsAndEmptiesTheTable() throws Exception {
        initThroughBridge();
        String[] first = bridgeAddActionLog("battle_start", "1-0-0", "su-1", true,
                new String[] {"card game", "2"}, "top|battle", "{\"stage\":\"3\"}");
        String[] second = bridgeAddActionLog("shop_open", "2-0-0", "su-2", false,
                null, "shop", "not json");
        // A null error in a Bridge answer means the call succeeded.
        assertNull(first[1]);
        assertNull(second[1]);

        List<Map<String, Object>> logs = server.logs(MINE_ID);
        assertEquals(2, logs.size());
        Map<String, Object> log = logs.get(0);
        assertEquals("battle_start", log.get("action_type"));
        // schema joins action type and version with a slash: battle_start and 1-0-0 give
        // battle_start/1-0-0.
        assertEquals("battle_start/1-0-0", log.get("schema"));
        assertEquals(MINE_ID, log.get("mine_id"));
        assertEquals("native", log.get("platform"));
        // The JSON contents string reaches the server parsed into an object.
        assertEquals(map("stage", "3"), log.get("contents"));
        Map<?, ?> page = (Map<?, ?>) log.get("page");
        assertEquals("top|battle", page.get("page_id"));
        assertEquals(Arrays.asList("card game", "2"), page.get("categories"));
        Map<?, ?> user = (Map<?, ?>) log.get("user");
        assertEquals(true, user.get("active_user"));
        // The service user id goes under user.attribute, not at the top of the log.
        assertEquals(map("service_user_id", "su-1"), user.get("attribute"));
        Map<?, ?> client = (Map<?, ?>) log.get("client");
        assertEquals("Android", client.get("os"));
        assertEquals(Base.to().getSettings().mUserAgent, client.get("useragent"));
        assertNotNull(Bridge.getDeviceId());
        assertEquals(Bridge.getDeviceId(), client.get("device_id"));
        assertEquals(Arrays.asList("np"), log.get("id_space"));

        Map<String, Object> other = logs.get(1);
        assertEquals("shop_open", other.get("action_type"));
        // Contents that fail to parse are sent as an empty object, and the log is still delivered.
        assertEquals(new HashMap<>(), other.get("contents"));
        assertEquals(false, ((Map<?, ?>) other.get("user")).get("active_user"));
        // Both logs were accepted, so none remain stored.
        assertEquals(0, storedActionLogs());
    }

    @Test
    public void automaticLogsFromStartAndActivityLifecycleReachTheServer() throws Exception {
        // Installing 2.0 while the preferences still hold 1.0 makes start emit update_application
        // first, carrying both versions.
        installVersion("2.0");
        startBase();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Creating and then pausing an activity drives the lifecycle logs that follow the update
        // log.
        activity.pause();

        // Waits for at least three logs, then checks the exact order.
        waitFor(() -> server.logs(MINE_ID).size() >= 3);
        List<String> types = new ArrayList<>();
        for (Map<String, Object> log : server.logs(MINE_ID)) {
            types.add((String) log.get("action_type"));
        }
        assertEquals(Arrays.asList("update_application", "launch_application", "stop_application"), types);
        assertEquals(map("old_version", "1.0", "new_version", "2.0"),
                server.logs(MINE_ID).get(0).get("contents"));
    }

    @Test
    public void sysLogReachesTheServerUnderTheSysLogMineId() throws Exception {
        startBase();
        Result result = await(Mine.to().addSysLog().applicationId("app-1").actionType("purchase")
                .userToken("token-1").contents(map("product_id", "gem100")).build());
        assertNull(result.error);

        // The sys log is filed under this mine id, not MINE_ID.
        List<Map<String, Object>> logs = server.logs("YOUR_STAGING_SYSLOG_MINE_ID");
        assertEquals(1, logs.size());
        assertEquals("purchase", logs.get(0).get("action_type"));
        assertEquals("token-1", logs.get(0).get("user_token"));
        // The builder sets no level, so info is what reaches the server.
        assertEquals("info", logs.get(0).get("level"));
        assertEquals(map("product_id", "gem100"), logs.get(0).get("contents"));
    }

    @Test
    public void simpleLogReachesTheServerWithDottedKeysNested() throws Exception {
        startBase();
        // A dotted key nests: contents.item.id = 7 becomes contents → item → id → 7, and
        // action_type tap with version 1 form the schema tap/1.
        Result result = await(Mine.to().log().param("action_type", "tap").param("version", "1")
                .param("contents.item.id", "7").build());
        assertNull(result.error);

        List<Map<String, Object>> logs = server.logs(MINE_ID);
        assertEquals(1, logs.size());
        assertEquals("tap/1", logs.get(0).get("schema"));
        assertEquals(map("item", map("id", "7")), logs.get(0).get("contents"));
        assertEquals("Android", ((Map<?, ?>) logs.get(0).get("client")).get("os"));
    }

    @Test
    public void serverErrorKeepsTheBatchAndClientErrorDropsIt() throws Exception {
        startBase();
        pointAtFailingServer(503);
        // A 503 reports the status and keeps the unsent log, so one row stays.
        Result kept = await(Mine.to().addActionLog().actionType("a").version("1").build());
        assertEquals(503, kept.error.getStatus());
        assertEquals(1, storedActionLogs());

        System.setProperty("mine.log.url", server.url());
        // Back on the working server, one send posts the kept log a together with the new log b,
        // and the table empties.
        assertNull(await(Mine.to().addActionLog().actionType("b").version("1").build()).error);
        assertEquals(2, server.logs(MINE_ID).size());
        assertEquals(0, storedActionLogs());

        pointAtFailingServer(400);
        // A 400 drops the batch: the caller gets no error and nothing stays stored.
        Result dropped = await(Mine.to().addActionLog().actionType("c").version("1").build());
        assertNull(dropped.error);
        assertEquals(0, storedActionLogs());
    }

    @Test
    public void oneSendPostsAtMostTwentyStoredLogs() throws Exception {
        startBase();
        MineLogTable table = new MineLogTable(app);
        // 24 stored logs plus the new one make 25. One send posts 20 and leaves 5 stored, so the
        // batch is capped at 20.
        for (int i = 0; i < 24; i++) {
            ActionLog log = new ActionLog();
            log.mine_id = MINE_ID;
            log.action_type = "stored-" + i;
            log.page.page_id = "";
            table.insert(log);
        }
        assertNull(await(Mine.to().addActionLog().actionType("new").version("1").build()).error);
        assertEquals(20, server.logs(MINE_ID).size());
        assertEquals(5, storedActionLogs());
    }

    // --- helpers ---

    private void installVersion(String versionName) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionName = versionName;
        // The version the app reports changes only when the package is installed again with the
        // new versionName.
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void startBase() throws Exception {
        AtomicReference<Object[]> done = new AtomicReference<>();
        Base.with(app).plugin(Mine.create(MINE_ID)).setEnvironment(Base.Environment.STAGING)
                .create((data, e) -> done.set(new Object[] {e}));
        waitFor(() -> done.get() != null);
        assertNull(done.get()[0]);
    }

    /** Base set up and the device registered the way the engine does it, against the API server's stand-in. */
    private void initThroughBridge() throws Exception {
        parrot = new ParrotServer();
        System.setProperty("parrot.api.url", parrot.start());
        Bridge.setContext(app);
        // Bridge calls take an integer id first. init and then registerDevice must each answer
        // with a null error before logs are added.
        assertNull(bridge(cb -> Bridge.init(1, "framework-1", MINE_ID, 1, cb))[1]);
        assertNull(bridge(cb -> Bridge.registerDevice(2, cb))[1]);
    }

    private String[] bridgeAddActionLog(String type, String version, String serviceUserId,
            boolean active, String[] categories, String pageId, String contents) throws Exception {
        // The count argument comes from the array: 0 when categories is null.
        return bridge(cb -> Bridge.addActionLog(7, type, version, serviceUserId, active, categories,
                categories == null ? 0 : categories.length, pageId, contents, cb));
    }

    /** Makes one Bridge call and waits for its callback's {result, error}. */
    private static String[] bridge(Consumer<jp.co.cyberagent.base.bridge.Callback> call) throws Exception {
        AtomicReference<String[]> answer = new AtomicReference<>();
        // The callback's id argument is ignored; only the result and error strings are kept.
        call.accept((id, result, error) -> answer.set(new String[] {result, error}));
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * Only the error of an outcome is kept, because the tests check just that.
     */
    private static final class Result {
        final ApiException error;

        Result(ApiException error) {
            this.error = error;
        }
    }

    /** Sends the client's log and waits for the outcome. */
    private static Result await(AbstractLogClient<?> client) throws Exception {
        AtomicReference<Result> answer = new AtomicReference<>();
        // request() sends the stored logs, and done reports how the send ended.
        client.request().done((value, e) -> answer.set(new Result(e)));
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private void pointAtFailingServer(final int status) throws Exception {
        // Any earlier failing server is stopped first, so only one runs.
        if (failing != null) {
            failing.stop();
        }
        failing = new StandInServer() {
            @Override
            protected Reply handle(Request request) {
                // Every request, whatever its path or body, gets the given status and a JSON error
                // body.
                return new Reply(status, "{\"error\":\"failing\"}");
            }
        };
        System.setProperty("mine.log.url", failing.start());
    }

    private int storedActionLogs() {
        // Counts stored rows, up to 100.
        return new MineLogTable(app).listWithLimit(100).size();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 5 ms for up to 10 s. The idle after the loop runs any task still queued
        // before the final check.
        while (!condition.call() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Reads arguments as key/value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException on the last key.
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
