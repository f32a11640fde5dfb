/*
 * Request body with a log, null by default, and a Google Play apply-token holder created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGooglePlayMigrationApply extends Loggable {
    public ParrotLog log;
    public ParrotGooglePlayMigrationApplyToken migration = new ParrotGooglePlayMigrationApplyToken();
}
