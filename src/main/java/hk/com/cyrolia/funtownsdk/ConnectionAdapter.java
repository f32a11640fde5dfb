/*
 * Abstract contract for a platform connection: a prepare step, a readiness check, and the
 * platform's name, type id, account id, password, nickname and email.
 */
package hk.com.cyrolia.funtownsdk;

public abstract class ConnectionAdapter {

	public abstract void prepare();

	public abstract boolean isReady();

	public abstract String getPlatformName();

	public abstract String getPlatformTypeID();

	public abstract String getPlatformAccountID();

	public abstract String getPlatformPassword();

	public abstract String getPlatformNickname();

	public abstract String getPlatformEmail();
}
