/*
 * Valid only when user and migration are both present and each holds a non-empty value; the null
 * checks run first, so isValid never dereferences null.
 */
package jp.co.cyberagent.base.dto;

public class ParrotUserMigrationCreateResponse extends Loggable implements Validatable {
    public ParrotUserId user;
    public ParrotUserMigrationToken migration;

    @Override
    public boolean isValid() {
        return null != user && user.isValid() && null != migration && migration.isValid();
    }
}
