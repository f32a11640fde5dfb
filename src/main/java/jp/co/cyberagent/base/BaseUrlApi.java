/*
 * Base class for the library's API clients. It resolves the base URL from the environment of the
 * current Base instance, and it adds a User-Agent header to every request when one is configured
 * in the settings.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.squareup.okhttp.Request;

import jp.co.cyberagent.base.api.ApiBase;

/**
 * Baseが提供するAPIクラスの抽象クラス
 */

public abstract class BaseUrlApi extends ApiBase {

    protected static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8";

    @Override
    @NonNull
    public String baseUrl() {
        return baseUrl(Base.to().getEnvironment());
    }

    @NonNull
    protected abstract String baseUrl(@NonNull Base.Environment environment);

    @NonNull
    @Override
    protected Request.Builder newRequest(@NonNull String url) {
        String userAgent = Base.to().mSettings.mUserAgent;
        // A null or empty user agent leaves the request with only the parent's default setup.
        return TextUtils.isEmpty(userAgent)
                ? super.newRequest(url)
                : super.newRequest(url).addHeader("User-Agent", userAgent);
    }
}
