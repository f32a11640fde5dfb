/*
 * Wraps a pre-built token-and-birthday holder as its user field.
 */
package jp.co.cyberagent.base.dto;

public class ParrotUserUpdate extends Loggable {
    public final ParrotUserTokenBirthday user = new ParrotUserTokenBirthday();
}
