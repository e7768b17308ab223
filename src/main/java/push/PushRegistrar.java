package push;

import android.content.Context;

import app.remote.MagazineServiceClient;

import com.dorvavo.magclonerreader.utils.NetworkUtils;

public class PushRegistrar {

	
	// Utility method to register a device and add it to the database
	public static void registerDevice(Context context, String registrationId){
		// A null context skips both the local save and the server call, and no error is reported.
		if(context != null){
			// Save to shared prefs
			NetworkUtils.saveRegistrationId(context, registrationId);

			// Register with the server
			MagazineServiceClient client = MagazineServiceClient.getInstance(context);
			client.registerPushDevice(context, registrationId, 
					NetworkUtils.getUserId(context), NetworkUtils.getUserToken(context));
		}
	}

}
