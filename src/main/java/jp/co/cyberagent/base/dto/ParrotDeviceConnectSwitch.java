/*
 * Request body with a log, null by default, and a migration key created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotDeviceConnectSwitch extends Loggable {
    public ParrotLog log;
    public ParrotMigrationKey migration = new ParrotMigrationKey();
}
