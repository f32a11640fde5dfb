package hk.com.cyrolia.funtownsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Platform adapter backed by the Facebook sign-in: the account is the signed-in user id, the
 * password its access token. Its getters return "" before the user signs in.
 */
public class FacebookConnectionAdapter extends ConnectionAdapter {

	private static CallbackManager callbackManager = CallbackManager.Factory.create();

	public FacebookConnectionAdapter() {
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Signed in: bind the account, as the log-in screen does for the cyrolia adapter.
				CyroliaSDK.sharedInstance().connectPlatform(getPlatformTypeID(), null);
			}

			@Override
			public void onCancel() {
				CyroliaSDK.ftlog("Facebook login cancelled");
			}

			@Override
			public void onError(FacebookException error) {
				CyroliaSDK.ftlog(error.toString());
			}
		});
	}

	/**
	 * Hands an activity result on to the Facebook sign-in.
	 */
	public static void callbackOnActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getPlatformName() {
		return "Facebook";
	}

	@Override
	public String getPlatformTypeID() {
		return "facebook";
	}

	@Override
	public String getPlatformAccountID() {
		return isReady() ? AccessToken.getCurrentAccessToken().getUserId() : "";
	}

	@Override
	public String getPlatformPassword() {
		return isReady() ? AccessToken.getCurrentAccessToken().getToken() : "";
	}

	@Override
	public String getPlatformNickname() {
		return "";
	}

	@Override
	public String getPlatformEmail() {
		return "";
	}

	/**
	 * Ready once the user has signed in to Facebook.
	 */
	@Override
	public boolean isReady() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	/**
	 * Starts the Facebook sign-in from the SDK's current activity; onSuccess then binds the account.
	 */
	@Override
	public void prepare() {
		Context context = CyroliaSDK.sharedInstance().getContext();
		if (context instanceof Activity) {
			LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile"));
		}
	}
}
