/*
 * Holds the debug flag and environment, plus the plugins that supply login and device ids, and the
 * advertising and user-agent strings. Base fills the plugin slots while it is constructed. Each
 * getter returns null when the matching plugin is not registered.
 */
package jp.co.cyberagent.base;

import android.support.annotation.Nullable;

import jp.co.cyberagent.base.plugin.AmebaAuthInterface;
import jp.co.cyberagent.base.plugin.DekaAuthInterface;
import jp.co.cyberagent.base.plugin.ParrotInterface;

public class BaseSettings {

    final boolean mIsDebug;
    final Base.Environment mEnvironment;

    DekaAuthInterface mDekaAuth;
    AmebaAuthInterface mAmebaAuth;
    ParrotInterface mParrot;

    /**
     * Package-private and mutable, so other classes in this package assign these values after
     * construction.
     */
    String mAdvertisingId;
    String mUserAgent;
    String mAppUserAgent;

    BaseSettings(boolean isDebug, Base.Environment environment) {
        mIsDebug = isDebug;
        mEnvironment = environment;
    }

    /**
     * Prints only the debug flag, environment and user agent. No ids or advertising id appear in
     * the output.
     */
    @Override
    public String toString() {
        return new StringBuilder(300)
                .append("BaseSettings").append(":{")
                .append("isDebug=").append(mIsDebug)
                .append(", environment=").append(mEnvironment)
                .append(", userAgent=").append(mUserAgent)
                .append("}")
                .toString();
    }

    /**
     * DekaAuthから取得したDeka UserIdを返します。 DekaAuthが設定されていない場合はnullが返ります。
     *
     * @return DekaUserId or null.
     */
    @Nullable
    public String getLoginDekaUserId() {
        return mDekaAuth == null ? null : mDekaAuth.getLoginUserId();
    }

    @Nullable
    public String getLoginAmebaId() {
        return mAmebaAuth == null ? null : mAmebaAuth.getLoginAmebaId();
    }

    @Nullable
    public String getParrotAppId() {
        return mParrot == null ? null : mParrot.getAppId();
    }

    @Nullable
    public String getParrotDeviceId() {
        return mParrot == null ? null : mParrot.getDeviceId();
    }
}
