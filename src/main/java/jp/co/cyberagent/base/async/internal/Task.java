/*
 * Computation yielding an Either; DeferredAsync runs it each time done is called.
 */
package jp.co.cyberagent.base.async.internal;

import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;

public abstract class Task<T, E extends AsyncException> {
    public abstract Either<T, E> call();
}
