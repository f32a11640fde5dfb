/*
 * Filter that maps one AsyncException type to another, used to change an Async's error side.
 */
package jp.co.cyberagent.base.async;

public interface ExceptionFilter<E extends AsyncException, EOut extends AsyncException> extends Filter<E, EOut> {
    public EOut filter(E e);
}
