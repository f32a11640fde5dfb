/*
 * Receives a bridge reply: request id, JSON result and JSON error.
 */
package jp.co.cyberagent.base.bridge;

public interface Callback {
    void onResult(int id, String result, String error);
}
