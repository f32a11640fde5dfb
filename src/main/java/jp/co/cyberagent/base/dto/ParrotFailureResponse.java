/*
 * Error body from a failed response; its code and message are combined with the caller's status
 * code and reason into a ParrotException.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.ParrotException;
import jp.co.cyberagent.base.api.ApiException;

/**
 * Parrot系レスポンスのエラーハンドルクラス
 */
public class ParrotFailureResponse extends Loggable implements ApiFailureResponse {
    public String message;
    public String code;

    @Override
    public ApiException toException(int statusCode, String reason) {
        // Uses this object's own code and message together with the status and reason passed in by
        // the caller.
        return new ParrotException(statusCode, code, message, reason);
    }

    @Override
    public ApiException toException(int statusCode, String reason, Throwable throwable) {
        return new ParrotException(statusCode, code, message, reason, throwable);
    }
}
