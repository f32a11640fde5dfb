/*
 * Hands each result to a native onResult method, tagging it with the callback id fixed at
 * construction; the native method is declared in a private nested class.
 */
package jp.co.cyberagent.base.bridge;

public class CocosCallback implements Callback {

	private int mCallbackId;
	private NativeCallback mNativeCallback;

	public CocosCallback(int callbackId) {
		mCallbackId = callbackId;
		mNativeCallback = new NativeCallback();
	}

	@Override
	public void onResult(int id, String result, String errorMessage) {
		// The id argument is not forwarded; mCallbackId always goes to the native side in its
		// place.
		mNativeCallback.onResult(mCallbackId, result, errorMessage);
	}

	/**
	 * Only holds the native declaration, and each CocosCallback creates its own instance.
	 */
	private static class NativeCallback {
		@SuppressWarnings("unused")
		protected native void onResult(int callbackId, String result, String errorMessage);
	}
}
