/*
 * Request body whose user token and Google Play create-token holders are both created up front, so
 * neither starts as null.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGooglePlayMigrationCreate extends Loggable {
    public ParrotUserToken user = new ParrotUserToken();
    public ParrotGooglePlayMigrationCreateToken migration = new ParrotGooglePlayMigrationCreateToken();
}
