/*
 * Holds a birthday as a plain string, with no format check here.
 */
package jp.co.cyberagent.base.dto;

public class ParrotUserBirthday extends Loggable {
    public String birthday;
}
