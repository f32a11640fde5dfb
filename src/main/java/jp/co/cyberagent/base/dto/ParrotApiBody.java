/*
 * Generic envelope pairing a method name with a payload of type T.
 */
package jp.co.cyberagent.base.dto;

public class ParrotApiBody<T> extends Loggable {
    public String method;
    public T data;
}
