/*
 * Tells callers whether the device's Android API level, from Build.VERSION.SDK_INT, is at least
 * Lollipop's.
 */
package jp.co.cyberagent.base.util;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class VersionUtil {
    private VersionUtil() {
        //no instantiation.
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
