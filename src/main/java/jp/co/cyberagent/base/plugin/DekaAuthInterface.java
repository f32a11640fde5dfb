package jp.co.cyberagent.base.plugin;

/**
 * Implemented by a Deka auth plugin the caller registers; BaseSettings reads the user id through
 * it.
 */
public interface DekaAuthInterface {
    String getLoginUserId();
}
