// Stand-in for the GCM client library's GCMBaseIntentService: hands the host's registration intent
// to onRegistered and a pushed message intent to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(intent.getAction())) {
			onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
		} else if (INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
