/*
 * Pairs a token with a birthday string, with no validity check of its own.
 */
package jp.co.cyberagent.base.dto;

public class ParrotUserTokenBirthday extends Loggable {
    public String token;
    public String birthday;
}
