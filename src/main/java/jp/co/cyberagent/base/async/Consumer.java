package jp.co.cyberagent.base.async;

import android.support.annotation.NonNull;

/**
 * 値を消費する時に利用するクラス
 *
 * @param <T> 値の型
 */
public interface Consumer<T> {
    /**
     * Called with a value that must not be null.
     */
    public void consume(@NonNull T value);
}
