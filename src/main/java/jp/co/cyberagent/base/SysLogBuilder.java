/*
 * Collects application id, action type, user token and contents through chained setters. build
 * then stamps a SysLog with a fresh uuid, the current time, level info, the mine id chosen by
 * Mine.addSysLog, the device id and the client address. The log is wrapped in a SysLogClient with
 * the Mine, a new MineLogApi and the system log repository.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import jp.co.cyberagent.base.database.EntityRepository;
import jp.co.cyberagent.base.dto.mine.SysLog;
import jp.co.cyberagent.base.util.DateUtil;

/**
 * SysLog のビルダー
 */
public class SysLogBuilder {

  private static final String TAG = SysLogBuilder.class.getCanonicalName();

  private static final String LEVEL = "info";

  private static final SysLog[] EMPTY_LOG = new SysLog[0];

  /**
   * Supplied by Mine.addSysLog from the environment; it is distinct from the Mine's own id.
   */
  private String mineId;

  private Mine mine;
  private MineLogApi mMineApi;
  private EntityRepository<SysLog> mAsyncDaoAdapter;

  private String actionType;
  private String userToken;
  private String applicationId;
  private Map<String, Object> contents;

  public SysLogBuilder(Mine mine, String mineId, EntityRepository<SysLog> asyncDaoAdapter) {
    this.mine = mine;
    this.mineId = mineId;
    this.mAsyncDaoAdapter = asyncDaoAdapter;
    this.mMineApi = new MineLogApi();
  }

  public SysLogBuilder actionType(@NonNull String actionType) {
    this.actionType = actionType;
    return this;
  }

  public SysLogBuilder userToken(@NonNull String userToken) {
    this.userToken = userToken;
    return this;
  }

  public SysLogBuilder applicationId(@NonNull String applicationId) {
    this.applicationId = applicationId;
    return this;
  }

  public SysLogBuilder contents(@NonNull Map<String, Object> contents) {
    this.contents = contents;
    return this;
  }

  public SysLogClient build() {
    SysLog sysLog = newSysLog(this.applicationId, this.actionType, this.userToken, this.contents);
    return new SysLogClient(this.mine, this.mMineApi, this.mAsyncDaoAdapter, sysLog);
  }

  private SysLog newSysLog(@NonNull String application_id,
                           @NonNull String action_type,
                           @NonNull String user_token,
                           @NonNull Map<String, Object> contents) {
    SysLog sysLog = new SysLog();
    sysLog.uuid = UUID.randomUUID().toString();
    // Time is taken when build runs, so a builder made early and built later carries the build
    // time.
    sysLog.time = DateUtil.format(new Date());
    sysLog.level = LEVEL;
    sysLog.application_id = application_id;
    sysLog.mine_id = this.mineId;
    sysLog.action_type = action_type;
    // A null device id is stored as an empty string.
    sysLog.device_id =
      (this.mine.getSettings().getParrotDeviceId()) == null ? "" : (this.mine.getSettings()
                                                                             .getParrotDeviceId());
    sysLog.user_token = user_token;
    sysLog.client_ip = NetworkAddressHelper.getIpAddress(NetworkAddressHelper.AddressType.values());
    // Stored by reference, so changes to the caller's map after build show up in the log.
    sysLog.contents = contents;
    return sysLog;
  }
}
