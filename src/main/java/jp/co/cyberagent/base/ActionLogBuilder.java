/*
 * Fluent builder that collects the fields of one action log and wraps the finished log in a
 * MineActionLogClient, which can store and send it. Most page and session setters ignore null or
 * empty input, so an earlier value is kept, while pageId() appends to a list. build() calls
 * newActionLog(), which stamps a fresh uuid and time and reads device, advertising and login ids
 * from the Mine's settings. It then pairs the log with a new MineLogApi and the repository given
 * to the constructor. Each build() call makes a new uuid and timestamp, so one builder can yield
 * several distinct logs with the same fields.
 */
package jp.co.cyberagent.base;

import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.cyberagent.base.database.EntityRepository;
import jp.co.cyberagent.base.dto.mine.ActionLog;
import jp.co.cyberagent.base.util.DateUtil;

public class ActionLogBuilder {

  public static final Integer ACTIVE_USER_TRUE = Integer.valueOf(1);
  public static final Integer ACTIVE_USER_FALSE = Integer.valueOf(0);
  private static final String TAG = ActionLogBuilder.class.getCanonicalName();
  private static final String CLIENT_OS = "Android";
  private static final String PAGE_IDS_SEPARATOR = "|";
  private static final String PLATFORM = "native";
  private static final ActionLog[] EMPTY_LOG = new ActionLog[0];
  private final Mine mine;
  private String actionType;
  private Map<String, Object> contents;
  private String version;
  /**
   * Defaults to true, so a log is marked as from an active user unless activeUser(false) is
   * called.
   */
  private boolean activeUser = true;
  private List<String> pageCategories;
  /**
   * Starts empty and only grows. For example, pageId("top") then pageId("list") gives page_id
   * "top|list", and no calls give "".
   */
  private List<String> pageIds = new ArrayList<String>();
  private String pageUrl;
  private String pageCookie;
  private String pageInflowId;
  private String pageReferrer;
  private String serviceUserId;
  private String mineId;
  private String clientSessionId;
  private EntityRepository<ActionLog> mAsyncDaoAdapter;
  private MineLogApi mMineApi;

  /**
   * The raw repository is stored as a repository of ActionLog without a check, so callers must
   * pass one that handles ActionLog.
   */
  public ActionLogBuilder(Mine mine, EntityRepository asyncDaoAdapter) {
    this.mine = mine;
    this.mAsyncDaoAdapter = asyncDaoAdapter;
    mMineApi = new MineLogApi();
  }

  public ActionLogBuilder version(@NonNull String version) {
    this.version = version;
    return this;
  }

  public ActionLogBuilder actionType(@NonNull String eventType) {
    this.actionType = eventType;
    return this;
  }

  public ActionLogBuilder serviceUserId(@NonNull String serviceUserId) {
    this.serviceUserId = serviceUserId;
    return this;
  }

  public ActionLogBuilder activeUser(boolean activeUser) {
    this.activeUser = activeUser;
    return this;
  }

  public ActionLogBuilder pageCategories(@NonNull ArrayList<String> categories) {
    // A null or empty list leaves the earlier value, which is null by default. A non-empty list is
    // kept by reference.
    if (categories != null && !categories.isEmpty()) {
      this.pageCategories = categories;
    }
    return this;
  }

  public ActionLogBuilder pageId(@NonNull String pageId) {
    if (pageId != null && !pageId.isEmpty()) {
      this.pageIds.add(pageId);
    }
    return this;
  }

  public ActionLogBuilder pageUrl(@NonNull String pageUrl) {
    if (pageUrl != null && !pageUrl.isEmpty()) {
      this.pageUrl = pageUrl;
    }
    return this;
  }

  public ActionLogBuilder pageCookie(@NonNull String pageCookie) {
    if (pageCookie != null && !pageCookie.isEmpty()) {
      this.pageCookie = pageCookie;
    }
    return this;
  }

  public ActionLogBuilder pageInflowId(@NonNull String pageInflowId) {
    if (pageInflowId != null && !pageInflowId.isEmpty()) {
      this.pageInflowId = pageInflowId;
    }
    return this;
  }

  public ActionLogBuilder pageReferrer(@NonNull String pageReferrer) {
    if (pageReferrer != null && !pageReferrer.isEmpty()) {
      this.pageReferrer = pageReferrer;
    }
    return this;
  }

  public ActionLogBuilder clientSessionId(@NonNull String clientSessionId) {
    if (clientSessionId != null && !clientSessionId.isEmpty()) {
      this.clientSessionId = clientSessionId;
    }
    return this;
  }

  public ActionLogBuilder contents(@NonNull Map<String, Object> contents) {
    this.contents = contents;
    return this;
  }

  public ActionLogBuilder mineId(@NonNull String mineId) {
    this.mineId = mineId;
    return this;
  }

  public MineActionLogClient build() {
    ActionLog log = newActionLog();
    return new MineActionLogClient(mine, mMineApi, mAsyncDaoAdapter, log);
  }

  private ActionLog newActionLog() {
    ActionLog log = new ActionLog();
    log.uuid = UUID.randomUUID().toString();
    // For example, actionType "click" and version "1" give "click/1". If either is unset, Java
    // string concatenation puts the word null in its place.
    log.schema = actionType + "/" + version;
    log.time = DateUtil.format(new Date());
    // A non-empty mineId set on the builder overrides the Mine's own id.
    log.mine_id = mineId != null && !mineId.isEmpty() ? mineId : mine.mMineId;
    log.platform = PLATFORM;

    String dekaUserId = mine.getSettings().getLoginDekaUserId();
    List<String> id_space = new ArrayList<>();
    id_space.add("np");
    // id_space always holds "np". It gets "as" only when a Deka user id is present, giving either
    // ["np"] or ["np", "as"].
    if (dekaUserId != null) {
      id_space.add("as");
    }
    log.id_space = id_space.toArray(new String[id_space.size()]);

    log.action_type = actionType;

    log.contents = contents;

    // Every address type is passed, so the helper may pick any of them.
    log.client.ip = NetworkAddressHelper.getIpAddress(NetworkAddressHelper.AddressType.values());
    log.client.os = CLIENT_OS;
    log.client.os_version = Build.VERSION.RELEASE;
    log.client.device_model = Build.MODEL;
    log.client.device_id = mine.getSettings().getParrotDeviceId();
    log.client.ad_id = mine.getSettings().mAdvertisingId;
    log.client.useragent = mine.getSettings().mUserAgent;
    log.client.session_id = clientSessionId;

    // Null when no Deka login exists, which matches the absence of "as" in id_space.
    log.user.as_user_id = dekaUserId;
    log.user.attribute.service_user_id = serviceUserId;
    log.user.active_user = activeUser;

    log.page.categories = pageCategories;
    // Joins all collected page ids with "|".
    log.page.page_id = TextUtils.join(PAGE_IDS_SEPARATOR, pageIds);
    log.page.url = pageUrl;
    log.page.cookie = pageCookie;
    log.page.inflow_id = pageInflowId;
    log.page.referrer = pageReferrer;

    return log;
  }
}
