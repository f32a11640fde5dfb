package jp.co.cyberagent.base.async;

/**
 * 変換処理を制御するクラス
 *
 * @param <T> 変換元
 * @param <TOut> 変換先
 * @param <E> 例外型
 *
 * @see jp.co.cyberagent.base.async.Async#then(AsyncFilter)
 */
public interface AsyncFilter<T, TOut, E extends AsyncException> extends Filter<T, Async<TOut, E>> {
    /**
     * Returns the next Async to chain; errors from it pass on unchanged.
     */
    public default Async<TOut, E> filterAsync(T value) {
        return filter(value);
    }
}
