/*
 * Supplies the shared machinery of the Asyncs in this package: a Handler that decides where
 * callbacks run, and the then overloads, each of which returns a ChainedAsync wrapping this
 * instance. A ChainedAsync waits for its source's result and transforms it in handleResult.
 * callbackDone then delivers the new Either on mHandler, running inline when the caller is already
 * on that thread. Callbacks run on the main thread unless callbackOn picks another Handler.
 */
package jp.co.cyberagent.base.async.internal;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Consumer;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.ExceptionFilter;
import jp.co.cyberagent.base.async.Filter;

/**
 * Asyncの共通実装
 */
public abstract class AbstractAsync<T, E extends AsyncException> extends Async<T, E> {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Starts as the shared main-thread handler; ChainedAsync.callbackOn also sets it on every
     * earlier step of the chain.
     */
    protected Handler mHandler = MAIN_HANDLER;

    @Override
    public Async<T, E> callbackOn(Handler handler) {
        // A null handler is ignored and the current one is kept.
        if (handler != null) {
            mHandler = handler;
        }
        return this;
    }

    @Override
    public final void done() {
        done(null);
    }

    /**
     * A null callback, as passed by done(), skips delivery entirely, though the Either has still
     * been computed. Exactly one of the two onResult arguments is non-null.
     */
    protected void callbackDone(final Callback<T, E> callback, final Either<T, E> either) {
        if (callback != null) {
            runOnHandler(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(either.right(), either.left());
                }
            });
        }
    }

    protected final void runOnHandler(Runnable runnable) {
        // Comparing threads avoids a post, and the extra turn of the message loop, when the caller
        // is already on the target thread; delivery is then synchronous.
        if (mHandler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run(); // currentThread == specified thread -> run immediately
        } else {
            mHandler.post(runnable);
        }
    }

    @Override
    @NonNull
    public <TOut> Async<TOut, E> then(@NonNull final Filter<T, TOut> filter) {
        return new ChainedAsync<T, TOut, E, E>(this) {
            @Override
            void handleResult(Either<T, E> result, Callback<TOut, E> to) {
                callbackDone(to, result.mapRight(filter));
            }
        };
    }

    @Override
    @NonNull
    public <EOut extends AsyncException> Async<T, EOut> then(@NonNull final ExceptionFilter<E, EOut> exceptionFilter) {
        return new ChainedAsync<T, T, E, EOut>(this) {
            @Override
            void handleResult(Either<T, E> result, Callback<T, EOut> to) {
                callbackDone(to, result.mapLeft(exceptionFilter));
            }
        };
    }

    @Override
    @NonNull
    public <TOut> Async<TOut, E> then(@NonNull final AsyncFilter<T, TOut, E> asyncFilter) {
        return new ChainedAsync<T, TOut, E, E>(this) {
            @Override
            void handleResult(Either<T, E> result, Callback<TOut, E> to) {
                if (result.isRight()) {
                    // The inner Async delivers straight to to, so its own handler, not this one,
                    // decides where the final callback runs.
                    asyncFilter.filterAsync(result.right()).done(to);
                } else {
                    callbackDone(to, Either.<TOut, E>left(result.left()));
                }
            }
        };
    }

    @Override
    @NonNull
    public <TOut, EOut extends AsyncException> Async<TOut, EOut> then(@NonNull final BiFilter<T, E, Async<TOut, EOut>> biFilter) {
        return new ChainedAsync<T, TOut, E, EOut>(this) {
            @Override
            void handleResult(Either<T, E> result, Callback<TOut, EOut> to) {
                // One argument is always null. The filter must return a non-null Async, which
                // alone decides the outcome, so a failure can be turned into a success.
                biFilter.filter(result.right(), result.left()).done(to);
            }
        };
    }

    @Override
    @NonNull
    public Async<Void, E> then(@NonNull final Consumer<T> consumer) {
        // Built on the Filter overload and returns VOID, so success yields a non-null right and
        // failures pass through.
        return then(new Filter<T, Void>() {
            @Override
            public Void filter(T value) {
                consumer.consume(value);
                return Async.VOID;
            }
        });
    }
}
