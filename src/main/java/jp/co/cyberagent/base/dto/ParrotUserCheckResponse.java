/*
 * Holds a user_id, a birthday string and a ParrotUserDevice, none of them validated.
 */
package jp.co.cyberagent.base.dto;

public class ParrotUserCheckResponse extends Loggable {
    public String user_id;
    public String birthday;

    public ParrotUserDevice device;
}
