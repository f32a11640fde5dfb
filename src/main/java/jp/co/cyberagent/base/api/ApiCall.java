/*
 * Runs one OkHttp call and turns its response into an Either holding either a parsed, validated
 * success body or an ApiException. executeSync blocks and wraps the outcome in an ApiResult.
 * executeAsync enqueues the call and reports through an ApiCallback, mapping network failures to
 * status 503. Both paths go through convertResponse, which uses the failure class for
 * non-successful, non-redirect responses and the success class otherwise. Bodies are decoded by
 * the BodyParser set with setResponseParser or, without one, by a plain cast of the body text.
 */
package jp.co.cyberagent.base.api;

import android.support.annotation.NonNull;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.dto.ApiFailureResponse;
import jp.co.cyberagent.base.dto.Validatable;
import jp.co.cyberagent.base.util.BLog;

public class ApiCall<TSuccess, TFailure extends ApiFailureResponse> {

    private static final String TAG = ApiCall.class.getSimpleName();
    private final Call mCall;
    private final Class<TSuccess> mSuccessClass;
    private final Class<TFailure> mFailureClass;
    private final String mDomainId;
    /**
     * Optional; while null, parseResponseBody casts the raw JSON string to the target class.
     */
    private BodyParser mBodyParser;

    public ApiCall(Call call, Class<TSuccess> successClass, Class<TFailure> failureClass, String domainId) {
        mCall = call;
        mSuccessClass = successClass;
        mFailureClass = failureClass;
        mDomainId = domainId;
    }

    public ApiCall<TSuccess, TFailure> setResponseParser(BodyParser parser) {
        this.mBodyParser = parser;
        return this;
    }

    @NonNull
    public ApiResult<TSuccess> executeSync() throws IOException {
        // An OkHttp Call can be executed only once, so executeSync and executeAsync exclude each
        // other on the same ApiCall; network IOExceptions are thrown here instead of becoming an
        // ApiException.
        Response response = mCall.execute();
        Either<TSuccess, ApiException> result = convertResponse(response);
        // The body comes from the right side of the Either and the exception from the left side.
        return new ApiResult<>(response, result.right(), result.left());
    }

    public void executeAsync(final ApiCallback<TSuccess> callback) {
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                BLog.d(TAG, "failed request=%s", request);
                BLog.d(TAG, e);
                // A transport failure with no HTTP response at all is reported as status 503 with
                // code "request.failure" and the IOException as its cause.
                final ApiException exception = new ApiException(ApiErrorCode.Status.SERVICE_UNAVAILABLE, "request.failure", mDomainId, e);
                callbackFailure(callback, request, exception);
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                Either<TSuccess, ApiException> result = convertResponse(response);
                if (result.isRight()) {
                    callbackSuccess(callback, response, result.right());
                } else {
                    // Parse and validation failures reach the callback with the response's request
                    // but a null Response, the same shape as a network failure.
                    callbackFailure(callback, response.request(), result.left());
                }
            }
        });
    }

    private Either<TSuccess, ApiException> convertResponse(final Response response) {

        if (response == null) {
            return Either.left(invalidResponseException(mDomainId));
        } else if (!response.isSuccessful() && !response.isRedirect()) {
            final TFailure failure;
            try {
                failure = parseResponseBody(response.body(), mFailureClass);
            } catch (IOException e) {
                return Either.left(invalidResponseException(mDomainId, e));
            }
            // A parsed failure body builds its own exception with the HTTP status. An empty
            // failure body gives status 500 and "response.body.empty" instead, so a 404 with an
            // empty body is reported as 500.
            return failure == null ?
                    Either.<TSuccess, ApiException>left(emptyResponseException(mDomainId)) :
                    Either.<TSuccess, ApiException>left(failure.toException(response.code(), mDomainId));
        } else {
            final TSuccess value;
            try {
                value = parseResponseBody(response.body(), mSuccessClass);
                BLog.d(TAG, "received response=%s, body=%s", response, value);
            } catch (IOException e) {
                return Either.left(invalidResponseException(mDomainId, e));
            }

            // Even a successful response must carry a body; an empty one ends as
            // "response.body.empty".
            if (value == null) {
                return Either.left(emptyResponseException(mDomainId));
            }

            // Only bodies implementing Validatable get this second check; one that parses but
            // reports itself invalid becomes "response.body.invalid".
            if (!isValid(value)) {
                return Either.left(invalidResponseException(mDomainId));
            }

            return Either.right(value);
        }
    }

    private ApiException emptyResponseException(String domainId) {
        return new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "response.body.empty", domainId);
    }

    private ApiException invalidResponseException(String domainId) {
        return new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "response.body.invalid", domainId);
    }

    private ApiException invalidResponseException(String domainId, Throwable e) {
        return new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "response.body.invalid", domainId, e);
    }

    private boolean isValid(TSuccess body) {
        if (body instanceof Validatable) {
            return ((Validatable) body).isValid();
        }
        return true;
    }

    private void callbackFailure(ApiCallback<TSuccess> callback, Request request, ApiException exception) {
        // A null callback is allowed and simply drops the result.
        if (callback != null) {
            callback.onResponse(request, null, Either.<TSuccess, ApiException>left(exception));
        }
    }

    private void callbackSuccess(ApiCallback<TSuccess> callback, Response response, TSuccess success) {
        if (callback != null) {
            callback.onResponse(response.request(), response, Either.<TSuccess, ApiException>right(success));
        }
    }

    private <TResponse> TResponse parseResponseBody(ResponseBody body, Class<TResponse> clazz) throws IOException {
        if (body != null) {
            // string() reads the whole body, which can be consumed only once, so this method must
            // be its only reader.
            final String json = body.string();

            // An empty body string yields null, which convertResponse turns into an empty-response
            // error.
            if (!"".equalsIgnoreCase(json)) {
                // Asking for ResponseBody itself skips parsing and returns the raw text.
                if (clazz != ResponseBody.class) {
                    if (mBodyParser != null) {
                        return mBodyParser.parse(json, clazz);
                    } else {
                        try {
                            // Without a parser this succeeds only when clazz is String or a
                            // supertype of it; any other class becomes an IOException.
                            return clazz.cast(json);
                        } catch (ClassCastException e) {
                            throw new IOException("Incompatible json structure against the specified class: " + clazz.getCanonicalName(), e);
                        }
                    }
                } else {
                    // string() has already drained the body, so a new one holding the same text
                    // is returned.
                    return (TResponse) ResponseBody.create(body.contentType(), json);
                }
            }
        }
        return null;
    }
}
