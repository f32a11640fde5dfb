/*
 * Overwrite flag, false by default, plus a googlePlay authCode holder created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGooglePlayMigrationCreateToken extends Loggable {
    public boolean overwrite;
    public ParrotGooglePlayMigrationOauth googlePlay = new ParrotGooglePlayMigrationOauth();
}
