/*
 * This is an abstract class rather than an interface; subclasses implement onComplete to receive a
 * single success flag.
 */
package hk.com.cyrolia.funtownsdk;

public abstract class RegisterAccountListener {
	public abstract void onComplete(final boolean success);
}
