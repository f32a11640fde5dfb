/*
 * Response that is valid only when user is present and itself reports valid.
 */
package jp.co.cyberagent.base.dto;

public class ParrotAccountMigrationApplyResponse extends Loggable implements Validatable {
    public ParrotUserToken user;

    @Override
    public boolean isValid() {
        return user != null && user.isValid();
    }
}
