/*
 * Request body whose user token and migration key holders are created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotDeviceConnectCheck extends Loggable {
    public ParrotUserToken user = new ParrotUserToken();
    public ParrotMigrationKey migration = new ParrotMigrationKey();
}
