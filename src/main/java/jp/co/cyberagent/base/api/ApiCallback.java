/*
 * Receives the outcome of ApiCall.executeAsync; on failure the Response argument is null and the
 * Either holds an ApiException.
 */
package jp.co.cyberagent.base.api;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import jp.co.cyberagent.base.async.Either;

public interface ApiCallback<TResponse> {
    void onResponse(Request request, Response response,
                    Either<TResponse, ApiException> result);
}
