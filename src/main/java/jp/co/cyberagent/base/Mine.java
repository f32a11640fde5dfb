/*
 * Acts as a logging plugin that stores action logs, free-form map logs and system logs through
 * three repositories and sends them on request. onCreate builds one table per log kind and wraps
 * each in an EntityRepository. addActionLog, log and addSysLog each hand a fresh builder the
 * matching repository, so those repositories are null until onCreate has run. onStart records a
 * version-change log when the app version differs from the stored one, then registers callbacks
 * that log a launch on every activity resume and a stop, with seconds active, on every pause. A
 * Task of type TASK_DISPATCH_LOG passed to onExecuteTask makes the calling thread send a log
 * client's request and wait up to five seconds for its answer.
 */
package jp.co.cyberagent.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.database.EntityRepository;
import jp.co.cyberagent.base.dto.mine.ActionLog;
import jp.co.cyberagent.base.dto.mine.MapMineLog;
import jp.co.cyberagent.base.dto.mine.SysLog;
import jp.co.cyberagent.base.util.BLog;

/**
 * <p/>
 * このプラグインは、ロガーとして機能します.
 */
public class Mine extends Plugin {

  /**
   * ID space values: SimpleLogBuilder always lists ID_SPACE_NP and adds ID_SPACE_AS only when a
   * logged-in user id is set.
   */
  public static final String ID_SPACE_AS = "as";
  public static final String ID_SPACE_NP = "np";

  private static final String TAG = Mine.class.getCanonicalName();

  /**
   * Read directly by SimpleLogBuilder as the mine_id of each map log; system logs use the id from
   * syslogMineId instead.
   */
  protected final String mMineId;

  private MineLogTable mActionLogDao;
  private EntityRepository<ActionLog> mAsyncActionLogDaoAdapter;
  private SimpleMineLogTable mSimpleLogDao;
  private EntityRepository<MapMineLog> mAsyncSimpleLogDaoAdapter;
  private SysLogTable mSysLogDao;
  private EntityRepository<SysLog> mAsyncSysLogDaoAdapter;

  /**
   * Protected, so code outside the package and outside subclasses goes through create.
   */
  protected Mine(@NonNull String mineId) {
    mMineId = mineId;
  }

  @NonNull
  public static Mine create(@NonNull String mineId) {
    return new Mine(mineId);
  }

  @NonNull
  public static Mine to() {
    // Returns the instance registered with Base, so it depends on Base holding this plugin.
    return getPlugin(Mine.class);
  }

  /**
   * ログ保存用の DAO とそのアダプタを作成する
   */
  @Override
  protected void onCreate(Context context, Base base) {
    super.onCreate(context, base);

    mActionLogDao = new MineLogTable(context);
    mAsyncActionLogDaoAdapter = new EntityRepository<>(mActionLogDao);

    mSimpleLogDao = new SimpleMineLogTable(context);
    mAsyncSimpleLogDaoAdapter = new EntityRepository<>(mSimpleLogDao);

    mSysLogDao = new SysLogTable(context);
    mAsyncSysLogDaoAdapter = new EntityRepository<>(mSysLogDao);
  }

