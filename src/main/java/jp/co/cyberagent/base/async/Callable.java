/*
 * Interface for a computation that returns a value or throws AsyncException.
 */
package jp.co.cyberagent.base.async;

public interface Callable<T> {
    public T call() throws AsyncException;
}
