/*
 * This callback receives a response string and an error string together in one call.
 */
package hk.com.cyrolia.funtownsdk;

public interface ResponseHandler {
	public void onResponsed(final String response, final String errorString);
}
