/*
 * A forceRemove flag, false by default, plus a googlePlay authCode holder created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGooglePlayMigrationRemoveToken extends Loggable {
    public boolean forceRemove;
    public ParrotGooglePlayMigrationOauth googlePlay = new ParrotGooglePlayMigrationOauth();
}
