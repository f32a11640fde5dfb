/*
 * Request body with a log, null by default, and a google token holder created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGoogleMigrationApply extends Loggable {
    public ParrotLog log;
    public ParrotGoogleMigrationApplyToken migration = new ParrotGoogleMigrationApplyToken();
}
