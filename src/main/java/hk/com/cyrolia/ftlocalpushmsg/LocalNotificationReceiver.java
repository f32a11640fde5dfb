/*
 * When a scheduled alarm broadcast arrives, posts a notification that opens the app's launch
 * activity when tapped. The text and id come from the intent extras. The title is the application
 * label. Icons are looked up by resource name at runtime, with the small icon falling back to the
 * app icon. The same eventId is used for the tap intent's request code and as the notification id,
 * so each event keeps its own notification.
 */
package hk.com.cyrolia.ftlocalpushmsg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class LocalNotificationReceiver extends BroadcastReceiver {
 @Override 
 public void onReceive(Context context, Intent intent) { 
        
	    // Get param, if param format error then make it same with initialize setting 	  	
	    boolean alwaysIsShown = intent.getBooleanExtra("alwaysIsShown", true);
	    String content = intent.getStringExtra("contentText");
	    // A missing id defaults to 0, so all such notifications share one slot and replace each
	    // other.
	    int eventId = intent.getIntExtra("eventId", 0);
	    intent.getIntExtra("style", 0);
	    Log.e("FTLocalNotification", "LocalNotificationReceiver param.  contentText: "+content+", eventId: "+eventId+", alwaysIsShown: "+alwaysIsShown);
	        
	    ApplicationInfo ai = null;
	    
		Intent newIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// SINGLE_TOP reuses the launch activity when it is already on top, instead of stacking a
		// new instance.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		PendingIntent pendingIntent = PendingIntent.getActivity(context, eventId, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		PackageManager pm = context.getPackageManager();
		int iconId = 0;
		
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
			
			// getIdentifier returns 0 when the name is not found, which triggers the fallback to
			// the application's own icon.
			iconId = context.getResources().getIdentifier("notification_small_icon", "drawable", context.getPackageName());
			if (iconId <= 0)
				iconId = ai.icon;
			
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	 
		// If the package lookup failed, ai stays null and the title is empty.
		final String title = (String)(ai != null ? pm.getApplicationLabel(ai) : "");
		Bitmap bm = null;
				
		// The large icon is optional; without this resource bm stays null and no large icon is
		// set.
		int iconIdBig = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
		if(iconIdBig > 0)
		{
			InputStream inputStream = context.getResources().openRawResource(iconIdBig);
	        bm = BitmapFactory.decodeStream(inputStream);
	        if(inputStream != null)
	        {
	        	try {
	                inputStream.close();
	            } catch (IOException e) 
	            {
	            	e.printStackTrace();
	            }
	        }
		}
		
		Notification notification;
	
		// Build normal notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(iconId);
			builder.setLargeIcon(bm);
				
			// Set the title an text
			builder.setContentTitle(Html.fromHtml(title)); 
			// fromHtml renders simple HTML markup in the stored text, so tags in contentText
			// become styling instead of showing as literal text.
			builder.setContentText(Html.fromHtml(content)); 
			// Set the PendingIntent content
			builder.setContentIntent(pendingIntent);
			
			// Cancel when notification is opened
			builder.setAutoCancel(true);
			notification = builder.build();
	    
		
	   	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	            
		// Posting again with an id that is already shown replaces that notification.
		notificationManager.notify(eventId, notification);
 }
}
