/*
 * This callback receives a success flag together with a VerifyInAppPaymentResult value in one
 * call.
 */
package hk.com.cyrolia.funtownsdk;

public interface VerifyInAppPaymentListenter {
	public void onComplete(final boolean success, VerifyInAppPaymentResult result);
}
