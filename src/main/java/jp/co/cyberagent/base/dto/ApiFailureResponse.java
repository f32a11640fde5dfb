/*
 * Contract for turning a failed API response into an ApiException, optionally keeping the
 * underlying throwable.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.api.ApiException;

/**
 * エラーハンドルインターフェース
 */
public interface ApiFailureResponse {
    ApiException toException(int statusCode, String message);
    ApiException toException(int statusCode, String message, Throwable throwable);
}
