/*
 * Persists SDK-wide state in one private preference file: the last seen device info, the app
 * version name, a one-time migration flag and a device connect token. Each create call builds a
 * new wrapper over the same file, so values written through one instance can be read through any
 * other.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import jp.co.cyberagent.base.util.SharedPreferenceHelper;

/**
 * Wrapper over the "cabase" preference file in private mode; each getter returns its default
 * when the key is unset.
 */
class AppPreferences extends SharedPreferenceHelper {

    private AppPreferences(Context context) {
        super(context, "cabase", Context.MODE_PRIVATE);
    }

    public static AppPreferences create(Context context) {
        return new AppPreferences(context);
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        putObject("device_info", deviceInfo);
    }

    public DeviceInfo getDeviceInfo() {
        return getObject("device_info", DeviceInfo.class);
    }

    public void setAppVersionName(String versionName) {
        putString("app_version_name", versionName);
    }

    public String getAppVersionName() {
        return getString("app_version_name", "");
    }

    public void markOldParrotMigrated() {
        putBoolean("old_parrot_migration", true);
    }

    /**
     * Returns a boxed Boolean built from the primitive default, which stays false until
     * markOldParrotMigrated has run once.
     */
    public Boolean isOldParrotMigrated() {
        return getBoolean("old_parrot_migration", false);
    }

    public void setDeviceConnect(String deviceToken) {
        putString("device_connect", deviceToken);
    }

    /**
     * After the key is removed, getDeviceConnect returns the empty string again, the same as when
     * it was never set.
     */
    public void clearDeviceConnect() {
        remove("device_connect");
    }

    public String getDeviceConnect() {
        return getString("device_connect", "");
    }
}
