/*
 * Acts as the tap target of the plugin's notifications. It reads the optional "notify" extra when
 * it is created. Then, on start, it launches the Unity player activity by class name in a fresh,
 * cleared task and forwards that extra to it. It shows no content of its own.
 */
package com.library.gcmandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class EmptyTranslucentActivity extends Activity {
	String notify = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// If the intent has no extras, getExtras() returns null and the exception is
			// swallowed, so notify stays null and no extra is forwarded.
			notify = getIntent().getExtras().getString("notify");
		} catch (Exception e) { }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			Notification.logToSdcard("EmptyTranslucentActivity", "Start UnityPlayerNativeActivity------", null);
			
			// Looked up by name so the plugin does not depend on the Unity classes at compile time
			Class<?> activityClass = Class.forName("com.unity3d.player.UnityPlayerNativeActivity");
			Intent intent = new Intent (this.getApplicationContext(), activityClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if (notify != null) {
				intent.putExtra("notify", notify);
			}
			
			this.startActivity(intent);
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			Notification.logToSdcard("EmptyTranslucentActivity", "ClassNotFoundException: " + cnfe.getMessage(), cnfe);
		} catch (Exception e) {
			e.printStackTrace();
			Notification.logToSdcard("EmptyTranslucentActivity", "Exception: " + e.getMessage(), e);
		}
	}
}
