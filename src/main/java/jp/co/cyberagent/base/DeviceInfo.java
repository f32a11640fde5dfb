/*
 * Snapshot of the device model, the OS release and a fixed OS name, taken from Build. matches
 * compares all three fields null-safely, so two nulls count as equal, and a null argument never
 * matches.
 */
package jp.co.cyberagent.base;

import android.os.Build;
import android.text.TextUtils;

class DeviceInfo {
    public String model;
    public String osVersion;
    public String osName;

    public static DeviceInfo fromDevice() {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.model = Build.MODEL;
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.osName = "Android";
        return deviceInfo;
    }

    public boolean matches(DeviceInfo deviceInfo) {
        return deviceInfo != null
                && TextUtils.equals(model, deviceInfo.model)
                && TextUtils.equals(osVersion, deviceInfo.osVersion)
                && TextUtils.equals(osName, deviceInfo.osName);
    }
}
