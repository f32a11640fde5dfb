/*
 * Request that is valid only when its final, preset user token reports valid.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGetBalanceRequest extends Loggable implements Validatable {
    public final ParrotUserToken user = new ParrotUserToken();

    @Override
    public boolean isValid() {
        return user.isValid();
    }
}
