/*
 * Wraps one ApiCall as an Async whose result is the call's asynchronous outcome. The outcome is
 * either delivered directly or passed through an ApiFilter first. done starts the HTTP request and
 * hands the Either produced by ApiCall to the base class's callbackDone. then instead returns a
 * FilteredAsync over the same call.
 */
package jp.co.cyberagent.base.api;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.internal.AbstractAsync;
import jp.co.cyberagent.base.dto.ApiFailureResponse;

public class ApiAsync<TSuccess, TFailure extends ApiFailureResponse> extends AbstractAsync<TSuccess, ApiException> {

    private ApiCall<TSuccess, TFailure> mApiCall;

    public ApiAsync(ApiCall<TSuccess, TFailure> apiCall) {
        mApiCall = apiCall;
    }

    public static <TSuccess, TFailure extends ApiFailureResponse> ApiAsync<TSuccess, TFailure> when(ApiCall<TSuccess, TFailure> apiCall) {
        return new ApiAsync<>(apiCall);
    }

    @Override
    public void done(final Callback<TSuccess, ApiException> callback) {
        // A new request is enqueued on every done call, and the callback is completed from
        // OkHttp's callback thread.
        mApiCall.executeAsync(new ApiCallback<TSuccess>() {
            @Override
            public void onResponse(Request request, Response response, Either<TSuccess, ApiException> result) {
                callbackDone(callback, result);
            }
        });
    }

    /**
     * Nothing runs here; the returned FilteredAsync starts the same ApiCall only when its own done
     * is invoked.
     */
    public <TSuccessOut> Async<TSuccessOut, ApiException> then(final ApiFilter<TSuccess, TSuccessOut> filter) {
        return new FilteredAsync<>(mApiCall, filter);
    }
}
