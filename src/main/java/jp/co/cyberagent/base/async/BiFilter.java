package jp.co.cyberagent.base.async;

/**
 * 変換処理を制御するクラス
 *
 * @param <T1> 変換元1
 * @param <T2> 変換元2
 * @param <TOut> 変換先
 *
 * @see jp.co.cyberagent.base.async.Async#then(BiFilter)
 */
public interface BiFilter<T1, T2, TOut> {
    /**
     * Receives both sides of a result; one of the two is always null.
     */
    public TOut filter(T1 arg1, T2 arg2);
}
