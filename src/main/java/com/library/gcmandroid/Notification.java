/*
 * Connects GCM to the host app. onCreate stores the NotifyAction callback in the static nAction
 * field, which GCMIntentService also reads. It checks the device and manifest, then either
 * registers with the sender id or reports the stored registration id at once. showNotification
 * turns the JSON string built from a message into a system notification: a basic one, or, when a
 * "cmd" object is present, one whose id and pending-intent code come from cmd's type. If cmd names
 * a thumbnail, it is downloaded on a worker thread first. Tapping either kind opens
 * EmptyTranslucentActivity.
 */
package com.library.gcmandroid;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.library.pluginv1.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
	public static final String TAG = "Notification";
	
  public static NotifyAction nAction = null;
  
  public static String onCreate(Activity activity, NotifyAction notifyAction) {
	  sendNotify("Init Action, Context, Handle ... !");
	  // Stored before registration starts, so an id that arrives later through
	  // GCMIntentService.onRegistered reaches this callback.
	  nAction = notifyAction;
	  sendNotify("Init Action, Context, Handle done !");
	  
  	Context context = activity.getApplicationContext();

  	// Make sure the device has the proper dependencies.
  	try {
	  		GCMRegistrar.checkDevice(context);
	  		GCMRegistrar.checkManifest(context);
  	} catch (Exception e) {
  	  e.printStackTrace();
  	  // If the device or manifest check fails, the exception message is returned as the status and
  	  // no registration is attempted.
  	  return e.getMessage();
  	}
  	
	  // Get GCM registration id
	  String regId = GCMRegistrar.getRegistrationId(context);
	  String status = "";
	  Log.d(TAG, "regId existing: " + regId);
	  
	  // An empty id means none is stored yet. Registering is asynchronous, so the id arrives later
	  // in onRegistered, not in the returned status. In that case the status reads "regId is
	  // empty, have to register with senderid = " plus the sender id.
	  if (regId == null || regId.equals("")) {
	  	// Automatically registers application on startup.
	  	Log.d(TAG, "regId not existing: " + regId);
	  	GCMRegistrar.register(context, CommonUtilities.SENDER_ID);
	  	status = "regId is " + (regId == null ? "null" : "empty, have to register with senderid = " + CommonUtilities.SENDER_ID);
	  } else {
	  	// regId already existing
	  		if (nAction != null) nAction.OnRegisterIdReceived(regId);
	  		status = "nAction executed: " + (nAction != null) + ", regId = " + (regId == null ? "null" : regId);
	  }
	  
	  return status;
  }
  
  
  public static String getGCMId(Context context) {
  	return GCMRegistrar.getRegistrationId(context);
  }
  
  public static String sendNotify(String msg) {
		return "cached";
	}
	
	public static synchronized void logToSdcard(String TAG, String msg, Exception e) {
	}
	
	public static synchronized void logToSdcard(String TAG, String msg, Exception e, String LogFile) {
		// The name is resolved against the external storage root. Each call appends two blank
		// lines, a starred timestamp line, the tag, the message and, if an exception is given, its
		// stack trace.
		File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), LogFile);

    try {
	      if(!logFile.exists()) {
	          logFile.createNewFile();
	      }

	      // true to set append to file flag; the writer is closed even when a write fails
	      try (FileWriter fw = new FileWriter(logFile, true)) {
	      fw.append(System.getProperty("line.separator"));
	      fw.append(System.getProperty("line.separator"));
	      fw.append("**************** " + getDateString("dd/MM/yyyy HH:mm") + " *******************");
	      fw.append(System.getProperty("line.separator"));
	      fw.append("TAG:"+TAG);
	      fw.append(System.getProperty("line.separator"));
	      fw.append(msg);
	      fw.append(System.getProperty("line.separator"));
	    
	      if (e != null){
		    	StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					String stacktrace = sw.toString();
					
		    	fw.append(stacktrace);
	    	}
	      fw.flush();
	      }
    } catch (IOException ioe) {
    	// An I/O failure, such as storage being unavailable, is only reported to logcat; the
    	// caller never sees it.
    	Log.e(TAG, "Error@logToSdcard:" + ioe.getMessage());
    }
	}
	
	public static String getDateString(String format)
	{
		Date dateNow = new Date ();
		// A new formatter is built on each call, using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat (format);
		return sdf.format(dateNow);
	}
  
    public static void showNotification(Context context, String resultData, NotifyAction cl) {
    	sendNotify("showNotification........");
    	Context mContext = context.getApplicationContext();
    	Handler mHandle = new Handler(mContext.getMainLooper());
    	try {
			sendNotify("showNotification@Context: " + (mContext == null ? "null" : mContext));
			sendNotify("showNotification@mHandle: " + (mHandle == null ? "null" : mHandle));
			sendNotify("showNotification@Activity: " + (context == null ? "null" : context) + ", message: " + resultData);
			
			JSONObject json = new JSONObject (resultData);
			// If the message lacks title or short_desc, a JSONException is thrown here and caught
			// below, and no notification is shown.
			String title = json.getString("title");
			String short_desc = json.getString("short_desc");
			// We can extract the title and description from the JSON object
			
			// Without the extra (cmd) only a basic notification is shown
			if (!json.has("cmd")) {
				showNotificationBasic (mContext, title, short_desc);
			}
			else {
				// cmd holds JSON text that is parsed into a second object. For example, cmd
				// {"type":2,"thumb":"..."} gives a big-picture notification with id 2, while
				// {"type":2} alone gives a plain one with the same id.
				JSONObject jextra = new JSONObject (json.getString("cmd"));
				
				// Create a thread to download thumbnail into bitmap.
				if (jextra.has("thumb")) {
					String thumb = jextra.getString("thumb");
					
					// The download runs off the calling thread. If cmd has no type, the exception
					// is thrown inside the thread and only printed there, so no notification
					// appears.
					new Thread() {
				    public void run() {
				    	try {
							Bitmap bitmap = getBitmapFromURL(thumb);
							showNotificationExtra(context, title, short_desc, bitmap, jextra);
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    }
				  }.start();
				} else {
					showNotificationExtra(mContext, title, short_desc, null, jextra);
				}				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Always uses notification id 0, so each new basic notification replaces the last. Its tap
     * intent carries no notify extra, so EmptyTranslucentActivity starts Unity without one.
     */
    private static void showNotificationBasic(Context context, String title, String short_desc) {
    	NotificationCompat.Builder mBuilder =
    			new NotificationCompat.Builder(context)
    			.setSmallIcon(R.drawable.ic_launcher)
    			.setContentTitle(title)
    			.setContentText(short_desc)
    			.setAutoCancel(true);
    	
    	// Creates an explicit intent for an Activity in your app
    	Intent resultIntent = new Intent (context, EmptyTranslucentActivity.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Request code 0 is the notification id, so a basic notification and an extra one of
			// type 0, which replace each other, share one pending intent and the latest extras win.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
    			PendingIntent.FLAG_UPDATE_CURRENT);
			
			mBuilder.setContentIntent(resultPendingIntent);
			
			// gets an instance of the NotificationManager service
			NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// builds the notification and issues it.
			mNotificationManager.notify(0, mBuilder.build());
    }
    
    static void showNotificationExtra(Context context, String title, String short_desc, Bitmap bitmap, JSONObject jextra) throws JSONException {
    	NotificationCompat.Builder mBuilder =
    			new NotificationCompat.Builder(context)
    			.setSmallIcon(R.drawable.ic_launcher)
    			.setContentTitle(title)
    			.setContentText(short_desc)
    			.setAutoCancel(true);
    	
    	// Without a bitmap, whether the download failed or there was no thumb, the notification
    	// keeps the plain text style.
    	if (bitmap != null) {
				mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
				mBuilder.setWhen(System.currentTimeMillis());
				mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			}
    	
    	// Creates an explicit intent for an Activity in your app
    	Intent resultIntent = new Intent(context, EmptyTranslucentActivity.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The extra rebuilds the message with cmd as a nested object. EmptyTranslucentActivity
			// forwards this string unchanged to the Unity activity.
			resultIntent.putExtra("notify", new JSONObject ()
			.put("title", title)
			.put("short_desc", short_desc)
			.put("cmd", jextra).toString());
			// Using type as both request code and notification id keeps one notification per type.
			// A second message of type 2 replaces the first, and FLAG_UPDATE_CURRENT swaps in its
			// notify extra.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, jextra.getInt("type"), resultIntent,
    			PendingIntent.FLAG_UPDATE_CURRENT);
			
			mBuilder.setContentIntent(resultPendingIntent);
			
			// gets an instance of the NotificationManager service
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// builds the notification and issues it.
			mNotificationManager.notify(jextra.getInt("type"), mBuilder.build());
    }
    
    /**
     * Returns null if the URL is malformed, the connection fails, or BitmapFactory cannot decode
     * the response; callers treat null as no picture.
     */
    static Bitmap getBitmapFromURL(String src) {
	    try {
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap bitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	        return bitmap;
	    } catch (IOException e) {
	        return null;
	    }
	}
    
  protected static void onDestroy() {
  }


  public static void onLogout() {
  }
}
