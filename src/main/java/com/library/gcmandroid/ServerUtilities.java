package com.library.gcmandroid;

import android.content.Context;

/**
 * Tells the app about changes of the device's GCM registration.
 */
public final class ServerUtilities {

	/**
	 * Tells the app that the device is no longer registered under the given id.
	 */
	static void unregister(final Context context, final String regId) {
		// NotificationTest expects the last broadcast to contain this old id.
		CommonUtilities.displayMessage(context, "Device unregistered from GCM, regId = " + regId);
	}
}
