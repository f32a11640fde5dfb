/*
 * Pairs a uid holder with a migration token, both pre-built, plus a log that starts null.
 */
package jp.co.cyberagent.base.dto;

public class ParrotUserMigrationApply extends Loggable {
    public final ParrotUserId user = new ParrotUserId();
    public final ParrotUserMigrationToken migration = new ParrotUserMigrationToken();
    public ParrotLog log;
}
