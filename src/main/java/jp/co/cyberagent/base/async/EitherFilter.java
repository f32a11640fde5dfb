/*
 * Filter whose result is itself an Either, so a step can choose success or failure.
 */
package jp.co.cyberagent.base.async;

public interface EitherFilter<T, TOut, E> extends Filter<T, Either<TOut, E>> {
    public Either<TOut, E> filter(T value);
}
