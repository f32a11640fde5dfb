/*
 * Request body with a log, null by default, and a migration token holder created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotMigrationApply extends Loggable {
    public ParrotLog log;
    public ParrotMigrationToken migration = new ParrotMigrationToken();
}
