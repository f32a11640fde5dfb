/*
 * Process-wide singleton that holds settings, registered plugins and an executor. with() returns a
 * real builder only before setup. create() stores the singleton and starts initialization on the
 * main thread through the executor, and completeInitialize() later reports the outcome. Callbacks
 * added before completion are queued and fired once; callbacks added afterwards are answered at
 * once with the stored result. destroy() tears down the executor and clears the singleton so a new
 * setup can happen.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.plugin.AmebaAuthInterface;
import jp.co.cyberagent.base.plugin.DekaAuthInterface;
import jp.co.cyberagent.base.plugin.ParrotInterface;
import jp.co.cyberagent.base.util.BLog;

public class Base {

    private static final String TAG = Base.class.getSimpleName();
    /**
     * Bound to the main looper, so work posted to it runs on the UI thread.
     */
    static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static Base sBase;

    /**
     * Keyed by each plugin's exact runtime class. Registering two plugins of the same class keeps
     * the later one.
     */
    final Map<Class<? extends Plugin>, Plugin> mPlugins = new ConcurrentHashMap<>();
    final BaseSettings mSettings;
    final ExecutorHandler mBaseExecutor;
    private final Context mContext;
    private List<Callback<Void, AsyncException>> mBaseCreationCallbacks;
    private boolean mInitialized;
    private AsyncException mInitializeError;

    Base(BaseBuilderImpl builder) {
        mContext = builder.context;
        mSettings = new BaseSettings(builder.debug, builder.environment);
        mSettings.mAppUserAgent = builder.name;
        // A plugin implementing several interfaces fills each matching slot. If two plugins
        // implement the same interface, the one registered later wins.
        for (Plugin p : builder.plugins) {
            mPlugins.put(p.getClass(), p);
            if (p instanceof DekaAuthInterface) {
                mSettings.mDekaAuth = (DekaAuthInterface) p;
            }
            if (p instanceof AmebaAuthInterface) {
                mSettings.mAmebaAuth = (AmebaAuthInterface) p;
            }
            if (p instanceof ParrotInterface) {
                mSettings.mParrot = (ParrotInterface) p;
            }
        }
        mBaseExecutor = new ExecutorHandler();
        mBaseCreationCallbacks = new ArrayList<Callback<Void, AsyncException>>();
        // The builder's callback may be null. completeInitialize() skips null entries.
        mBaseCreationCallbacks.add(builder.callback);
        BLog.setLoggable(mSettings.mIsDebug);
    }

    public static BaseBuilder with(@NonNull Context context) {
        // Once an instance exists, a NoOpBaseBuilder is returned instead of a builder that would
        // create a new one.
        return isSetup() ? new NoOpBaseBuilder() : new BaseBuilderImpl(context);
    }

    public static boolean isSetup() {
        return sBase != null;
    }

    static Base create(BaseBuilderImpl builder) {
        // The singleton is assigned before initialization starts, so code that runs during
        // initialization can already reach it through to().
        sBase = new Base(builder);
        sBase.executeInitialize();
        return sBase;
    }

    @NonNull
    public static Base to() {
        // Throws before create() and after destroy(), because both leave sBase null.
        if (!isSetup()) {
            throw new IllegalArgumentException("Base is not created.");
        }
        return sBase;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(300)
                .append(TAG)
                .append(":{")
                .append("settings=").append(mSettings);
        sb.append(", plugins=");
        // With no plugins the text ends in "plugins=" and nothing more. Each listed class name is
        // followed by ", ", including the last one.
        if (!mPlugins.isEmpty()) {
            sb.append("[");
            for (Map.Entry<Class<? extends Plugin>, Plugin> entry : mPlugins.entrySet()) {
                sb.append(entry.getKey().getCanonicalName()).append(", ");
            }
            sb.append("]");
        }
        sb.append("}");
        return sb.toString();
    }

    private Base executeInitialize() {
        mBaseExecutor.startOnMainThread(this);
        return this;
    }

    /**
     * Shares the lock with completeInitialize(), so each callback is either queued before
     * completion or answered after it, and fires exactly once.
     */
    public synchronized void addInitializeCallback(Callback<Void, AsyncException> callback) {
        if (mInitialized) {
            // Success passes Async.VOID with a null error. Failure passes null data together with
            // the stored error.
            Void result = mInitializeError != null ? null : Async.VOID;
            callback.onResult(result, mInitializeError);
        } else {
            mBaseCreationCallbacks.add(callback);
        }
    }

    synchronized void completeInitialize(AsyncException error) {
        for (Callback<Void, AsyncException> callback : mBaseCreationCallbacks) {
            if (callback != null) {
                Void result = error != null ? null : Async.VOID;
                callback.onResult(result, error);
            }
        }
        // The list is cleared and the flag set while the lock is still held, so a callback added
        // later is answered directly and not queued again.
        mBaseCreationCallbacks.clear();
        mInitializeError = error;
        mInitialized = true;
    }

    Context getContext() {
        return mContext;
    }

    BaseSettings getSettings() {
        return mSettings;
    }

    ExecutorHandler getExecutor() {
        return mBaseExecutor;
    }

    @Nullable
    String getAdvertisingId() {
        return mSettings.mAdvertisingId;
    }

    public static void destroy() {
        if (sBase != null) {
            sBase.mBaseExecutor.destroy(sBase);
            sBase = null;
        }
    }

    public Environment getEnvironment() {
        return mSettings.mEnvironment;
    }

    <T extends Plugin> T getPlugin(@NonNull Class<T> tClass) {
        // A null class, an unregistered class, or a stored plugin of another type all throw
        // PluginException. hasPlugin() can check first, though it tests only the key.
        if (tClass == null) {
            throw new PluginException();
        }
        Plugin plugin = mPlugins.get(tClass);
        if (!tClass.isInstance(plugin)) {
            throw new PluginException();
        }
        return (T) plugin;
    }

    <T extends Plugin> boolean hasPlugin(@NonNull Class<T> clazz) {
        return mPlugins.containsKey(clazz);
    }

    public enum Environment {
        PRODUCT, STAGING
    }
}
