/*
 * Inherited user-token fields and checks, plus a migration key field.
 */
package jp.co.cyberagent.base.dto;

public class ParrotDeviceConnectApplyResponse extends ParrotUserTokenValidatable {
    public ParrotMigrationKey migration;
}
