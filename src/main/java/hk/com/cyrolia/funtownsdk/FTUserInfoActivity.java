/*
 * Shows a member screen with a title bar, the user's ID from CyroliaSDK, and a list that has one
 * row for each entry in the SDK's connectionAdapterDict. Each row shows the platform name and a
 * connect button whose icon reflects isConnectedPlatform; tapping an unconnected row's button
 * calls connectPlatform. Until the SDK reports the connection info as fetched, the list has zero
 * rows and a spinner shows while fetchConnectedInfo runs; its callback then refreshes the adapter
 * on the UI thread. The activity stores itself in a static weak reference, and also as the SDK's
 * activityContext while it is in the foreground. Other code can call refreshListView, and activity
 * results are forwarded to FacebookConnectionAdapter.
 */
package hk.com.cyrolia.funtownsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class FTUserInfoActivity extends Activity {

	/**
	 * Static, so the current instance can be reached without holding a reference to the activity;
	 * being a WeakReference, it does not keep a finished activity from being collected.
	 */
	static WeakReference<FTUserInfoActivity> userInfoActivity = null;
	
    ListView listView = null;
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so runnables posted to it run on the UI thread.
     */
    private Handler handler = new Handler();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        
        // Declared final so the adapter's getView can compute row padding from it.
        final float scale = getResources().getDisplayMetrics().density;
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

        final ProgressBar progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyle);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
        progressBar.setVisibility(View.GONE);
        leftGroupLayout.addView(progressBar);

        TextView textViewTitle = new TextView(this);
        textViewTitle.setText("會員中心");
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

        LinearLayout userInfoBar = new LinearLayout(this);
        // Padding is given in dp and scaled; at density 1.5 the sides get 45 px and the top and
        // bottom get (int)22.5 = 22 px.
        userInfoBar.setPadding((int) (30 * scale), (int) (15 * scale), (int) (30 * scale), (int) (15 * scale));
        userInfoBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        userInfoBar.setOrientation(LinearLayout.VERTICAL);
        userInfoBar.setBackgroundColor(Color.WHITE);
        mainLayout.addView(userInfoBar);
        
        TextView accountTextView = new TextView(this);
        accountTextView.setText("帳號：");
        accountTextView.setPadding(0, 0, 0, (int) (5 * scale));
        accountTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        accountTextView.setTextColor(0xff888888);
        accountTextView.setTextSize(14.0f);
        accountTextView.setTypeface(null, Typeface.BOLD);
        userInfoBar.addView(accountTextView);

        TextView useridTextView = new TextView(this);
        useridTextView.setText(CyroliaSDK.sharedInstance().userCyroliaID);
        useridTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        useridTextView.setTextSize(14.0f);
        useridTextView.setTextColor(Color.BLACK);
        useridTextView.setTypeface(null, Typeface.BOLD);
        userInfoBar.addView(useridTextView);

        RelativeLayout border = new RelativeLayout(this);
        border.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (1 * scale)));
        border.setBackgroundColor(0x44888888);
        mainLayout.addView(border);
                
        // The keys are copied once into an array so a list position maps to a platform type ID.
        // getItem and getView look up each adapter through connectionAdapterTypeID[position], in
        // the map's key-iteration order.
        final String connectionAdapterTypeID[] = new String[CyroliaSDK.sharedInstance().connectionAdapterDict.size()];
        CyroliaSDK.sharedInstance().connectionAdapterDict.keySet().toArray(connectionAdapterTypeID);
        
        listView = new ListView(this);
        // A weight of 0.9 lets the list take the vertical space left between the info bar and the
        // footer.
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0.9f));
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(null);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The list reports zero rows until the connection info has been fetched, so no
                // connect state is shown before it is known; after that, the count is the live
                // size of the map.
                return CyroliaSDK.sharedInstance().isFetchedConnectedInfo() ? CyroliaSDK.sharedInstance().connectionAdapterDict.size() : 0;
            }
            @Override
            public Object getItem(int index) {
                return CyroliaSDK.sharedInstance().connectionAdapterDict.get(connectionAdapterTypeID[index]);
            }
            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public View getView(final int position, View view, ViewGroup parent) {
            	RelativeLayout listLayout;
            	// Rows are recycled: a new row is built only when the list passes in no view, and
            	// the fixed ids 1 and 2 let a reused row find its children with findViewById.
            	if (view == null) {
            		listLayout = new RelativeLayout(FTUserInfoActivity.this);
            		listLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            		listLayout.setPadding((int) (30 * scale), (int) (10 * scale), (int) (30 * scale), (int) (10 * scale));
            		listLayout.setBackgroundColor(Color.WHITE);
            		
                    TextView accountTextView = new TextView(FTUserInfoActivity.this);
                    RelativeLayout.LayoutParams accountTextViewLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
                    accountTextViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    accountTextViewLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    accountTextView.setLayoutParams(accountTextViewLayoutParam);
                    accountTextView.setTextColor(0xff888888);
                    accountTextView.setTextSize(20.0f);
                    // The ids only need to be unique within a row, because findViewById is called
                    // on that row's own listLayout.
                    accountTextView.setId(1);
                    listLayout.addView(accountTextView);
                    
                    DataButton connectButton = new DataButton(FTUserInfoActivity.this);
                    RelativeLayout.LayoutParams connectButtonLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
                    connectButtonLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    connectButton.setLayoutParams(connectButtonLayoutParam);
                    connectButton.setBackgroundColor(0x00ffffff);
                    connectButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The platform ID is read from the button when it is clicked rather
							// than captured here, because getView rebinds a recycled row's button
							// to a different platform.
							DataButton button = (DataButton)view;
							String platformTypeID = button.data;
							// Taps on an already-connected platform do nothing.
							if (!CyroliaSDK.sharedInstance().isConnectedPlatform(platformTypeID)) {
								CyroliaSDK.sharedInstance().connectPlatform(platformTypeID, null);
							}
						}
                    });
                    connectButton.setId(2);
                    listLayout.addView(connectButton);
            	} else {
            		listLayout = (RelativeLayout) view;
            	}
                
                // This binding runs for both new and recycled rows, so every field must be reset
                // here or a reused row would show the previous platform's data.
                ConnectionAdapter adaptor = CyroliaSDK.sharedInstance().connectionAdapterDict.get(connectionAdapterTypeID[position]);
                TextView accountTextView = (TextView) listLayout.findViewById(1);
                accountTextView.setText(adaptor.getPlatformName());
                
                // The icon is chosen on every bind: ft_connected when the platform is connected,
                // otherwise ft_connect.
                Boolean isConnected = CyroliaSDK.sharedInstance().isConnectedPlatform(adaptor.getPlatformTypeID());
                DataButton button = (DataButton) listLayout.findViewById(2);
                button.data = adaptor.getPlatformTypeID();
                button.setCompoundDrawablesWithIntrinsicBounds(isConnected ? R.drawable.ft_connected : R.drawable.ft_connect, 0, 0, 0);
                
                return listLayout;
            }
        };
        listView.setAdapter(adapter);
        mainLayout.addView(listView);

        TextView footerTextView = new TextView(this);
        footerTextView.setText("連接帳號後，可到遊戲官網使用部份會員功能。\n注意：連接帳號並不會保留遊戲帳號，如要保留帳號請使用引繼功能。");
        footerTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerTextView.setTextSize(9.0f);
        footerTextView.setGravity(Gravity.CENTER);
        footerTextView.setTextColor(0xff888888);
        footerTextView.setBackgroundColor(Color.WHITE);
        footerTextView.setPadding(0, (int)(2 * scale), 0, (int)(2 * scale));
        mainLayout.addView(footerTextView);
        
        setContentView(mainLayout);
        setRequestedOrientation(CyroliaSDK.sharedInstance().screenOrientation);        

        // The spinner shows only while the fetch runs; it is hidden whether or not the fetch
        // succeeded.
        if (!CyroliaSDK.sharedInstance().isFetchedConnectedInfo()) {
			progressBar.setVisibility(View.VISIBLE);
			// The callback posts to the activity's handler, so the spinner and adapter are updated
			// on the UI thread whatever thread onComplete arrives on.
			CyroliaSDK.sharedInstance().fetchConnectedInfo(new FetchConnectedInfoListener() {
				@Override
				public void onComplete(boolean success) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
						}
			        });
				}
			});
        }
        
        // Registers this instance in the static reference only after the views and listView are
        // built, so a caller using it finds a complete screen.
        userInfoActivity = new WeakReference<FTUserInfoActivity>(this);
        // Makes this activity the SDK's current context; onPause clears it and onResume sets it
        // again.
        CyroliaSDK.sharedInstance().activityContext = this;
    }
    
    @Override
    protected void onPause() {
        // Cleared before super.onPause so the SDK does not hold an activity that is no longer in
        // the foreground.
        CyroliaSDK.sharedInstance().activityContext = null;
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        CyroliaSDK.sharedInstance().activityContext = this;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed on to FacebookConnectionAdapter's static callback
		// without filtering by requestCode here.
		FacebookConnectionAdapter.callbackOnActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Safe to call from any thread: it posts notifyDataSetChanged to the UI-thread handler, so the
	 * rows re-read connection state from the SDK and update their icons.
	 */
	protected void refreshListView() {
        handler.post(new Runnable() {
			@Override
			public void run() {
				((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			}
        });
	}
	
}
