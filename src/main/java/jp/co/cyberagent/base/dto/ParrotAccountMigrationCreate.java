/*
 * Request body whose user token and migration id/password holders are created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotAccountMigrationCreate extends Loggable {
   public ParrotUserToken user = new ParrotUserToken();
   public ParrotMigrationIdPass migration = new ParrotMigrationIdPass();
}
