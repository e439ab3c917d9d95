/*
 * Stand-in for the GCM client library's GCMBaseIntentService, which no registry serves: it keeps
 * the registration id that the GCM service sends and turns each GCM intent into its callback.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	private final String senderId;

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
		this.senderId = senderId;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra("unregistered") != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				if (onRecoverableError(context, error)) {
					// This stub registers again at once. The GCM client library instead schedules
					// the retry with a growing backoff delay.
					GCMRegistrar.register(context, senderId);
				}
			} else {
				onError(context, error);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			} else {
				onMessage(context, intent);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** Returning true registers again with the same sender id. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
