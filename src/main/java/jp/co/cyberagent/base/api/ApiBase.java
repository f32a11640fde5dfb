/*
 * Base for API endpoint classes: subclasses supply baseUrl and domainIdentifier. They build URLs
 * with newUri and requests with newRequest, then turn a request builder into an ApiCall with
 * newCall. All instances share one OkHttpClient and one JSON body parser, and the client's cookies
 * are kept by WebCookieHandler in the Android web cookie store.
 */
package jp.co.cyberagent.base.api;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import jp.co.cyberagent.base.dto.ApiFailureResponse;
import jp.co.cyberagent.base.util.BLog;

public abstract class ApiBase implements ApiEndpoint {

    private static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient();
    private static final BodyParser GSON_PARSER = new JsonBodyParser();
    private static final String TAG = ApiBase.class.getSimpleName();

    static {
        // Runs once when the class loads, so every call made through okHttpClient reads and writes
        // cookies through the WebView CookieManager.
        OK_HTTP_CLIENT.setCookieHandler(new WebCookieHandler());
    }

    @NonNull
    protected static OkHttpClient okHttpClient() {
        return OK_HTTP_CLIENT;
    }

    /**
     * Turns null into an empty string and returns any other value unchanged; for example
     * toHeaderValue(null) gives "".
     */
    protected static String toHeaderValue(String str) {
        return str == null ? "" : str;
    }

    protected ApiBase() {
    }

    @NonNull
    protected abstract String domainIdentifier();

    protected <TTo, TFailure extends ApiFailureResponse> ApiCall<TTo, TFailure> newCall(@NonNull Request.Builder builder, @NonNull Class<TTo> successClazz, @NonNull Class<TFailure> failureClazz) {
        Request request = builder.build();
        BLog.d(TAG, "call new request=%s", request);
        // The domain identifier is read now and tagged onto every ApiException this call produces,
        // and the JSON parser is attached so bodies are decoded into successClazz or failureClazz.
        return new ApiCall<>(okHttpClient().newCall(request), successClazz, failureClazz, domainIdentifier()).setResponseParser(GSON_PARSER);
    }

    @NonNull
    protected Request.Builder newRequest(@NonNull String url) {
        return new Request.Builder().url(url);
    }

    @NonNull
    protected UriBuilder newUri(@Nullable String path) {
        return new UriBuilder(baseUrl()).appendPath(path);
    }

    public static class UriBuilder {

        private Uri.Builder builder;

        /**
         * Starts from the parsed base URL, so paths and query parameters appended later extend it.
         */
        private UriBuilder(@NonNull String url) {
            builder = Uri.parse(url).buildUpon();
        }

        @NonNull
        public UriBuilder appendPath(@Nullable String newPath) {
            if (newPath != null) {
                // The path is appended as already encoded, so any escaping it needs must be done
                // before; a null path leaves the URL unchanged.
                builder = builder.appendEncodedPath(newPath);
            }
            return this;
        }

        @NonNull
        public UriBuilder appendQueryParameter(@NonNull String key, @Nullable String value) {
            // A null value drops the whole parameter instead of adding an empty one, so optional
            // values can be passed without a check.
            if (value != null) {
                builder = builder.appendQueryParameter(key, value);
            }
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            return builder.toString();
        }
    }

}
