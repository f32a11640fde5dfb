/*
 * Delegates validity to its user token, which is never null because it is final and created
 * inline.
 */
package jp.co.cyberagent.base.dto;

public class ParrotUserCheckRequest extends Loggable implements Validatable {
    public final ParrotUserToken user = new ParrotUserToken();

    @Override
    public boolean isValid() {
        return user.isValid();
    }
}
