/*
 * Handles the callbacks of the GCM client library's base service. Registration ids go to the
 * shared Notification.nAction callback, and unregistration goes to ServerUtilities. Each incoming
 * message is flattened into a JSON string and passed to Notification.showNotification. The
 * callback is static state set by Notification.onCreate, so until that runs, ids and debug text
 * are only logged or dropped.
 */
package com.library.gcmandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.library.pluginv1.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // Gives the base class the same sender id that Notification.onCreate registers with.
        super(CommonUtilities.SENDER_ID);
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "Device registered: regId = " + registrationId);
        if (Notification.nAction != null)
        	Notification.nAction.OnRegisterIdReceived(registrationId);
    }

    /**
     * Method called on device un registered
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d(TAG, "Device unregistered");
        ServerUtilities.unregister(context, registrationId);
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        // Pack all intent extras into a JSON object
        Bundle extras = intent.getExtras();
        // Every extra in the intent is copied, not just the payload fields, so the JSON holds
        // whatever keys the delivered intent carries. showNotification later needs title and
        // short_desc to be among them.
        Iterator<String> iter = extras.keySet().iterator();
        JSONObject jobj = new JSONObject ();
        while (iter.hasNext()) {
        	String key = iter.next();
        	
        	if (Notification.nAction != null)
        		Notification.nAction.OnDebug("Extra key: " + key);
        	
        	try {
        		// If JSONObject.put rejects a value, only a stack trace is printed and that key is
        		// left out of the message.
        		jobj.put(key, extras.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        String message = jobj.toString();
        
        if (Notification.nAction != null)
        	Notification.nAction.OnDebug(message);
        
        // notifies user
        Notification.showNotification(context, message, null);
    }

    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.d(TAG, "Received deleted messages notification");
        getString(R.string.gcm_deleted, total);
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
        Log.d(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.d(TAG, "Received recoverable error: " + errorId);
        // The base class's answer decides whether the library retries after this error.
        return super.onRecoverableError(context, errorId); 
    }
}
