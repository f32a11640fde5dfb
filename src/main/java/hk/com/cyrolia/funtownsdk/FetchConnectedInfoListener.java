/*
 * This is a single-method callback that reports an operation's outcome as one success boolean.
 */
package hk.com.cyrolia.funtownsdk;

public interface FetchConnectedInfoListener {
	public void onComplete(final boolean success);
}