  @NonNull
  @Override
  protected Async<Void, AsyncException> onStart(Context context, Base base) {
    // The version log is queued before the lifecycle callbacks are registered, so it comes ahead
    // of any launch log from an activity resumed after this call.
    addAppVersionUpdateLog(context);
    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
      new ActivityLifecycleLogger());
    return super.onStart(context, base);
  }

  public static final int TASK_DISPATCH_LOG = 1;

  /**
   * {@link Task} が投げられた際のコールバック.
   *
   * {@link #TASK_DISPATCH_LOG}: ログの送信が指示された場合
   */
  @Override
  protected void onExecuteTask(Object payload) {
    super.onExecuteTask(payload);
    // Payloads that are not a Task, and Task types other than TASK_DISPATCH_LOG, are ignored; for
    // a dispatch task, task.payload must be an AbstractLogClient or the cast throws
    // ClassCastException.
    if (payload instanceof Task) {
      Task task = (Task) payload;
      switch (task.type) {
        case TASK_DISPATCH_LOG:
          dispatchLog((AbstractLogClient) task.payload);
          break;
      }
    }
  }

  public static final int MINE_LOG_MAX_BUFFER = 20;

  /**
   * Blocks the calling thread until the request's callback fires or 5000 ms pass; the result and
   * error only release the latch and are not reported further.
   */
  private void dispatchLog(AbstractLogClient client) {
    // 送信結果を最大 5 秒待つ
    final CountDownLatch latch = new CountDownLatch(1);
    client.request().done(new Callback<Boolean, ApiException>() {
      @Override
      public void onResult(Boolean result, ApiException e) {
        onLogDispatched(result, e);
      }

      void onLogDispatched(Boolean result, ApiException e) {
        latch.countDown();
      }
    });
    try {
      // The boolean from await is not checked, so a request still running after five seconds is
      // simply no longer waited for; an interrupt is logged and the method returns.
      latch.await(5000, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      BLog.v(TAG, e);
    }
  }

  /**
   * このメソッドは、{@link #onStart(Context, Base)} が実行されるタイミングで Application のインストール、アップデートの
   * ログをつけるために呼び出される。
   * <p/>
   * アプリのバージョンが同一かを判定し、異なる場合には新しいバージョンで ActionLog を追加し、 AppPreferences にバージョン名を永続化する。
   *
   * @param context
   */
  private void addAppVersionUpdateLog(Context context) {
    String currentAppVersionName = Util.getVersionName(context); // 現在のアプリのバージョン名を取得
    String cachedAppVersionName = AppPreferences.create(context).getAppVersionName(); // 前回インストールまたはアップデートしたアプリのバージョン名をキャッシュから取り出す

    // TextUtils.equals treats two nulls as equal; when nothing is stored and the current name is
    // non-null, the log is written with old_version null.
    if (!TextUtils.equals(currentAppVersionName, cachedAppVersionName)) {
      doAddAppVersionUpdateLog(context, currentAppVersionName, cachedAppVersionName);
    }
  }

  /**
   * 新しいバージョン名を保存し、アップデートの ActionLog を追加する。
   */
  private void doAddAppVersionUpdateLog(Context context, String currentAppVersionName,
                                        String cachedAppVersionName) {
    BLog.v(TAG, "App version updated from %s to %s.", cachedAppVersionName,
           currentAppVersionName);

    // Saved before the log is queued, so the next start compares against the new name whatever
    // becomes of this log.
    AppPreferences.create(context).setAppVersionName(currentAppVersionName);

    Map<String, Object> contents = new HashMap<>();
    contents.put("old_version", cachedAppVersionName);
    contents.put("new_version", currentAppVersionName);

    addActionLog().actionType("update_application").version("0-0-1").contents(contents)
                  .activeUser(false).build().queue().done();
  }

  /**
   * アクティビティごとの resume と pause を監視して Launch または Stop のログを記録するクラス。
   * <p/>
   * アクティビティごとに resume からの時間を保持する。
   */
  private class ActivityLifecycleLogger
    implements Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by activity.toString(), so two live instances of one activity class with distinct
     * strings keep separate resume times.
     */
    private final Map<String, Long> resumeTimes = new HashMap<>();

    @Override
    public void onActivityResumed(Activity activity) {
      Map<String, Object> contents = new HashMap<>();
      // A second resume without a pause in between overwrites the earlier time.
      resumeTimes.put(activity.toString(), new Date().getTime());

      addActionLog().actionType("launch_application").version("0-0-1").contents(contents)
                    .build().queue().done();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
      Map<String, Object> contents = new ConcurrentHashMap<>();

      Long activeTime = 0l;
      String activityString = activity.toString();
      if (resumeTimes.containsKey(activityString)) {
        long resumeTime = resumeTimes.get(activityString);
        // Whole seconds, truncated: resumed at 10000 ms and paused at 12900 ms gives 2900 / 1000 =
        // 2. The entry is removed next, so a pause without a new resume reports 0.
        activeTime = Long.valueOf((new Date().getTime() - resumeTime) / 1000L);
        resumeTimes.remove(activityString);
      }
      // A negative span, as when the clock moves back between resume and pause, is logged as 0.
      contents.put("active_time", activeTime < 0 ? 0L : activeTime);

      addActionLog().actionType("stop_application").version("0-0-1").contents(contents)
                    .build().queue().done();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  }

  @NonNull
  public ActionLogBuilder addActionLog() {
    // Each call returns a new builder bound to the action log repository; only that repository is
    // shared between calls.
    return new ActionLogBuilder(this, mAsyncActionLogDaoAdapter);
  }

  @NonNull
  public SysLogBuilder addSysLog() {
    // System logs take their mine id from the current environment rather than from mMineId.
    return new SysLogBuilder(this, syslogMineId(Base.to().getEnvironment()), mAsyncSysLogDaoAdapter);
  }

  @NonNull
  public SimpleLogBuilder log() {
    return new SimpleLogBuilder(this, mAsyncSimpleLogDaoAdapter);
  }

  @NonNull
  private String syslogMineId(@NonNull Base.Environment environment) {
    // Base.Environment.PRODUCT gets the first id and any other environment gets the second.
    return environment == Base.Environment.PRODUCT ?
      "YOUR_PRODUCT_SYSLOG_MINE_ID" : "YOUR_STAGING_SYSLOG_MINE_ID"; // 本番・非本番
  }

  /**
   * {@link #onExecuteTask(Object)} に渡されるタスクの種類と内容。
   */
  static class Task {
    /**
     * Selects the branch in onExecuteTask; payload is cast to whatever that branch expects.
     */
    public int type;
    public Object payload;

    public Task(int type, Object payload) {
      this.type = type;
      this.payload = payload;
    }
  }
}
