/*
 * Presents the shared login access token to the connection framework as the "cyrolia" platform.
 * Each getter reads one field of FTLoginAccessToken.currentAccessToken() and returns an empty
 * string instead of null. isReady needs both user ID and password to be set. prepare opens
 * FTUserLoginActivity through the SDK singleton so the user can fill those two fields.
 */
package hk.com.cyrolia.funtownsdk;

import android.content.Intent;

public class CyroliaConnectionAdapter extends ConnectionAdapter {

	@Override
	public String getPlatformName() {
		return "戲谷";
	}

	@Override
	public String getPlatformTypeID() {
		return "cyrolia";
	}

	@Override
	public String getPlatformAccountID() {
		return FTLoginAccessToken.currentAccessToken().userID != null ? FTLoginAccessToken.currentAccessToken().userID : "";
	}

	@Override
	public String getPlatformPassword() {
		return FTLoginAccessToken.currentAccessToken().password != null ? FTLoginAccessToken.currentAccessToken().password : "";
	}
	
	@Override
	public String getPlatformNickname() {
		return FTLoginAccessToken.currentAccessToken().nickname != null ? FTLoginAccessToken.currentAccessToken().nickname : "";
	}
	
	@Override
	public String getPlatformEmail() {
		return FTLoginAccessToken.currentAccessToken().email != null ? FTLoginAccessToken.currentAccessToken().email : "";
	}

	@Override
	public boolean isReady() {
		// FTUserLoginActivity writes both fields before connecting and nulls them after a failure,
		// so this result follows the last login attempt.
		return FTLoginAccessToken.currentAccessToken().userID != null && FTLoginAccessToken.currentAccessToken().password != null;
	}

	@Override
	public void prepare() {
		Intent i = CyroliaSDK.sharedInstance().getIntent(FTUserLoginActivity.class);
		CyroliaSDK.sharedInstance().startActivity(i);
	}
}
