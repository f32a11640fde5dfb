package hk.com.cyrolia.funtownsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FTSaleChannelActivity extends Activity {
	/**
	 * Scheme that carries data from page JavaScript back to native code: onPageFinished builds
	 * URLs with this prefix and shouldOverrideUrlLoading strips it.
	 */
	private static final String PROTOCAL = "openpay://";
	private static final String OCTOPUS_PROTOCAL = "octopus://";
	private static final String STATUS = "paymentStatus";
	private static final String SUCCESS_STATUS = "Captured";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Declared final so the anonymous WebViewClient below can capture it and toggle it from
	    // its callbacks.
	    final ProgressBar progressBar;

		// Density converts dp to pixels; on a 2.0-density screen the 50 dp title bar becomes
		// (int)(50 * 2.0) = 100 px.
		float scale = getResources().getDisplayMetrics().density;
        LinearLayout mainLayout = new LinearLayout(this);
        ViewGroup.LayoutParams mainLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainLayoutParams);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        
        RelativeLayout titleBar = new RelativeLayout(this);
        titleBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (50 * scale)));
        titleBar.setBackgroundColor(0xffe64b3d);
        mainLayout.addView(titleBar);
        
        LinearLayout leftGroupLayout = new LinearLayout(this);
        leftGroupLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
        titleBar.addView(leftGroupLayout);
        
        Button backButton = new Button(this);
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ft_back, 0, 0, 0);
        backButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backButton.setBackgroundColor(0xffe64b3d);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });
        leftGroupLayout.addView(backButton);

        // Starts visible because the first page load begins at the end of onCreate; the client
        // callbacks hide it.
        progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyle);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
        progressBar.setVisibility(View.VISIBLE);
        leftGroupLayout.addView(progressBar);

        TextView textViewTitle = new TextView(this);
        textViewTitle.setText("第三方付費");
        RelativeLayout.LayoutParams titleTextViewLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTextViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textViewTitle.setLayoutParams(titleTextViewLayoutParam);
        textViewTitle.setTextColor(Color.WHITE);
        textViewTitle.setTextSize(20.0f);
        titleBar.addView(textViewTitle);
        
        ImageView logoImageView = new ImageView(this);
        logoImageView.setImageResource(R.drawable.ft_logo);
        RelativeLayout.LayoutParams logoImageViewLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        logoImageViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        logoImageView.setLayoutParams(logoImageViewLayoutParam);
        titleBar.addView(logoImageView);

        WebView webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript is required for the javascript: URL injected in onPageFinished to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
        	@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			    // Hiding the spinner on a load error keeps it from spinning forever on a page that
			    // will not finish normally.
			    progressBar.setVisibility(View.GONE);
			}
        	@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// The default WebViewClient handling cancels the load on an SSL error, so the
				// spinner is hidden here as well.
				super.onReceivedSslError(view, handler, error);
			    progressBar.setVisibility(View.GONE);
			}
        	@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				// Only pages whose URL contains the marker are scraped; lastIndexOf returns -1
				// only when the marker is absent.
				if (url.lastIndexOf("protocol=ftpayres")!=-1) {
					view.loadUrl("javascript:window.location = '" + PROTOCAL + "'+encodeURIComponent(document.documentElement.innerText);");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true for both custom schemes keeps the WebView from trying to load
				// them itself; any other URL returns false and loads normally in the WebView.
				if (url.startsWith(PROTOCAL)) {
					String encodedJSONString = null;
					try {
						encodedJSONString = url.substring(PROTOCAL.length()); 
						encodedJSONString = URLDecoder.decode(encodedJSONString, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return true;
				} else if (url.startsWith(OCTOPUS_PROTOCAL)) {
			        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        PackageManager packageManager = view.getContext().getPackageManager();
			        // A null result means no installed app handles the URL, and calling
			        // startActivity in that case would throw ActivityNotFoundException.
			        if (intent.resolveActivity(packageManager)!=null) {
			        	view.getContext().startActivity(intent);
			        } else {
			        	final Context context = view.getContext();
						// Posting to the main looper makes the toast get created and shown on the
						// UI thread.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "請安裝八達通應用程式。", Toast.LENGTH_LONG).show();
							}
						});
			        }
					return true;
				} else {
					return false;
				}
			}
        });
        mainLayout.addView(webView);
        setContentView(mainLayout);
        // Orientation is taken from the SDK's shared screenOrientation setting.
        setRequestedOrientation(CyroliaSDK.sharedInstance().screenOrientation);        
        
        // The load starts only after the content view and client are in place, so the first
        // onPageStarted and onPageFinished callbacks reach this client.
        webView.loadUrl(CyroliaSDK.sharedInstance().getPaymentGatewayUrl());
	}
}
