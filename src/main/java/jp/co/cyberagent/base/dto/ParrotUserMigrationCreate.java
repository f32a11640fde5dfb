/*
 * Holds only a pre-built, final user token.
 */
package jp.co.cyberagent.base.dto;

public class ParrotUserMigrationCreate extends Loggable {
    public final ParrotUserToken user = new ParrotUserToken();
}
