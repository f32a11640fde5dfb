/*
 * Collects Base configuration in package-visible fields that Base.create reads when create() is
 * called. These are the environment, the debug flag, plugins in the order they were added, an
 * optional completion callback and a name. Only the application context is kept, so an Activity
 * passed in is not retained by the builder.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.base.async.AsyncException;

class BaseBuilderImpl implements BaseBuilder {
    final Context context;
    Base.Environment environment;
    boolean debug;
    final List<Plugin> plugins = new ArrayList<>();
    Callback<Void, AsyncException> callback;
    String name;

    BaseBuilderImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    @NonNull
    public BaseBuilder setEnvironment(Base.Environment environment) {
        this.environment = environment;
        return this;
    }

    @Override
    @NonNull
    public BaseBuilder plugin(Plugin plugin) {
        plugins.add(plugin);
        return this;
    }

    @Override
    @NonNull
    public BaseBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    @NonNull
    @Override
    public Base create() {
        return Base.create(this);
    }

    @NonNull
    @Override
    public Base create(Callback<Void, AsyncException> callback) {
        // The callback is stored before delegating so that Base.create can read it from this
        // builder. A later plain create() keeps whatever callback was stored earlier.
        this.callback = callback;
        return create();
    }
}
