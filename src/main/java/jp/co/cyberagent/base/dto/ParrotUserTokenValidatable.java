/*
 * Base for types whose payload is a user token: isValid checks that user exists and holds a
 * non-empty token, and two factories return Filter instances that pull out the token object or its
 * string.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.async.Filter;

public class ParrotUserTokenValidatable extends Loggable implements Validatable {
    public ParrotUserToken user;

    @Override
    public boolean isValid() {
        return null != user && user.isValid();
    }

    public static <T extends ParrotUserTokenValidatable> Filter<T, ParrotUserToken> toToken() {
        return new Filter<T, ParrotUserToken>() {
            @Override
            public ParrotUserToken filter(T value) {
                return value.user;
            }
        };
    }

    /**
     * Reads value.user.token directly, so it assumes user is non-null, as a passing isValid
     * confirms.
     */
    public static <T extends ParrotUserTokenValidatable> Filter<T, String> toTokenString() {
        return new Filter<T, String>() {
            @Override
            public String filter(T value) {
                return value.user.token;
            }
        };
    }
}
