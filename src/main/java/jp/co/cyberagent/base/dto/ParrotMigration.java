/*
 * Migration token and key pair, valid only when both are non-null and non-empty, as checked by
 * TextUtils.isEmpty.
 */
package jp.co.cyberagent.base.dto;

import android.text.TextUtils;

public class ParrotMigration extends Loggable implements Validatable {
    public String token;
    public String key;

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(key);
    }
}
