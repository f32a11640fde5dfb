/*
 * Request body with a log, null by default, and an ameba token holder created up front.
 */
package jp.co.cyberagent.base.dto;

public class ParrotAmebaMigrationApply extends Loggable {
    public ParrotLog log;
    public ParrotAmebaMigrationApplyToken migration = new ParrotAmebaMigrationApplyToken();
}
