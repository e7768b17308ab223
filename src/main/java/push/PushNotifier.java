/*
 * Turns an incoming push intent into a status-bar notification. handlePushIntent checks the user's
 * opt-in preference, reads the message, caption, platform id and image URL from the extras, and
 * records an analytics event. It then either posts the notification at once or first downloads the
 * image in an ImageLoadTask. showNotification creates the channel on Android O and later, builds
 * the notification, and attaches an intent that opens the home activity for the build type,
 * carrying a refresh flag and the platform id. Most errors are caught and printed rather than
 * thrown.
 */
package push;

import analytics.AnalyticsTracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pm.ui.activities.ActivityPmHome;

import ui.activities.ActivityBrandedHome;

public class PushNotifier {

	/**
	 * Extra key used twice: it reads the incoming platform id as a string and passes the id on to
	 * the home activity as an int.
	 */
	public static final String PLATFORM_ID_KEY = "PushNotificationPlatformId";
	
	public static final String IMAGE_URL_KEY = "ImageUrl";
	public static final String FORCE_REFRESH_KEY = "forcerefresh";

	private static final String MESSAGE_KEY = "Message";
	private static final String CAPTION_KEY = "Caption";
	/**
	 * Channel id that the builder always targets; the channel itself is created with this id only
	 * on Android O and later.
	 */
	private static final String CHANNEL_ID = "push";
	
	private NotificationManager notificationManager;
	private Context context;
	
	public PushNotifier(Context context){
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Intent.getExtras returns null for an intent without extras. Then extras.getString throws,
	 * the outer catch handles it, and nothing is shown.
	 */
	public void handlePushIntent(Intent intent){
		try{
			// Only show the message if the user has opted in to publisher notifications
			boolean showPushMessages = PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("optinpublishers", true);
			if(showPushMessages){
				Bundle extras = intent.getExtras();
				
				String message = extras.getString(MESSAGE_KEY);
				String caption = extras.getString(CAPTION_KEY);
				// Stays -1 (no push) when the platform id is missing or not an integer, because
				// Integer.valueOf throws and the error is swallowed.
				int pushNotificationId = -1;
				try{
					pushNotificationId = Integer.valueOf(extras.getString(PLATFORM_ID_KEY));
				} catch (Exception e){
					
				}
				String imageUrl = extras.getString(IMAGE_URL_KEY);
				
				// Tracking runs before the caption fallback and the image loading, so a push is
				// counted even if showing it fails later.
				trackPush(message);
				
				// Some platforms don't send a caption.  If its null or empty, use the app name instead
				if(caption == null || caption.equals("")){
					caption = context.getString(R.string.app_name);
				}
							
				// Load the image if there is one
				if(imageUrl != null && !imageUrl.equals("")){
					// The notification is posted from onPostExecute after the download, so
					// handlePushIntent returns before it appears.
					new ImageLoadTask(message, caption, pushNotificationId).execute(imageUrl); 
				} else{
					// If no image is present then call show notification straight away
					showNotification(message, caption, pushNotificationId, null);
				}
			}
	
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void showNotification(String message, String caption, int pushNotificationId, Bitmap largeIcon) {
		try{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				// Creating a channel with an id that already exists does not add a second channel,
				// so running this on every push is harmless.
				notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			}
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context, CHANNEL_ID)
			        .setSmallIcon(R.drawable.ic_stat_newissue)        
			        .setLargeIcon(largeIcon) 
			        .setContentTitle(caption)
			        .setContentText(message)
			        .setAutoCancel(true)
			        .setTicker(message)
			        .setDefaults(Notification.DEFAULT_SOUND)
			        .setPriority(Notification.PRIORITY_LOW)
			        .setLocalOnly(true)
			        .setColor(context.getResources().getColor(R.color.app_brand_colour))
			        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			        .setCategory(NotificationCompat.CATEGORY_PROMO)
			        .setStyle(new NotificationCompat.BigTextStyle()
			                .bigText(message));

			
			Intent intent;
			// PM builds open ActivityPmHome; all other builds open ActivityBrandedHome.
			if(AppUtils.isPmBuild(context)){
				intent = new Intent(context, ActivityPmHome.class);
			} else {
				intent = new Intent(context, ActivityBrandedHome.class);
			}

			intent.putExtra(FORCE_REFRESH_KEY, true);
			intent.putExtra(PLATFORM_ID_KEY, pushNotificationId);		
			
			// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for the
			// same activity, so only the latest push's extras are delivered. FLAG_IMMUTABLE stops
			// other apps from changing those extras.
			PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			mBuilder.setContentIntent(pending);
			
			// The fixed id 1 makes each new push replace the notification already on screen.
			notificationManager.notify(1, mBuilder.build());
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends an analytics event named after the app. The label is the message with a store prefix:
	 * "Amazon: " plus the text on Amazon devices, "Google: " plus the text otherwise.
	 */
	private void trackPush(String message){
		try{
			String provider = "Google: ";
			if(DeviceUtils.isAmazonDevice(context)){
				provider = "Amazon: ";
			}
			AnalyticsTracker.getInstance(context).trackEvent(context.getString(R.string.app_name), provider+message);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads the push image off the main thread, then posts the notification from onPostExecute
	 * on the main thread. It keeps the message, caption and id that showNotification needs.
	 */
	private class ImageLoadTask extends AsyncTask<String, Integer, Bitmap>{
		
		private String message;
		private String caption;
		private int pushNotificationId;

		public ImageLoadTask(String message, String caption, int pushNotificationId){
			this.message = message;
			this.caption = caption;
			this.pushNotificationId = pushNotificationId;
		}
	    
	    @Override
	    protected Bitmap doInBackground(String... args) {
	    	Bitmap bitmap = null; 
	        try {
	        	// On an IOException, or when the data cannot be decoded, the bitmap stays null and
	        	// onPostExecute still posts the notification without a large icon.
	        	URL url = new URL(args[0]);
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        connection.setDoInput(true);
		        connection.connect();
		        InputStream input = connection.getInputStream();
		        bitmap = BitmapFactory.decodeStream(input);
		        input.close();
		        connection.disconnect();
	        } catch (IOException e) {
				e.printStackTrace();
			} 
	        return bitmap;
	    }

	    protected void onPostExecute(Bitmap bitmap) {
	        super.onPostExecute(bitmap);
	        showNotification(message, caption, pushNotificationId, bitmap);
	    }
	}

	/**
	 * Sends a fake push through the normal path. It has no ImageUrl, so the notification is posted
	 * straight away, and the platform id "0" parses to 0.
	 */
	public void sendTestPush() {
		Intent i = new Intent();
		i.putExtra(CAPTION_KEY, "Push test");
		i.putExtra(MESSAGE_KEY, "Push test");
		i.putExtra(PLATFORM_ID_KEY, "0");
		handlePushIntent(i);
	}
}
