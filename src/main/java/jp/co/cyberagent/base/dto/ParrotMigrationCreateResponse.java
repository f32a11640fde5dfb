/*
 * Valid only when migration is present and the ParrotMigrationToken itself reports valid.
 */
package jp.co.cyberagent.base.dto;

public class ParrotMigrationCreateResponse extends Loggable implements Validatable {
    public ParrotMigrationToken migration;

    @Override
    public boolean isValid() {
        return migration != null && migration.isValid();
    }
}
