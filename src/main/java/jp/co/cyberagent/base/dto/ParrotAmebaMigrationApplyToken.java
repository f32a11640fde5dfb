/*
 * Holds the single ameba value; unlike the create token, it does not extend Loggable.
 */
package jp.co.cyberagent.base.dto;

public class ParrotAmebaMigrationApplyToken {
    public String ameba;
}
