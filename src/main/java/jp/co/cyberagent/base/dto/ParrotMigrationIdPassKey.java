/*
 * Holds an id, pass and key; isValid needs non-empty id and pass but never checks key.
 */
package jp.co.cyberagent.base.dto;

import android.text.TextUtils;

public class ParrotMigrationIdPassKey extends Loggable implements Validatable {
    public String id;
    public String pass;
    public String key;

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(pass);
    }
}
