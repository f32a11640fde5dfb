/*
 * Wraps a googlePlay holder, created up front, that carries the authCode.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGooglePlayMigrationApplyToken extends Loggable {
    public ParrotGooglePlayMigrationOauth googlePlay = new ParrotGooglePlayMigrationOauth();
}
