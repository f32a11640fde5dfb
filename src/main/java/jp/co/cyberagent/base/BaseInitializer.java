/*
 * Runs SDK startup in two stages. initialize reads the WebView user agent, starts network
 * monitoring, calls create on each registered plugin, hooks the activity lifecycle callbacks and
 * hands off to the executor. initializeAsync then extends the user agent, fetches the advertising
 * ID, starts every plugin and reports the combined outcome through completeInitialize. The async
 * stage builds on mUserAgent already holding the WebView default written by the first stage.
 */
package jp.co.cyberagent.base;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.VersionUtil;

final class BaseInitializer {
    private static final String logTag = BaseInitializer.class.getSimpleName();

    private BaseInitializer() {
        //no instantiation.
    }

    //CHECKSTYLE:OFF
    public static void initialize(Base base, ExecutorHandler executor) {
        Context context = base.getContext();
        initCookieSync(context);
        // This default is the base that buildUserAgent later appends to.
        base.mSettings.mUserAgent = getDefaultUserAgent(context);
        NetworkAddressHelper.startMonitor(context);

        // Null plugin entries in the map are skipped, here and in initializeAsync.
        for (Map.Entry<Class<? extends Plugin>, Plugin> p : base.mPlugins.entrySet()) {
            Plugin plugin = p.getValue();
            if (plugin != null) {
                plugin.create(context, base);
            }
        }

        ((Application)context).registerActivityLifecycleCallbacks(
                new LifecycleHandler());
        executor.requestInitialize(base);
    }

    public static void initializeAsync(final Base base) {
        final Context context = base.getContext();
        final BaseSettings settings = base.mSettings;
        // Appends to the value set in initialize, so initialize must run first.
        settings.mUserAgent = buildUserAgent(base.getContext(), settings);
        // Null when Play services cannot supply an ID.
        settings.mAdvertisingId = AdvertisingIdHelper.getAdvertisingId(context);
        List<Async<Void, AsyncException>> tasks = new ArrayList<>();
        for (Map.Entry<Class<? extends Plugin>, Plugin> p : base.mPlugins.entrySet()) {
            Plugin plugin = p.getValue();
            if (plugin != null) {
                tasks.add(plugin.start(context, base));
            }
        }

        // completeInitialize gets the exception, or null on success, in both branches.
        Async.all(tasks).done(new Callback<List<Void>, AsyncException>() {
            @Override
            public void onResult(List<Void> voids, AsyncException e) {
                if (e != null) {
                    BLog.e(logTag, "Base initialization failed with exception: %s", e);
                } else {
                    BLog.d(logTag, "Base initialization succeeded: %s", base);
                }
                base.completeInitialize(e);
            }
        });
    }
    //CHECKSTYLE:ON

    public static void stopNetworkMonitor() {
        NetworkAddressHelper.stopMonitor();
    }

    @SuppressWarnings("deprecation")
    private static void initCookieSync(Context context) {
        // The deprecated CookieSyncManager is only created on releases before Lollipop.
        if (!VersionUtil.isLollipopOrLater()) {
            CookieSyncManager.createInstance(context);
        }
    }

    private static String getDefaultUserAgent(Context context) {
        // A throwaway WebView is created only to read its user agent, then destroyed to release
        // it.
        WebView webView = new WebView(context);
        String userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();
        return userAgent;
    }

    private static String buildUserAgent(Context context,
                                         BaseSettings settings) {
        // Example: default "UA", app agent "App/2", a null parrot app ID and version "3.0" give
        // "UA App/2 CaBase/1.0 (1.1.25;;3.0)". An empty app agent drops both the space and the app
        // part.
        StringBuilder builder = new StringBuilder(300);
        builder.append(settings.mUserAgent);
        if (!TextUtils.isEmpty(settings.mAppUserAgent)) {
            builder.append(' ').append(settings.mAppUserAgent);
        }

        String parrotAppId = settings.getParrotAppId();
        String versionName = Util.getVersionName(context);
        builder.append(" CaBase/1.0 (")
                .append("1.1.25").append(';')
                .append(parrotAppId == null ? "" : parrotAppId).append(';')
                .append(versionName == null ? "" : versionName).append(')');

        return builder.toString();
    }
}
