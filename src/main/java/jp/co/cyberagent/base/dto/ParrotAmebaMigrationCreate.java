/*
 * Request body whose user token and ameba create-token holders are both non-null from
 * construction.
 */
package jp.co.cyberagent.base.dto;

public class ParrotAmebaMigrationCreate extends Loggable {
    public ParrotUserToken user = new ParrotUserToken();
    public ParrotAmebaMigrationCreateToken migration = new ParrotAmebaMigrationCreateToken();
}
