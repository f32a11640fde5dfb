/*
 * Full-screen activity, built entirely in code, that shows the SDK's customer-enquiry URL in a
 * WebView under a red title bar holding a back button, a spinner, a centred title and a
 * right-aligned logo. The WebViewClient shows the spinner when a page starts and hides it when the
 * page finishes or fails. It also closes the activity when a navigation URL contains the
 * ftCdAccept=fail marker.
 */
package hk.com.cyrolia.funtownsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FTCSEnquiryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Pixels per dp. At density 2.0 the 50dp title bar is 100 pixels high.
		float scale = getResources().getDisplayMetrics().density;

		LinearLayout mainLayout = new LinearLayout(this);
		ViewGroup.LayoutParams mainLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(mainLayoutParams);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// title layout
		RelativeLayout titleBar = new RelativeLayout(this);
		titleBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * scale)));
		titleBar.setBackgroundColor(Color.rgb(0xE6, 0x4B, 0x3D));
		mainLayout.addView(titleBar);

		LinearLayout leftGroupLayout = new LinearLayout(this);
		ViewGroup.LayoutParams leftGroupLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		leftGroupLayout.setLayoutParams(leftGroupLayoutParam);
		titleBar.addView(leftGroupLayout);

		Button backButton = new Button(this);
		backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ft_back, 0, 0, 0);
		backButton.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		backButton.setTextSize(20);
		// Same red as the title bar, so the button shows only its back icon.
		backButton.setBackgroundColor(Color.rgb(0xE6, 0x4B, 0x3D));;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes without setting any result.
				finish();
			}
		});
		leftGroupLayout.addView(backButton);

		final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Starts visible because loading begins at the end of onCreate, before any page-start
		// callback has run.
		progressBar.setVisibility(View.VISIBLE);
		leftGroupLayout.addView(progressBar);

		TextView textViewTitle = new TextView(this);
		textViewTitle.setText("線上客服");
		RelativeLayout.LayoutParams titleTextViewLayoutParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centred in the whole bar, independent of the width of the left group.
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

		// web layout
		final WebView webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// 啟用Javascript
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient());

		webView.setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Errors hide the spinner too, so it does not keep spinning after a failed load.
				super.onReceivedError(view, errorCode, description, failingUrl);
				progressBar.setVisibility(View.GONE);
			}

			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// The base WebViewClient implementation cancels the request on an SSL error, so
				// the page is not shown.
				super.onReceivedSslError(view, handler, error);
				progressBar.setVisibility(View.GONE);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// A navigation whose URL contains the marker anywhere closes the activity and is
				// reported as handled. Any other URL goes to the base method, which returns false
				// so the WebView loads it itself.
				if (url.contains("ftCdAccept=fail")) {
					handled = true;
					finish();
				} else {
					handled = super.shouldOverrideUrlLoading(view, url);
				}

				return handled;
			}
		});

		mainLayout.addView(webView);

		setContentView(mainLayout);

		// Orientation comes from the shared SDK instance, so this screen follows the SDK-wide
		// setting.
		setRequestedOrientation(CyroliaSDK.sharedInstance().screenOrientation);

		// Loaded last, once the client and layout are in place, so the first page-start callback
		// finds the spinner already attached.
		webView.loadUrl(CyroliaSDK.sharedInstance().getCSEnquiryUrl());
	}
}
