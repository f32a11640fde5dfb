/*
 * Provides the entry points and combinators of a small promise-style chain. Static factories wrap
 * a Task, a fixed value or an error in a DeferredAsync, and the instance then overloads,
 * implemented in AbstractAsync, add steps that each wrap the previous Async. For the Asyncs built
 * here, nothing runs until done is called on the last one: that call walks back to the source,
 * which computes an Either, and each step maps it on the way to the final Callback. all and join
 * build sequential chains out of then. await and awaitAndReturn instead block the calling thread
 * until a consumer posted to a Handler signals completion.
 */
package jp.co.cyberagent.base.async;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.internal.BlockingFuture;
import jp.co.cyberagent.base.async.internal.DeferredAsync;
import jp.co.cyberagent.base.async.internal.Task;
import jp.co.cyberagent.base.util.JsonUtil;

/**
 * インスタンス生成、コールバックをハンドリングするクラス
 *
 * @see jp.co.cyberagent.base.async.internal.DeferredAsync
 * @see jp.co.cyberagent.base.async.internal.ChainedAsync
 */
public abstract class Async<T, E extends AsyncException> {
    private static final String TAG = Async.class.getSimpleName();
    /**
     * Success value for Async<Void, E>: Either rejects null on both sides, so Either.right(null)
     * would throw and a real object is needed.
     */
    public static final Void VOID;

    static {
        try {
            // Void has only a private constructor, so an instance is obtained through JsonUtil; an
            // IOException here fails class initialization with IllegalStateException.
            VOID = JsonUtil.toObject("{}", Void.class);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to instantiate void");
        }
    }

    @NonNull
    public static <TSuccess, E extends AsyncException> Async<TSuccess, E> when(@NonNull Task<TSuccess, E> task) {
        // The task is stored, not called; DeferredAsync calls it again on every done(), so side
        // effects repeat for each call.
        return new DeferredAsync<TSuccess, E>(task);
    }

    /**
     * VOIDで解決されたAsyncを返します。
     * @param <E> 例外型
     */
    @NonNull
    public static <E extends AsyncException> Async<Void, E> resolveVoid() {
        return resolve(VOID);
    }

    /**
     * 型付の値で解決されたAsyncを返します。
     * @param <TSuccess> 成功値のタイプ
     * @param <E> 例外型
     */
    @NonNull
    public static <TSuccess, E extends AsyncException> Async<TSuccess, E> resolve(@NonNull final TSuccess success) {
        // success must be non-null: Either.right(null) throws IllegalArgumentException, but only
        // when done() calls the task, not here; reject below behaves the same way for a null
        // error.
        return new DeferredAsync<TSuccess, E>(new Task<TSuccess, E>() {
            @Override
            public Either<TSuccess, E> call() {
                return Either.right(success);
            }
        });
    }

    @NonNull
    public static <TSuccess, E extends AsyncException> Async<TSuccess, E> reject(@NonNull final E e) {
        return new DeferredAsync<TSuccess, E>(new Task<TSuccess, E>() {
            @Override
            public Either<TSuccess, E> call() {
                return Either.left(e);
            }
        });
    }

    @NonNull
    public static <TSuccess, TSuccessOut> Filter<TSuccess, TSuccessOut> when(@NonNull final TSuccessOut value) {
        // The input is ignored, so then(when(x)) replaces any success value with x, while failures
        // still pass through mapRight untouched.
        return new Filter<TSuccess, TSuccessOut>() {
            @Override
            public TSuccessOut filter(TSuccess ignore) {
                return value;
            }
        };
    }

