/*
 * Deprecated error mapper that turns the status code and message of a failed ad response into a
 * DeprecatedApiException, with or without a cause.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.DeprecatedApiException;
import jp.co.cyberagent.base.api.ApiException;

/**
 * Cross Media広告系レスポンスのエラーハンドルクラス
 * @deprecated 非推奨のクラスです。
 */
@Deprecated
public class AdCrossFailureResponse implements ApiFailureResponse {

    @Override
    public ApiException toException(int statusCode, String message) {
        return new DeprecatedApiException(statusCode, message);
    }

    /**
     * This overload passes the throwable on to the exception together with the status and message.
     */
    @Override
    public ApiException toException(int statusCode, String message, Throwable throwable) {
        return new DeprecatedApiException(statusCode, message, throwable);
    }
}
