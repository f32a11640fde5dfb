/*
 * Async at the head of a chain: it runs its Task on each done call and delivers the result through
 * the handler.
 */
package jp.co.cyberagent.base.async.internal;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.AsyncException;

public class DeferredAsync<T, E extends AsyncException> extends AbstractAsync<T, E> {
    private final Task<T, E> task;

    public DeferredAsync(Task<T, E> task) {
        this.task = task;
    }

    @Override
    public void done(final Callback<T, E> callback) {
        callbackDone(callback, task.call());
    }
}
