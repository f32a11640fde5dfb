/*
 * Interface for a source that supplies a non-null value on demand.
 */
package jp.co.cyberagent.base.async;

import android.support.annotation.NonNull;

public interface Producer<T> {
    @NonNull
    public T produce();
}
