/*
 * Holds a uid string, valid only when it is neither null nor empty.
 */
package jp.co.cyberagent.base.dto;

import android.text.TextUtils;

public class ParrotUserId extends Loggable implements Validatable {
    public String uid;

    public boolean isValid() {
        return !TextUtils.isEmpty(uid);
    }
}
