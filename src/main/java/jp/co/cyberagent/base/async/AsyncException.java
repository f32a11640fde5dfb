/*
 * Checked exception type that bounds the error parameter of Async and its filters, with the usual
 * four Exception constructors.
 */
package jp.co.cyberagent.base.async;

public class AsyncException extends Exception {
    public AsyncException() {
    }

    public AsyncException(String message) {
        super(message);
    }

    public AsyncException(Throwable throwable) {
        super(throwable);
    }

    public AsyncException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
