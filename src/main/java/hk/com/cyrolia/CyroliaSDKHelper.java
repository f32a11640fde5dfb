/*
 * Gives static entry points that forward each call to the CyroliaSDK shared instance. The wrapper
 * covers initialization, connection adapters, sessions, user pages, payment reporting and
 * verification. sdkInitialize and addConnectionAdapter prepare the shared instance that the
 * session and payment calls then use. Payment verification is the only asynchronous path, and its
 * outcome returns to native code through nativeVerifyInAppPaymentCallback.
 */
package hk.com.cyrolia;

import android.content.Context;
import android.content.res.Configuration;

import hk.com.cyrolia.funtownsdk.FacebookConnectionAdapter;
import hk.com.cyrolia.funtownsdk.CyroliaConnectionAdapter;
import hk.com.cyrolia.funtownsdk.CyroliaSDK;
import hk.com.cyrolia.funtownsdk.VerifyInAppPaymentListenter;
import hk.com.cyrolia.funtownsdk.VerifyInAppPaymentResult;

public class CyroliaSDKHelper {

	public static void sdkInitialize(final Context context) {	
		// The current screen orientation from the context's configuration is handed to the SDK at
		// initialization.
		Configuration config = context.getResources().getConfiguration();

		CyroliaSDK.sharedInstance().sdkInitialize(context, config.orientation);
	}
		
	/**
	 * 0 adds the Cyrolia adapter, 1 the Facebook adapter; any other value is ignored.
	 */
	public static void addConnectionAdapter(int connectionAdapterType) {
		switch (connectionAdapterType) {
			case 0:
				CyroliaSDK.sharedInstance().addConnectionAdapter(new CyroliaConnectionAdapter());
				break;
			case 1:
				CyroliaSDK.sharedInstance().addConnectionAdapter(new FacebookConnectionAdapter());
				break;
		}
	}
	
	public static void startSession(String gameType, String gameServer, String userInGameID, boolean development, boolean force) {
		CyroliaSDK.sharedInstance().startSession(gameType, gameServer, userInGameID, development, force);
	}
		
	public static boolean isSessionStarted() {
		return CyroliaSDK.sharedInstance().isSessionStarted();
	}
	
	public static void openCyroliaUserInfo() {
		CyroliaSDK.sharedInstance().openCyroliaUserInfo();
	}
	
	public static void openCyroliaCustomerEnquiry() {
		CyroliaSDK.sharedInstance().openCyroliaCustomerEnquiry();
	}
	
	public static void openCyroliaSaleChannel() {
		CyroliaSDK.sharedInstance().openCyroliaSaleChannel();
	}
	
	public static void verifyInAppPayment(String orderID, String payload, String signature, String sku) {
		// Only the success flag is forwarded to native code; the VerifyInAppPaymentResult is
		// dropped here.
		CyroliaSDK.sharedInstance().verifyInAppPayment(orderID, payload, signature, sku, new VerifyInAppPaymentListenter() {
		
		@Override
			public void onComplete(boolean success, VerifyInAppPaymentResult result) {
				nativeVerifyInAppPaymentCallback(success);
			}
		});		
	}
	
	public static void reportInAppPayment(String orderID, String payload, String signature, String sku) {		
		CyroliaSDK.sharedInstance().reportInAppPayment(orderID, payload, signature, sku);
	}
	
	public static void reportInPendingAppPayment() {		
		// The SDK method called here is reportOldInAppPayment, which reports payments that were
		// left pending earlier.
		CyroliaSDK.sharedInstance().reportOldInAppPayment();		
	}
		
	public static void printSDKInfo(){
		CyroliaSDK.sharedInstance().printSDKInfo();
	}
	
	public static String getUserCyroliaID() {
		return CyroliaSDK.sharedInstance().getUserCyroliaID();
	}

	/**
	 * Implemented in a native library. That library must be loaded and this symbol present before
	 * a verification completes, or the callback throws UnsatisfiedLinkError.
	 */
	public static native void nativeVerifyInAppPaymentCallback(boolean success);
}
