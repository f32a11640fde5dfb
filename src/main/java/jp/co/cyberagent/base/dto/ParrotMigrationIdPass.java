/*
 * Migration id and password pair, valid only when both are non-null and non-empty, as checked by
 * TextUtils.isEmpty.
 */
package jp.co.cyberagent.base.dto;

import android.text.TextUtils;

public class ParrotMigrationIdPass extends Loggable implements Validatable {
    public String id;
    public String pass;

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(pass);
    }
}
