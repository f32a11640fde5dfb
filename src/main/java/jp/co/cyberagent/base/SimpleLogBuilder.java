/*
 * Builds a free-form log as a nested map and turns it into a client that can queue or send it. The
 * constructor fills defaults: uuid, time, mine id, platform, id spaces, client details, user
 * details and an empty contents map. Each param overload writes through putMap, where a dotted key
 * such as client.os walks or creates nested maps; later writes overwrite earlier ones, defaults
 * included. build runs formatValue on the map and wraps it in a MapMineLogClient with the Mine, a
 * new MineLogApi and the repository.
 */
package jp.co.cyberagent.base;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.cyberagent.base.database.EntityRepository;
import jp.co.cyberagent.base.dto.mine.MapMineLog;
import jp.co.cyberagent.base.util.DateUtil;

/**
 * <p/>
 * 出力するログデータは自由に作成可能。全てのログに共通して必要と思われる項目に絞ったビルダーとして位置づける。
 */

public class SimpleLogBuilder {
  private static final String PLATFORM = "native";
  private static final String CLIENT_OS = "Android";

  private Mine mine;
  private MineLogApi mineApi;
  private EntityRepository<MapMineLog> asyncDaoAdapter;

  private Map<String, Object> map;


  /**
   * The raw EntityRepository is assigned to the typed field unchecked; Mine.log passes the map log
   * repository.
   */
  public SimpleLogBuilder(Mine mine, EntityRepository asyncDaoAdapter) {
    this.map = new HashMap<String, Object>();
    this.mine = mine;
    this.asyncDaoAdapter = asyncDaoAdapter;
    this.mineApi = new MineLogApi();
    putDefaultValue(this.map);
  }

  /**
   * putAll writes at the top level without splitting on dots, so a key such as a.b stays one
   * literal key.
   */
  public SimpleLogBuilder param(Map<String, Object> value) {
    this.map.putAll(value);
    return this;
  }

  public SimpleLogBuilder param(String key, Object value) {
    putMap(key, value);
    return this;
  }

  public SimpleLogBuilder param(String key, String value) {
    putMap(key, value);
    return this;
  }
  
  public SimpleLogBuilder param(String key, Boolean value) {
    putMap(key, value);
    return this;
  }

  public SimpleLogBuilder param(String key, Map<String, Object> value) {
    putMap(key, value);
    return this;
  }

  public SimpleLogBuilder param(String key, String[] value) {
    putMap(key, value);
    return this;
  }
  
  public SimpleLogBuilder param(String key, List<String> value) {
    putMap(key, value);
    return this;
  }
  
  @SuppressWarnings("unchecked")
  private void putMap(String key, Object value) {    
    putMap(key, value, this.map);
  }
  
  // "a.b.c" のようなドット区切りのキーを入れ子の Map に展開して値をセットする
  @SuppressWarnings("unchecked")
  private void putMap(String key, Object value, Map<String, Object> target) {
    // Null or empty keys are dropped silently.
    if (TextUtils.isEmpty(key)) {
      return;
    }
    
    // Example: user.as_user_id splits into user and as_user_id; the last part becomes the leaf key
    // and the rest become map levels.
    ArrayList<String> keys = new ArrayList<>(Arrays.asList(key.split("\\.")));
    
    String lastKey = keys.remove(keys.size() - 1);
    String[] mapKeys = keys.toArray(new String[keys.size()]);

    Map<String, Object> map = target;
    for(String mapKey : mapKeys) {
      // Empty segments, as in a..b, are skipped, so that key lands at a then b.
      if(!TextUtils.isEmpty(mapKey)) {
        // A non-map value already under an intermediate key is replaced by a new map:
        // param("user", "x") then param("user.id", 1) drops "x".
        if(map.containsKey(mapKey) && map.get(mapKey) instanceof Map) {
          map = (Map<String, Object>) map.get(mapKey);
        } else {
          Map<String, Object> newMap = new HashMap<String, Object>();
          map.put(mapKey, newMap);
          map = newMap;
        }
      }
    }
    
    map.put(lastKey, value);
  }

  public MapMineLogClient build() {
    MapMineLog mineLog = create();
    return new MapMineLogClient(this.mine, this.mineApi, this.asyncDaoAdapter, mineLog);
  }

  private MapMineLog create() {
    MapMineLog item = new MapMineLog();
    // The log holds the builder's own map, not a copy, so later param calls on this builder also
    // change a log already built.
    item.map = this.map;
    
    formatValue(item.map);
    
    return item;
  }
  
  protected void formatValue(Map<String, Object> target) {
    // Applies only when schema is absent and both action_type and version exist: action_type click
    // with version 1 becomes schema click/1, and version is removed.
    if(!target.containsKey("schema") &&
        target.containsKey("version") &&
        target.containsKey("action_type")) {
      putMap("schema", target.get("action_type") + "/" + target.get("version"), target);
      target.remove("version");
    }
  }

  protected void putDefaultValue(Map<String, Object> target) {
    // A null id leaves only np in id_space and stores user.as_user_id as null.
    String loginDekaUserId = mine.getSettings().getLoginDekaUserId();
    List<String> idSpaces = new ArrayList<String>();
    idSpaces.add(Mine.ID_SPACE_NP);
    if (loginDekaUserId != null) {
      idSpaces.add(Mine.ID_SPACE_AS);
    }
    
    // uuid and time are fixed when the builder is created, not when build runs.
    this.putMap("uuid", UUID.randomUUID().toString(), target);
    this.putMap("time", DateUtil.format(new Date()), target);
    this.putMap("mine_id", mine.mMineId, target);
    this.putMap("platform", PLATFORM, target);
    this.putMap("id_space", idSpaces.toArray(new String[idSpaces.size()]), target);

    this.putMap("client.ip", NetworkAddressHelper.getIpAddress(NetworkAddressHelper.AddressType.values()), target);
    this.putMap("client.os", CLIENT_OS, target);
    this.putMap("client.os_version", android.os.Build.VERSION.RELEASE, target);
    this.putMap("client.device_model", android.os.Build.MODEL, target);
    this.putMap("client.device_id", mine.getSettings().getParrotDeviceId(), target);
    this.putMap("client.ad_id", mine.getSettings().mAdvertisingId, target);
    this.putMap("client.useragent", mine.getSettings().mUserAgent, target);
    
    this.putMap("user.as_user_id", loginDekaUserId, target);
    this.putMap("user.active_user", true, target);
    
    // Gives params such as contents.x an existing map to write into.
    this.putMap("contents", new HashMap<String, Object>(), target);

  }
}
