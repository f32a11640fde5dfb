package jp.co.cyberagent.base.plugin;

/**
 * Implemented by the platform plugin; BaseSettings reads the app and device ids through it.
 */
public interface ParrotInterface {
    String getAppId();

    String getDeviceId();
}
