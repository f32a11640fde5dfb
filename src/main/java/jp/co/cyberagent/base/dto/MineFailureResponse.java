/*
 * Error mapper that wraps the status code and reason of a failed response in a BaseApiException,
 * passing the throwable along in the second overload.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.BaseApiException;
import jp.co.cyberagent.base.api.ApiException;

public class MineFailureResponse implements ApiFailureResponse {
    @Override
    public ApiException toException(int statusCode, String reason) {
        return new BaseApiException(statusCode, reason);
    }

    @Override
    public ApiException toException(int statusCode, String reason, Throwable throwable) {
        return new BaseApiException(statusCode, reason, throwable);
    }
}
