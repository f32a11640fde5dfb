/*
 * Callback base with one completion hook reporting success or failure.
 */
package hk.com.cyrolia.funtownsdk;

public abstract class ConnectionAdapterListener {
	
	public abstract void onComplete(boolean success);
}
