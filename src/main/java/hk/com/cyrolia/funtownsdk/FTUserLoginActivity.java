/*
 * Builds a login form entirely in code and drives the cyrolia platform connection from it. The
 * title bar holds a back button, a hidden spinner and a logo, and the form below holds account and
 * password fields plus login and register buttons. Login disables back, shows the spinner, copies
 * the typed text into the shared token and calls CyroliaSDK.connectPlatform. The callback is
 * posted through the handler, which finishes the screen on success or clears the token and
 * re-enables back on failure. The SDK singleton's activityContext points here while the screen is
 * in front, and a RESULT_OK from the register screen also closes it.
 */
package hk.com.cyrolia.funtownsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Login screen built entirely in code; it fills the shared access token and asks the SDK to
 * connect the "cyrolia" platform.
 */
public class FTUserLoginActivity extends Activity {
	/**
	 * Its enabled state doubles as a busy flag: onBackPressed lets the system back action through
	 * only while this button is enabled.
	 */
	Button backButton;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread, so runnables posted here may touch views.
	 */
	private Handler handler		= new Handler();
	/**
	 * This is the request code for the register screen, and onActivityResult matches on it.
	 */
	final int REQUEST_EXIT		= 10001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the density multiplier used to turn dp into pixels. For example, at density 2.0
		// the 50 dp title bar becomes (int)(50*2.0)=100 px, and a 3 dp margin at density 1.5
		// becomes (int)4.5=4 px.
		final float scale = getResources().getDisplayMetrics().density;

