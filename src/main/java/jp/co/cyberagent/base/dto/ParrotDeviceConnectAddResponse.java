/*
 * Response holding a migration key, which is null when absent; it has no validity check.
 */
package jp.co.cyberagent.base.dto;

public class ParrotDeviceConnectAddResponse extends Loggable {
    public ParrotMigrationKey migration;
}
