/*
 * Device id and token pair, valid only when both are non-null and non-empty, as checked by
 * TextUtils.isEmpty.
 */
package jp.co.cyberagent.base.dto;

import android.text.TextUtils;

public class ParrotDevice extends Loggable implements Validatable {

    public String id;
    public String token;

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(token);
    }
}
