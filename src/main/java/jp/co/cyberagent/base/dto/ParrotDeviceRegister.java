/*
 * Request body whose device and log holders are both created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotDeviceRegister extends Loggable {
    public ParrotUserDevice device = new ParrotUserDevice();
    public ParrotLog log = new ParrotLog();
}
