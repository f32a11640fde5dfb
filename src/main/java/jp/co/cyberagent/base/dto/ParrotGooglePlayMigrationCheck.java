/*
 * Request body whose user token and Google Play check-token holders are both created up front, so
 * neither starts as null.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGooglePlayMigrationCheck extends Loggable {
    public ParrotUserToken user = new ParrotUserToken();
    public ParrotGooglePlayMigrationCheckToken migration = new ParrotGooglePlayMigrationCheckToken();
}
