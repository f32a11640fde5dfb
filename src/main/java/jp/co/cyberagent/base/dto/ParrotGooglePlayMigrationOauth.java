/*
 * Carries only the authCode string, which stays null until set.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGooglePlayMigrationOauth extends Loggable {
    public String authCode;
}
