/*
 * Wraps one named SharedPreferences file opened in the constructor. Objects are written as a JSON
 * string by putObject and read back by getObject through JsonUtil.
 */
package jp.co.cyberagent.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/**
 * Named SharedPreferences file; objects are kept as JSON through JsonUtil.
 */
public class SharedPreferenceHelper {
    private final SharedPreferences mPreferences;

    public SharedPreferenceHelper(Context context, String name, int mode) {
        // The mode is passed to getSharedPreferences as it is.
        mPreferences = context.getSharedPreferences(name, mode);
    }

    public void putObject(String key, Object value) {
        putString(key, JsonUtil.toJson(value));
    }

    /**
     * Returns null when the key is missing or its JSON can't be read.
     */
    public <T> T getObject(String key, Class<T> clazz) {
        try {
            // A missing key yields null from getString, and toObject returns null without parsing.
            return JsonUtil.toObject(getString(key, null), clazz);
        } catch (IOException e) {
            return null;
        }
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once, so getString sees them, and writes to disk
        // in the background.
        mPreferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
