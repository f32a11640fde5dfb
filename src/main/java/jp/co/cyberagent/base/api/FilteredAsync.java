/*
 * Runs an ApiCall asynchronously and maps its success value through an ApiFilter before
 * completing, which is how ApiAsync.then changes the result type. Each done call enqueues the
 * request and builds a fresh Filter bound to that request's Response.
 */
package jp.co.cyberagent.base.api;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.internal.AbstractAsync;
import jp.co.cyberagent.base.dto.ApiFailureResponse;

class FilteredAsync<TSuccess, TSuccessOut, TFailure extends ApiFailureResponse>
        extends AbstractAsync<TSuccessOut, ApiException> {

    private final ApiFilter<TSuccess, TSuccessOut> filter;
    private final ApiCall<TSuccess, TFailure> apiCall;

    FilteredAsync(final ApiCall<TSuccess, TFailure> apiCall,
                  final ApiFilter<TSuccess, TSuccessOut> filter) {
        this.filter = filter;
        this.apiCall = apiCall;
    }


    @Override
    public void done(final Callback<TSuccessOut, ApiException> callback) {
        apiCall.executeAsync(new ApiCallback<TSuccess>() {
            @Override
            public void onResponse(final Request request,
                                   final Response response,
                                   final Either<TSuccess, ApiException> result) {
                // create runs for every outcome and receives a null Response when the call failed;
                // mapRight then converts the success side to TSuccessOut.
                callbackDone(callback, result.mapRight(filter.create(response)));
            }
        });
    }
}
