package push.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import push.PushNotifier;

/**
 * Receives the Google Cloud Messaging pushes (com.google.android.c2dm.intent.RECEIVE) and hands
 * them to PushNotifier.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new PushNotifier(context).handlePushIntent(intent);
	}
}
