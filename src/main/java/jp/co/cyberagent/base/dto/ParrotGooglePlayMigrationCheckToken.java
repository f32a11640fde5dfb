/*
 * Wraps a googlePlay holder, created up front, that carries the authCode.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGooglePlayMigrationCheckToken extends Loggable {
    public ParrotGooglePlayMigrationOauth googlePlay = new ParrotGooglePlayMigrationOauth();
}
