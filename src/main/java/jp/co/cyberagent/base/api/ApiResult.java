/*
 * Holds the outcome of ApiCall.executeSync: the raw response plus either a parsed body or an
 * ApiException.
 */
package jp.co.cyberagent.base.api;

import com.squareup.okhttp.Response;

public class ApiResult<T> {
    private final Response response;
    private final T body;
    private final ApiException exception;

    public ApiResult(Response response, T body, ApiException exception) {
        this.response = response;
        this.body = body;
        this.exception = exception;
    }
}
