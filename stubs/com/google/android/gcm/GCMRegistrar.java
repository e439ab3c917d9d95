/*
 * Stand-in for the GCM client library's GCMRegistrar, which no registry serves: it checks the
 * device and the manifest, sends the register request to the GCM service and keeps the
 * registration id in the app's preferences.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public final class GCMRegistrar {

	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException when the device lacks the GCM service package. */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws IllegalStateException when the manifest lacks the app's C2D_MESSAGE permission or a
	 * receiver guarded by the GCM service's permission.
	 */
	public static void checkManifest(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try {
			packageManager.getPermissionInfo(permissionName, 0);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permissionName);
		}
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		if (packageInfo.receivers != null) {
			for (ActivityInfo receiver : packageInfo.receivers) {
				if (PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
					return;
				}
			}
		}
		throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
	}

	/** Asks the GCM service for a registration id; it answers with a REGISTRATION broadcast. */
	public static void register(Context context, String senderId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		// Unlike this stub, the GCM library also returns "" when the app version has changed since
		// the id was stored.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
