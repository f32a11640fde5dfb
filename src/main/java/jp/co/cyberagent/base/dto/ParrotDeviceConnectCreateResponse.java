/*
 * Response holding a migration id, password and key, which is null when absent.
 */
package jp.co.cyberagent.base.dto;

public class ParrotDeviceConnectCreateResponse extends Loggable {
    public ParrotMigrationIdPassKey migration;
}
