/*
 * Request body with a user token holder created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotDeviceConnectAdd extends Loggable {
    public ParrotUserToken user = new ParrotUserToken();
}
