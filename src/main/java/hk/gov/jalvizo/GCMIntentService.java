package hk.gov.jalvizo;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import hk.gov.jalvizo.service.ServerUtilities;

/**
 * The app's side of the GCM client library: a new registration id is posted to the app server,
 * and a pushed message is broadcast to Setting.mHandleMessageReceiver, which flags the news.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The GCM library registers for this sender id.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Blocks on an HTTP post to the app server; a failure is only logged, and the device is
		// not marked registered on the server.
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The broadcast carries none of the pushed data; the receiver only raises a flag.
		context.sendBroadcast(new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
	}
}