		final LinearLayout mainLayout = new LinearLayout(this);
		LayoutParams mainLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(mainLayoutParams);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout titleBar = new RelativeLayout(this);
		titleBar.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				(int)(50 * scale)));
		// The opaque ARGB bar colour is reused on the back button so the button blends into the
		// bar.
		titleBar.setBackgroundColor(0xFFE64B3D);
		mainLayout.addView(titleBar);
			LinearLayout leftGroupLayout = new LinearLayout(this);
			leftGroupLayout.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT));
			titleBar.addView(leftGroupLayout);
				backButton = new Button(this);
				// The back arrow is drawn as the button's left compound drawable, so the button
				// has no text.
				backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ft_back, 0, 0, 0);
				backButton.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT));
				backButton.setBackgroundColor(0xFFE64B3D);
				backButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				leftGroupLayout.addView(backButton);

				// The small spinner starts GONE so it takes no space beside the back button until
				// a login starts.
				final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
				progressBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				progressBar.setVisibility(View.GONE);
				leftGroupLayout.addView(progressBar);

			TextView textViewTitle = new TextView(this);
			textViewTitle.setText(CyroliaSDKConstant.FUNTOWNSDK_USER_LOGIN_VIEWCONTROLLER_TEXT_TITLE);
			RelativeLayout.LayoutParams titleTextViewLayoutParam =
					new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
			titleTextViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			textViewTitle.setLayoutParams(titleTextViewLayoutParam);
			textViewTitle.setTextColor(Color.WHITE);
			textViewTitle.setTextSize(20);
			titleBar.addView(textViewTitle);

			ImageView logoImageView = new ImageView(this);
			logoImageView.setImageResource(R.drawable.ft_logo);
			RelativeLayout.LayoutParams logoImageViewLayoutParam =
					new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.MATCH_PARENT);
			// The title text is centred in the bar while the logo is pinned to the bar's right
			// edge at full bar height.
			logoImageViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			logoImageView.setLayoutParams(logoImageViewLayoutParam);
			titleBar.addView(logoImageView);

		// This layout fills the area below the title bar, and the form inside it is centred both
		// ways.
		RelativeLayout contentLayout = new RelativeLayout(this);
		contentLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mainLayout.addView(contentLayout);

			LinearLayout formLayout = new LinearLayout(this);
			RelativeLayout.LayoutParams formLayoutParam =
					new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
			formLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			formLayout.setLayoutParams(formLayoutParam);
			formLayout.setOrientation(LinearLayout.VERTICAL);
			contentLayout.addView(formLayout);

				RelativeLayout textAccountLayout = new RelativeLayout(this);
				LinearLayout.LayoutParams textAccountLayoutParam =
						new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
				textAccountLayoutParam.setMargins((int)(3 * scale), (int)(3 * scale), (int)(3 * scale), (int)(3 * scale));
				textAccountLayout.setLayoutParams(textAccountLayoutParam);
				formLayout.addView(textAccountLayout);

					RelativeLayout textAccountLayout2 = new RelativeLayout(this);
					RelativeLayout.LayoutParams textAccountLayout2Param =
							new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
					textAccountLayout2Param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					textAccountLayout2.setLayoutParams(textAccountLayout2Param);
					// The background image draws the field frame. The EditText inside is
					// transparent and offset 23 dp from the left, so its text sits on top of this
					// image.
					textAccountLayout2.setBackgroundResource(R.drawable.ft_acc);
					textAccountLayout.addView(textAccountLayout2);

						final EditText accountEditText = new EditText(this);
						RelativeLayout.LayoutParams accountEditTextParam =
								new RelativeLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
						accountEditTextParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						accountEditTextParam.setMargins((int)(23 * scale), 0, 0, 0);
						accountEditText.setLayoutParams(accountEditTextParam);
						accountEditText.setBackgroundColor(Color.TRANSPARENT);
						accountEditText.setTextSize(15);
						accountEditText.setHint("輸入帳號");
						// setFilters replaces any filters already on the field, leaving only this
						// 15-character cap.
						accountEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
						accountEditText.setSingleLine();
						textAccountLayout2.addView(accountEditText);

				RelativeLayout textPasswordLayout = new RelativeLayout(this);
				LinearLayout.LayoutParams textPasswordLayoutParam =
						new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
				textPasswordLayoutParam.setMargins((int)(3 * scale), (int)(3 * scale), (int)(3 * scale), (int)(3 * scale));
				textPasswordLayout.setLayoutParams(textPasswordLayoutParam);
				formLayout.addView(textPasswordLayout);

					RelativeLayout textPasswordLayout2 = new RelativeLayout(this);
					RelativeLayout.LayoutParams textPasswordLayout2Param =
							new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
					textPasswordLayout2Param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					textPasswordLayout2.setLayoutParams(textPasswordLayout2Param);
					textPasswordLayout2.setBackgroundResource(R.drawable.ft_pwd);
					textPasswordLayout.addView(textPasswordLayout2);

						final EditText passwordEditText = new EditText(this);
						passwordEditText.setHint("輸入密碼");
						RelativeLayout.LayoutParams passwordEditTextParam =
								new RelativeLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
						passwordEditTextParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						passwordEditTextParam.setMargins((int)(23 * scale), 0, 0, 0);
						passwordEditText.setLayoutParams(passwordEditTextParam);
						passwordEditText.setBackgroundColor(Color.TRANSPARENT);
						passwordEditText.setTextSize(15);
						// This caps the password at 8 characters, which matches the register
						// screen's password rule.
						passwordEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
						passwordEditText.setSingleLine();
						// The password input type plus the transformation method make the field
						// show dots instead of the typed characters.
						passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
						textPasswordLayout2.addView(passwordEditText);

				RelativeLayout loginButtonLayout = new RelativeLayout(this);
				LinearLayout.LayoutParams loginButtonLayoutParam =
						new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
				loginButtonLayout.setLayoutParams(loginButtonLayoutParam);
				formLayout.addView(loginButtonLayout);

					Button loginButton = new Button(this);
					loginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ft_login, 0, 0, 0);
					RelativeLayout.LayoutParams loginButtonParam =
							new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
					loginButtonParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					loginButton.setLayoutParams(loginButtonParam);
					loginButton.setBackgroundColor(Color.TRANSPARENT);
					loginButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Disabling back blocks both the on-screen button and the system key,
							// through onBackPressed, until the connection callback arrives.
							backButton.setEnabled(false);
							progressBar.setVisibility(View.VISIBLE);

							// The credentials go into the shared token because the cyrolia adapter
							// reads the user ID and password from it. No check is made here, so
							// empty strings are stored as non-null values and isReady would then
							// report true.
							FTLoginAccessToken.currentAccessToken().userID = accountEditText.getText().toString();
							FTLoginAccessToken.currentAccessToken().password  = passwordEditText.getText().toString();

							// This is the same id that CyroliaConnectionAdapter.getPlatformTypeID
							// returns.
							CyroliaSDK.sharedInstance().connectPlatform("cyrolia", new ConnectionAdapterListener() {
								@Override
								public void onComplete(final boolean success) {
									// Posting through the handler runs the view updates on the
									// handler's thread, whatever thread delivers onComplete.
									handler.post(new Runnable() {
										@Override
										public void run() {
											progressBar.setVisibility(View.GONE);
											if(success) {
												// Success Platform connection!
												finish();
											} else {
												// Clearing both fields makes
												// CyroliaConnectionAdapter.isReady return false
												// again after a failed login.
												FTLoginAccessToken.currentAccessToken().userID = null;
												FTLoginAccessToken.currentAccessToken().password = null;
												// Back is re-enabled only on failure; on success
												// finish() closes the screen instead.
												backButton.setEnabled(true);
											}

										}
									});
								}
							});
						}
					});
					loginButtonLayout.addView(loginButton);

				RelativeLayout registerButtonLayout = new RelativeLayout(this);
				LinearLayout.LayoutParams registerButtonLayoutParam =
						new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
				registerButtonLayout.setLayoutParams(registerButtonLayoutParam);
				formLayout.addView(registerButtonLayout);

					Button registerButton = new Button(this);
					registerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ft_register, 0, 0, 0);
					RelativeLayout.LayoutParams registerButtonParam =
							new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
					registerButtonParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					registerButton.setLayoutParams(registerButtonParam);
					registerButton.setBackgroundColor(Color.TRANSPARENT);
					registerButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The register screen is opened for a result so that onActivityResult
							// can close this screen as well when registration returns RESULT_OK.
							startActivityForResult(new Intent(FTUserLoginActivity.this, FTRegisterActivity.class), REQUEST_EXIT);
						}
					});
					registerButtonLayout.addView(registerButton);

		setContentView(mainLayout);
		// This applies the orientation stored on the SDK singleton instead of one fixed in code.
		setRequestedOrientation(CyroliaSDK.sharedInstance().screenOrientation);
		CyroliaSDK.sharedInstance().activityContext = this;
	}

	@Override
	protected void onPause() {
		// The context is cleared before super.onPause so the singleton stops referring to a screen
		// that is leaving the front.
		CyroliaSDK.sharedInstance().activityContext = null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The context is set again after super.onResume. On first start onCreate has already set
		// it, so it is assigned twice with the same value.
		CyroliaSDK.sharedInstance().activityContext = this;
	}

	@Override
	public void onBackPressed() {
		// While a login is pending the back button is disabled, so the system back key is ignored
		// as well; otherwise the default action finishes the activity.
		if(backButton.isEnabled()) {
			super.onBackPressed();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_EXIT is handled. Other request codes, and register results other than
		// RESULT_OK, leave this screen open.
		switch(requestCode) {
			case REQUEST_EXIT:
				if(resultCode == RESULT_OK) {
					finish();
				}
				break;
		}
    }  
}
