/*
 * Request body whose user token and google create-token holders are both non-null from
 * construction.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGoogleMigrationCreate extends Loggable {
    public ParrotUserToken user = new ParrotUserToken();
    public ParrotGoogleMigrationCreateToken migration = new ParrotGoogleMigrationCreateToken();
}
