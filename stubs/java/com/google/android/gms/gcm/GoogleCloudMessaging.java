/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging of Google
 * Play services), which no registry serves and whose service is shut down. Only the members the app
 * calls (push.google.GcmRegistrar). Registration makes the id from its input: the sender ids and the
 * app's package name. No messages are delivered; a push reaches the app as a broadcast with the
 * action com.google.android.c2dm.intent.RECEIVE (push.google.GcmBroadcastReceiver).
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The registration id of this app for the senders; the same senders give the same id. */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		String key = packageName + ":" + String.join(",", senderIds);
		return "APA91" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
	}
}
