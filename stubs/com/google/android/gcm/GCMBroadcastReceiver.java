/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver, which no registry serves: it hands
 * each GCM broadcast on to the intent service that the subclass names.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(intent);
	}

	protected abstract String getGCMIntentServiceClassName(Context context);
}
