/*
 * Request body whose user token and Google Play remove-token holders are both created up front, so
 * neither starts as null.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGooglePlayMigrationRemove extends Loggable {
    public ParrotUserToken user = new ParrotUserToken();
    public ParrotGooglePlayMigrationRemoveToken migration = new ParrotGooglePlayMigrationRemoveToken();
}