    /**
     * Futureパタンで同期処理をします。
     *
     * @param consumer 実装
     */
    public static void await(@NonNull final Consumer<Runnable> consumer, Handler handler) {
        final BlockingFuture<Boolean> future = new BlockingFuture<Boolean>();
        // Call this from a thread other than the handler's: the posted consumer can only run once
        // that thread is free, and the caller is blocked in awaitResult below. The consumer
        // signals completion by running the Runnable it receives.
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumer.consume(new Runnable() {
                    @Override
                    public void run() {
                        future.complete(Either.<Boolean, AsyncException>right(true));
                    }
                });
            }
        });
        // Waits up to the BlockingFuture default of 5000 ms.
        future.awaitResult();
    }

    /**
     * Futureパタンで取得した値を同期処理して返します。
     *
     * @param consumer 実装
     * @param <T> 型
     * @param <E> 例外型
     * @return 値
     */
    @NonNull
    public static <T, E extends AsyncException> Either<T, AsyncException> awaitAndReturn(@NonNull final Consumer<Callback<T, E>> consumer, Handler handler) {
        final BlockingFuture<T> future = new BlockingFuture<T>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumer.consume(new Callback<T, E>() {
                    @Override
                    public void onResult(T value, E error) {
                        // An error wins over a value. If the callback reports both as null,
                        // leftFavored throws on the handler thread, complete is never reached, and
                        // awaitResult returns an "Invocation timeout" left after 5000 ms.
                        future.complete(Either.leftFavored(error, value));
                    }
                });
            }
        });
        return future.awaitResult();
    }

    /**
     * Asyncを順に実行し、結果をリストで返す
     */
    @NonNull
    public static <T, E extends AsyncException> Async<List<T>, E> all(@NonNull List<Async<T, E>> asyncList) {
        // Example: for [a, b] yielding 1 and 2, a runs first, and its filter copies [] to [1] and
        // chains b, whose filter copies [1] to [1, 2] and resolves it. An empty list resolves at
        // once to an empty list. The first failure skips the rest, because then(AsyncFilter)
        // passes a left on without calling filterAsync.
        return doAll(asyncList, new ArrayList<T>(), 0);
    }

    /**
     * Recurses through then; each step passes on a copy of results with its own value added, so
     * every done() of the returned Async starts from the same empty list.
     */
    private static <T, E extends AsyncException> Async<List<T>, E> doAll(@NonNull final List<Async<T, E>> asyncs,
            @NonNull final List<T> results,
            final int index) {
        if (index >= asyncs.size()) {
            return resolve(results);
        } else {
            return asyncs.get(index).then(new AsyncFilter<T, List<T>, E>() {
                @Override
                public Async<List<T>, E> filter(T result) {
                    // Both methods are overridden, and filter delegates here, so either entry
                    // point builds the same next step.
                    return filterAsync(result);
                }

                @Override
                public Async<List<T>, E> filterAsync(T result) {
                    List<T> next = new ArrayList<T>(results);
                    next.add(result);
                    return doAll(asyncs, next, index + 1);
                }
            });
        }
    }

    /**
     * Asyncを合成(T1, T2)する
     *
     * @param async1 合成するAsync
     * @param async2 合成するAsync
     * @param <TValue1> 型1
     * @param <TValue2> 型2
     * @param <E> 例外型
     * @return 合成結果
     */
    public static <TValue1, TValue2, E extends AsyncException> Async<Tuple2<TValue1, TValue2>, E> join(@NonNull final Async<TValue1, E> async1,
            @NonNull final Async<TValue2, E> async2) {
        // async2 is only started from inside async1's success step, so the two run one after the
        // other and async2 never runs if async1 fails. An error from either reaches the result
        // unchanged.
        return async1.then(new AsyncFilter<TValue1, Tuple2<TValue1, TValue2>, E>() {
            @Override
            public Async<Tuple2<TValue1, TValue2>, E> filter(TValue1 value1) {
                return filterAsync(value1);
            }

            @Override
            public Async<Tuple2<TValue1, TValue2>, E> filterAsync(final TValue1 value1) {
                return async2.then(new Filter<TValue2, Tuple2<TValue1, TValue2>>() {
                    @Override
                    public Tuple2<TValue1, TValue2> filter(TValue2 value2) {
                        return Tuple2.of(value1, value2);
                    }
                });
            }
        });
    }

    public static <TValue1, TValue2, E extends AsyncException> Async<Tuple2<TValue1, TValue2>, E> join(@NonNull final TValue1 value1,
            @NonNull final Async<TValue2, E> async2) {
        // value1 is captured as given, and the pair is built each time async2 succeeds.
        return async2.then(new Filter<TValue2, Tuple2<TValue1, TValue2>>() {
            @Override
            public Tuple2<TValue1, TValue2> filter(TValue2 value2) {
                return Tuple2.of(value1, value2);
            }
        });
    }

    @NonNull
    public static <T, E extends EOut, EOut extends AsyncException> Async<T, EOut> makeCovariant(@NonNull final Async<T, E> async) {
        // Identity mapping: E extends EOut, so each error is returned as is and only the static
        // type widens; success values pass through mapLeft untouched.
        return async.then(new ExceptionFilter<E, EOut>() {
            @Override
            public EOut filter(E error) {
                return error;
            }
        });
    }

    public abstract Async<T, E> callbackOn(Handler handler);

    /**
     * In AbstractAsync this is done(null): the chain runs, but the final result is dropped.
     */
    public abstract void done();

    public abstract void done(Callback<T, E> callback);

    /**
     * The overloads differ in how a step applies: Filter maps success only, ExceptionFilter maps
     * failure only, AsyncFilter turns success into another Async, BiFilter sees both sides and
     * yields a new Async, and Consumer runs for its side effect and yields VOID.
     */
    @NonNull
    public abstract <TOut> Async<TOut, E> then(@NonNull Filter<T, TOut> filter);

    @NonNull
    public abstract <EOut extends AsyncException> Async<T, EOut> then(@NonNull ExceptionFilter<E, EOut> exceptionFilter);

    @NonNull
    public abstract <TOut> Async<TOut, E> then(@NonNull AsyncFilter<T, TOut, E> asyncFilter);

    @NonNull
    public abstract <TOut, EOut extends AsyncException> Async<TOut, EOut> then(@NonNull BiFilter<T, E, Async<TOut, EOut>> biFilter);

    @NonNull
    public abstract Async<Void, E> then(@NonNull Consumer<T> consumer);
}
