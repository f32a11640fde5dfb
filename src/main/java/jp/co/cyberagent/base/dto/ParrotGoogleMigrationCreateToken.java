/*
 * Google value plus an overwrite flag, which defaults to false.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGoogleMigrationCreateToken extends Loggable {
    public String google;
    public boolean overwrite;
}
