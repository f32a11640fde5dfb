/*
 * One step in a chain: it holds the previous Async and, when done is called, asks that source for
 * its result and passes it to handleResult, which each then overload in AbstractAsync defines.
 * Calls travel back to the first Async, and results travel forward.
 */
package jp.co.cyberagent.base.async.internal;

import android.os.Handler;
import android.support.annotation.NonNull;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;

abstract class ChainedAsync<TIn, TOut, EIn extends AsyncException, EOut extends AsyncException> extends AbstractAsync<TOut, EOut> {
    private final Async<TIn, EIn> source;

    ChainedAsync(@NonNull Async<TIn, EIn> source) {
        this.source = source;
    }

    @Override
    public final void done(final Callback<TOut, EOut> to) {
        // The source is started on this step's handler thread, so a DeferredAsync source runs its
        // task there, on the main thread by default.
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                source.done(new Callback<TIn, EIn>() {
                    @Override
                    public void onResult(TIn value, EIn error) {
                        // The source reports (value, error); leftFavored rebuilds the Either, with
                        // the error winning.
                        handleResult(Either.leftFavored(error, value), to);
                    }
                });
            }
        });
    }

    @Override
    public Async<TOut, EOut> callbackOn(Handler handler) {
        // Setting the source too makes every earlier step use the same handler.
        source.callbackOn(handler);
        return super.callbackOn(handler);
    }

    abstract void handleResult(Either<TIn, EIn> result, Callback<TOut, EOut> to);
}
