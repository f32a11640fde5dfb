/*
 * Wraps a token string; isValid is false for null or an empty string.
 */
package jp.co.cyberagent.base.dto;

import android.text.TextUtils;

public class ParrotUserToken extends Loggable implements Validatable {
    public String token;

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(token);
    }
}
