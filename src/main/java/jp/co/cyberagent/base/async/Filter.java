package jp.co.cyberagent.base.async;

/**
 * @param <T> 変換元
 * @param <TOut> 変換先
 */
public interface Filter<T, TOut> {
    public TOut filter(T value);
}
