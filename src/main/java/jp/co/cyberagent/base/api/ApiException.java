/*
 * Carries an API error as a numeric status, a string code and the identifier of the domain that
 * raised it, and can wrap the Throwable that caused it. It is the failure type of both ApiAsync
 * and FilteredAsync.
 */
package jp.co.cyberagent.base.api;

import android.support.annotation.NonNull;

import jp.co.cyberagent.base.async.AsyncException;

public class ApiException extends AsyncException {

    private final int mStatus;
    private final String mCode;
    private final String mDomainId;

    public ApiException(final int status, @NonNull final String code, @NonNull final String domainId) {
        mStatus = status;
        mCode = code;
        mDomainId = domainId;
    }

    public ApiException(final int status, @NonNull final String code, @NonNull final String domainId, @NonNull final Throwable e) {
        // Only this constructor records a cause; the other leaves it unset.
        super(e);
        mStatus = status;
        mCode = code;
        mDomainId = domainId;
    }

    public int getStatus() {
        return mStatus;
    }

    @NonNull
    public String getCode() {
        return mCode;
    }

    @NonNull
    public String getDomainId() {
        return mDomainId;
    }

    public boolean isClientError() {
        // True only for 400 through 499, so 408 counts as a client error and 503 does not.
        return mStatus >= 400 && mStatus < 500;
    }

    @Override
    public String toString() {
        return "ApiException{" +
                "status=" + mStatus +
                ", code=\"" + mCode + '\"' +
                ", domainId=\"" + mDomainId + '\"' +
                '}';
    }
}
