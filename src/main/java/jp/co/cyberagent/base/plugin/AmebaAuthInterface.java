package jp.co.cyberagent.base.plugin;

/**
 * Implemented by Ameba auth plugins; BaseSettings reads the logged-in Ameba id through it.
 */
public interface AmebaAuthInterface {
    String getLoginAmebaId();
}
