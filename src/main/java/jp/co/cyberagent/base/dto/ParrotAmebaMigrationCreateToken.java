/*
 * Ameba value plus an overwrite flag, which defaults to false.
 */
package jp.co.cyberagent.base.dto;

public class ParrotAmebaMigrationCreateToken extends Loggable {
    public String ameba;
    public boolean overwrite;
}
