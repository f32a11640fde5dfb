/*
 * Reuses the user token and validity check of ParrotUserTokenValidatable without additions.
 */
package jp.co.cyberagent.base.dto;

public class ParrotUserMigrationApplyResponse extends ParrotUserTokenValidatable {
}
