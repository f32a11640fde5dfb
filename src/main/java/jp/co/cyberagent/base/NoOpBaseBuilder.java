/*
 * BaseBuilder whose setters ignore their arguments and return the same builder, so calls can still
 * be chained. Both create methods return the instance from Base.to() without configuring anything,
 * and the callback passed to create is dropped without being called.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import jp.co.cyberagent.base.async.AsyncException;

/**
 * {@link BaseBuilder}の実装。全ての機能がNoOpとなる。
 */

class NoOpBaseBuilder implements BaseBuilder {

    @NonNull
    @Override
    public BaseBuilder setEnvironment(Base.Environment environment) {
        return this;
    }

    @NonNull
    @Override
    public BaseBuilder plugin(Plugin plugin) {
        return this;
    }

    @NonNull
    @Override
    public BaseBuilder setDebug(boolean debug) {
        return this;
    }

    @NonNull
    @Override
    public Base create() {
        return Base.to();
    }

    @NonNull
    @Override
    public Base create(Callback<Void, AsyncException> callback) {
        return create();
    }
}
