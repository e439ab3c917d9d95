package com.library.gcmandroid;

import android.content.Context;

/**
 * Receiver that receives GCM messages and delivers them to
 * {@link GCMIntentService}.
 */
public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

	/**
	 * Gets the class name of the intent service that will handle GCM messages.
	 * 
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// The service name is fixed and not derived from the context, so it must match the
		// declared service class.
		return getDefaultIntentServiceClassName(context);
	}

	/**
	 * Gets the default class name of the intent service that will handle GCM
	 * messages.
	 */
	static final String getDefaultIntentServiceClassName(Context context) {
		return "com.library.gcmandroid.GCMIntentService";
	}

}
