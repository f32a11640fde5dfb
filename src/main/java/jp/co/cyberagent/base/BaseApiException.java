/*
 * Builds API errors raised by the SDK itself from a status code and message, with an optional
 * cause, always passing null as the middle ApiException argument.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import jp.co.cyberagent.base.api.ApiException;

public class BaseApiException extends ApiException {
    public BaseApiException(int statusCode, @NonNull String statusMessage) {
        super(statusCode, null, statusMessage);
    }

    public BaseApiException(int statusCode,
                            @NonNull String statusMessage,
                            @NonNull Throwable cause) {
        super(statusCode, null, statusMessage, cause);
    }
}
