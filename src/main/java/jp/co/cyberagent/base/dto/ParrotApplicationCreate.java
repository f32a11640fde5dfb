/*
 * Request body carrying only a log, which stays null until assigned.
 */
package jp.co.cyberagent.base.dto;

public class ParrotApplicationCreate extends Loggable {

    public ParrotLog log;
}
