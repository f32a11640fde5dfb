/*
 * Wraps one key string, counted as valid only when it is neither null nor empty.
 */
package jp.co.cyberagent.base.dto;

import android.text.TextUtils;

public class ParrotMigrationKey extends Loggable implements Validatable {
    public String key;

    public boolean isValid() {
        return !TextUtils.isEmpty(key);
    }
}
