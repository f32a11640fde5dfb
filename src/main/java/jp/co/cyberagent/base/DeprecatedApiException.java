/*
 * ApiException variant that carries only a code, a message and an optional cause, and passes null
 * for the parent's second argument.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiException;

@Deprecated
public class DeprecatedApiException extends ApiException {
    public DeprecatedApiException(int code, String message) {
        super(code, null, message);
    }

    public DeprecatedApiException(int code, String message, Throwable cause) {
        super(code, null, message, cause);
    }
}
