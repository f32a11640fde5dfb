/*
 * Registration screen built entirely in code: a red title bar with back button, hidden spinner,
 * title and logo, and below it a centred form with account, password, confirm-password and email
 * fields, each over a background image, plus a register button. On a click the fields are
 * validated in a fixed order and only the first failing rule is shown, through the SDK's alert.
 * When every rule passes, the back button is disabled, the spinner is shown and
 * registerCyroliaAccount is called. Its callback is posted to the UI thread; it restores both
 * controls, and on success it sets RESULT_OK and finishes. The activity also publishes itself as
 * the SDK's activityContext while it is in the foreground.
 */
package hk.com.cyrolia.funtownsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FTRegisterActivity extends Activity {
	/**
	 * A Handler created with no arguments binds to the Looper of the thread that constructs the
	 * activity, the main thread, so runnables posted from the register callback run where views
	 * may be touched.
	 */
	private Handler handler = new Handler();

	/**
	 * Kept as a field, not a local, because its enabled state is the busy flag that both the
	 * register callback and onBackPressed read.
	 */
	Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Converts dp to pixels. At density 3.0 the 50dp bar is 150 pixels and each 3dp margin is
		// 9 pixels; the int casts truncate any fraction.
		float scale = getResources().getDisplayMetrics().density;

		LinearLayout mainLayout = new LinearLayout(this);
		ViewGroup.LayoutParams mainLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(mainLayoutParams);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// title bar
		RelativeLayout titleBar = new RelativeLayout(this);
		titleBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * scale)));
		titleBar.setBackgroundColor(Color.rgb(0xE6, 0x4B, 0x3D));
		mainLayout.addView(titleBar);

		LinearLayout leftGroupLayout = new LinearLayout(this);
		ViewGroup.LayoutParams leftGroupLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		leftGroupLayout.setLayoutParams(leftGroupLayoutParam);
		titleBar.addView(leftGroupLayout);

		backButton = new Button(this);
		backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ft_back, 0, 0, 0);
		backButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		backButton.setBackgroundColor(Color.rgb(0xE6, 0x4B, 0x3D));;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FTRegisterActivity.this.finish();
			}
		});
		leftGroupLayout.addView(backButton);

		// Small spinner, hidden until a register request is sent.
		final ProgressBar progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleSmall);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		progressBar.setVisibility(View.GONE);
		leftGroupLayout.addView(progressBar);

		TextView textViewTitle = new TextView(this);
		textViewTitle.setText("星河遊戲會員註冊");
		RelativeLayout.LayoutParams titleTextViewLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleTextViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		textViewTitle.setLayoutParams(titleTextViewLayoutParam);
		textViewTitle.setTextColor(Color.WHITE);
		textViewTitle.setTextSize(20);
		titleBar.addView(textViewTitle);

		ImageView logoImageView = new ImageView(this);
		logoImageView.setImageResource(R.drawable.ft_logo);
		RelativeLayout.LayoutParams logoImageViewLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		logoImageViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		logoImageView.setLayoutParams(logoImageViewLayoutParam);
		titleBar.addView(logoImageView);

		// content bar

		RelativeLayout contentLayout = new RelativeLayout(this);
		contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainLayout.addView(contentLayout);

		LinearLayout formLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams formLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centres the form both ways within the area below the title bar.
		formLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		formLayout.setLayoutParams(formLayoutParam);
		formLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(formLayout);

		RelativeLayout textAccountLayout = new RelativeLayout(this);
		LinearLayout.LayoutParams textAccountLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 3dp on every side separates one field row from the next.
		textAccountLayoutParam.setMargins((int) (3 * scale), (int) (3 * scale), (int) (3 * scale), (int) (3 * scale));
		textAccountLayout.setLayoutParams(textAccountLayoutParam);
		formLayout.addView(textAccountLayout);

		RelativeLayout textAccountLayout2 = new RelativeLayout(this);
		RelativeLayout.LayoutParams textAccountLayout2Param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textAccountLayout2Param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		textAccountLayout2.setLayoutParams(textAccountLayout2Param);
		// The background image sizes this wrapper, and the field sits inside it.
		textAccountLayout2.setBackgroundResource(R.drawable.ft_acc);
		textAccountLayout.addView(textAccountLayout2);

		final EditText accountEditText = new EditText(this);
		RelativeLayout.LayoutParams accountEditTextParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		accountEditTextParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// Offsets the text 23dp from the left edge of the background image.
		accountEditTextParam.setMargins((int) (23 * scale), 0, 0, 0);
		accountEditText.setLayoutParams(accountEditTextParam);
		// Transparent, so only the wrapper's image shows behind the text.
		accountEditText.setBackgroundColor(Color.TRANSPARENT);
		accountEditText.setTextSize(15);
		accountEditText.setHint("輸入帳號");
		// Typing is capped at 15 characters, but validation later rejects more than 12, so a
		// 13-character account fits the field and is refused on submit.
		accountEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
		accountEditText.setSingleLine();
		textAccountLayout2.addView(accountEditText);

		RelativeLayout textPasswordLayout = new RelativeLayout(this);
		LinearLayout.LayoutParams textPasswordLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textPasswordLayoutParam.setMargins((int) (3 * scale), (int) (3 * scale), (int) (3 * scale), (int) (3 * scale));
		textPasswordLayout.setLayoutParams(textPasswordLayoutParam);
		formLayout.addView(textPasswordLayout);

		RelativeLayout textPasswordLayout2 = new RelativeLayout(this);
		RelativeLayout.LayoutParams textPasswordLayout2Param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textPasswordLayout2Param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		textPasswordLayout2.setLayoutParams(textPasswordLayout2Param);
		textPasswordLayout2.setBackgroundResource(R.drawable.ft_pwd);
		textPasswordLayout.addView(textPasswordLayout2);

		final EditText passwordEditText = new EditText(this);
		passwordEditText.setHint("輸入密碼");
		RelativeLayout.LayoutParams passwordEditTextParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		passwordEditTextParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		passwordEditTextParam.setMargins((int) (23 * scale), 0, 0, 0);
		passwordEditText.setLayoutParams(passwordEditTextParam);
		passwordEditText.setBackgroundColor(Color.TRANSPARENT);
		passwordEditText.setTextSize(15);
		// The 8-character cap matches the upper bound of the password length check.
		passwordEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		passwordEditText.setSingleLine();
		// Password input type plus the transformation method masks each typed character.
		passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		textPasswordLayout2.addView(passwordEditText);

		RelativeLayout textConfirmPasswordLayout = new RelativeLayout(this);
		LinearLayout.LayoutParams textConfirmPasswordLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textConfirmPasswordLayoutParam.setMargins((int) (3 * scale), (int) (3 * scale), (int) (3 * scale), (int) (3 * scale));
		textConfirmPasswordLayout.setLayoutParams(textConfirmPasswordLayoutParam);
		formLayout.addView(textConfirmPasswordLayout);

		RelativeLayout textConfirmPasswordLayout2 = new RelativeLayout(this);
		RelativeLayout.LayoutParams textConfirmPasswordLayout2Param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textConfirmPasswordLayout2Param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		textConfirmPasswordLayout2.setLayoutParams(textConfirmPasswordLayout2Param);
		textConfirmPasswordLayout2.setBackgroundResource(R.drawable.ft_pwd);
		textConfirmPasswordLayout.addView(textConfirmPasswordLayout2);

		final EditText confirmPasswordEditText = new EditText(this);
		confirmPasswordEditText.setHint("輸入密碼");
		RelativeLayout.LayoutParams confirmPasswordEditTextParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		confirmPasswordEditTextParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		confirmPasswordEditTextParam.setMargins((int) (23 * scale), 0, 0, 0);
		confirmPasswordEditText.setLayoutParams(confirmPasswordEditTextParam);
		confirmPasswordEditText.setBackgroundColor(Color.TRANSPARENT);
		confirmPasswordEditText.setTextSize(15);
		// Same cap and masking as the password field, so both strings are entered under the same
		// limits before they are compared.
		confirmPasswordEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		confirmPasswordEditText.setSingleLine();
		confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		textConfirmPasswordLayout2.addView(confirmPasswordEditText);

		RelativeLayout textEmailLayout = new RelativeLayout(this);
		LinearLayout.LayoutParams textEmailLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textEmailLayoutParam.setMargins((int) (3 * scale), (int) (3 * scale), (int) (3 * scale), (int) (3 * scale));
		textEmailLayout.setLayoutParams(textEmailLayoutParam);
		formLayout.addView(textEmailLayout);

		RelativeLayout textEmailLayout2 = new RelativeLayout(this);
		RelativeLayout.LayoutParams textEmailLayout2Param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textEmailLayout2Param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		textEmailLayout2.setLayoutParams(textEmailLayout2Param);
		textEmailLayout2.setBackgroundResource(R.drawable.ft_email);
		textEmailLayout.addView(textEmailLayout2);

		final EditText emailEditText = new EditText(this);
		RelativeLayout.LayoutParams emailEditTextParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		emailEditTextParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		emailEditTextParam.setMargins((int) (23 * scale), 0, 0, 0);
		emailEditText.setLayoutParams(emailEditTextParam);
		emailEditText.setBackgroundColor(Color.TRANSPARENT);
		emailEditText.setTextSize(15);

		emailEditText.setHint("輸入電郵");
		// Allows up to 254 characters.
		emailEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(254) });
		emailEditText.setSingleLine();
		textEmailLayout2.addView(emailEditText);

		RelativeLayout registerButtonLayout = new RelativeLayout(this);
		LinearLayout.LayoutParams registerButtonLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		registerButtonLayout.setLayoutParams(registerButtonLayoutParam);
		formLayout.addView(registerButtonLayout);

		Button registerButton = new Button(this);
		registerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ft_register, 0, 0, 0);
		RelativeLayout.LayoutParams registerButtonParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		registerButtonParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		registerButton.setLayoutParams(registerButtonParam);

		// Transparent, so only the register image drawn as the compound drawable is visible.
		registerButton.setBackgroundColor(Color.TRANSPARENT);

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads all four fields when the button is clicked. Each value is taken as typed,
				// with no trimming, so surrounding spaces reach the checks below.
				String userid = accountEditText.getEditableText().toString();
				String passwd = passwordEditText.getEditableText().toString();
				String cpasswd = confirmPasswordEditText.getEditableText().toString();
				String email = emailEditText.getEditableText().toString();

				// The empty check must come first: it guarantees userid.charAt(0) in the account
				// check below never runs on an empty string.
				if (userid.isEmpty() || passwd.isEmpty() || cpasswd.isEmpty() || email.isEmpty()) {
					CyroliaSDK.sharedInstance().showAlertView("未能成功註冊！\n請檢查並確定已填寫所有項目。", 0);
				}
				else if (userid.contains(" ") || passwd.contains(" ") || cpasswd.contains(" ")) {
					CyroliaSDK.sharedInstance().showAlertView("帳戶及密碼不可包含空格", 0);
				}
				else if (userid.length() > 12 || Character.isDigit(userid.charAt(0))){
					CyroliaSDK.sharedInstance().showAlertView("帳號限以英文字母為首, 請填寫12個字元以內英文或數字組合而成的帳號", 0);
				}
				else if (passwd.length() < 6 || passwd.length() > 8) {
					CyroliaSDK.sharedInstance().showAlertView("請填寫 6～8 個字元以內英文或數字組合而成的密碼", 0);
				}
				else if (!passwd.equals(cpasswd)) {
					CyroliaSDK.sharedInstance().showAlertView("「確認密碼」不正確", 0);
				}
				else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
					CyroliaSDK.sharedInstance().showAlertView("請輸入正確的電郵地址", 0);
				} else {

					// Disabling back marks a request as in flight. onBackPressed then ignores the
					// back key until the callback re-enables it.
					backButton.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					// The listener touches views, so its work is handed to the main-thread handler
					// rather than run on whatever thread delivers the result.
					CyroliaSDK.sharedInstance().registerCyroliaAccount(userid, passwd, email,
							new RegisterAccountListener() {

								@Override
								public void onComplete(final boolean success) {
									// Spinner and back button are restored whatever the outcome,
									// so the user can correct the form and submit again.
									handler.post(new Runnable() {
										@Override
										public void run() {
											progressBar.setVisibility(View.GONE);
											backButton.setEnabled(true);
											if (success) {
												// RESULT_OK with no data tells a caller that started
												// this screen for a result that registration
												// succeeded.
												FTRegisterActivity.this.setResult(RESULT_OK, null);
												FTRegisterActivity.this.finish();
											}
										}
									});
								}
							});
				}
			}

		});
		registerButtonLayout.addView(registerButton);

		setContentView(mainLayout);

		// Orientation is taken from the shared SDK instance, as on the other SDK screens.
		setRequestedOrientation(CyroliaSDK.sharedInstance().screenOrientation);
		// Points the SDK's activityContext at this screen. onPause clears it and onResume sets it
		// again, so it refers here only while the activity is in the foreground.
		CyroliaSDK.sharedInstance().activityContext = this;
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so the SDK stops using this activity as soon as it leaves
		// the foreground.
		CyroliaSDK.sharedInstance().activityContext = null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again after super.onResume, covering returns from other screens after onCreate.
		CyroliaSDK.sharedInstance().activityContext = this;
	}

	@Override
	public void onBackPressed() {
		// While a request is in flight the back button is disabled and the back key is swallowed,
		// so the activity stays open until the register callback has run.
		if (backButton.isEnabled()) {
			super.onBackPressed();
		}
	}
}
