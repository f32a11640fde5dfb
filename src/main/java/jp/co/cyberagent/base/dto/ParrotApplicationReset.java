/*
 * Request body with a final user token holder; only its contents can change.
 */
package jp.co.cyberagent.base.dto;

public class ParrotApplicationReset extends Loggable {
    public final ParrotUserToken user = new ParrotUserToken();
}
