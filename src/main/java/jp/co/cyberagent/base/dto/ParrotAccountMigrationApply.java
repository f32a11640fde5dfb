/*
 * Request body with a log, null by default, and a migration id/password holder created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotAccountMigrationApply extends Loggable {
    public ParrotLog log;
    public ParrotMigrationIdPass migration = new ParrotMigrationIdPass();
}
