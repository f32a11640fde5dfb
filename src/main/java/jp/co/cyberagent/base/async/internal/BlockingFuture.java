/*
 * Lets one thread wait, with a timeout, for a result that another thread supplies. complete
 * records the Either and releases a one-count latch. awaitResult waits on the latch and then,
 * under the same lock, turns a missing completion or missing result into a left AsyncException.
 */
package jp.co.cyberagent.base.async.internal;

import android.support.annotation.NonNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.util.BLog;

/**
 * Async内部で利用するFuture
 */
public class BlockingFuture<V> {
    private static final String TAG = BlockingFuture.class.getSimpleName();
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Maximum wait in awaitResult; the no-argument constructor uses 5000 ms.
     */
    private final int timeoutMillis;
    private volatile boolean completed;
    private volatile Either<V, AsyncException> result;

    public BlockingFuture(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public BlockingFuture() {
        this(5 * 1000);
    }

    @NonNull
    public Either<V, AsyncException> awaitResult() {
        try {
            // The boolean from await is not used; completed, read below, tells a timeout apart
            // from a completion.
            latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return Either.left(new AsyncException("CountDownLatch await failed", e));
        }
        // Locking here waits out a complete() that has counted down but not yet stored its result,
        // so completed and result are read together.
        synchronized (this) {
            if (!completed) {
                BLog.w(TAG, "Invocation timeout");
                return Either.<V, AsyncException>left(new AsyncException("Invocation timeout"));
            } else if (result == null) {
                BLog.w(TAG, "Value is null");
                return Either.<V, AsyncException>left(new AsyncException("Value is null"));
            } else {
                return result;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends AsyncException> void complete(@NonNull Either<V, E> either) {
        synchronized (this) {
            latch.countDown();
            completed = true;
            // The identity mapLeft only widens the error type to AsyncException, which is what
            // makes the unchecked cast hold.
            result = (Either<V, AsyncException>) either.mapLeft(new Filter<E, AsyncException>() {
                @Override
                public AsyncException filter(E error) {
                    return error;
                }
            });
        }
    }
}
