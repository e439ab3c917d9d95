/*
 * Runs the GCM and photo-picking plug-ins end to end in one Robolectric test, printing each
 * callback and result instead of asserting. The flow goes from the game's onCreate to the GCM
 * register request, then the REGISTRATION and RECEIVE broadcasts, then a tap on each posted
 * notification, then the photo picker. The fields app and pickedPath are shared between run, its
 * lambdas and deliver. The nested Gallery shadow lets a gallery answer reach the picker as real
 * pixels.
 */
package com.library.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;

import com.library.gcmandroid.EmptyTranslucentActivity;
import com.library.gcmandroid.Notification;
import com.library.gcmandroid.NotifyAction;
import com.library.pickphoto.GalleryAndroid;
import com.library.pickphoto.IPickPhotoResult;
import com.library.pickphoto.PickPhotoActivity;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start: plays the Unity game, the device with its GCM service, and the gallery, camera and
 * crop tool around the plug-in. Input as Maven properties: title, short_desc, cmd, photo (a file)
 * and source (gallery or camera).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Example.Gallery.class)
public class Example {
	/** The gallery's part: the picked file's own pixels, where Robolectric gives a blank bitmap. */
	@Implements(MediaStore.Images.Media.class)
	public static class Gallery {
		/**
		 * Decodes the file at the uri's path, so this shadow only works for file uris such as the
		 * one the run builds with Uri.fromFile.
		 */
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws Exception {
			return decode(new File(uri.getPath()));
		}
	}

	/**
	 * Set at the start of run and read by deliver, so deliver must not be called before run has
	 * set it.
	 */
	Application app;
	/**
	 * Stays null until the picker's listener answers, becomes "" on failure and holds the saved
	 * file's path on success; the waits and the final check depend on these three states.
	 */
	String pickedPath;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Installing the GCM service package lets the registrar's device check pass, so onCreate
		// goes on to send the register request.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);

		// The game starts the plug-in.
		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		// onCreate returns a status line, which is printed together with every callback the
		// listener gets later.
		System.out.println("onCreate: " + Notification.onCreate(game, new NotifyAction() {
			public void OnNotifyReceived(String message) { System.out.println("OnNotifyReceived: " + message); }
			public void OnDebug(String message) { System.out.println("OnDebug: " + message); }
			public void OnRegisterIdReceived(String message) { System.out.println("OnRegisterIdReceived: " + message); }
		}));

		// The GCM service answers the register request, then delivers the server's message.
		Intent register = shadowOf(app).getNextStartedService();
		// Answers as the GCM service would, with an id built from the sender that the request
		// carried, for example "example-" followed by the sender id.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "example-" + register.getStringExtra("sender")));
		System.out.println("getGCMId: " + Notification.getGCMId(app));
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", System.getProperty("title", "Daily bonus"))
				.putExtra("short_desc", System.getProperty("short_desc", "Your chips are waiting"));
		// Setting the cmd property to an empty string drops the extra, so the message takes the
		// no-command path. The tests show that such a message is posted under id 0 and its tap
		// carries no payload.
		String cmd = System.getProperty("cmd", "{\"type\":5,\"room\":\"gaple\"}");
		if (!cmd.isEmpty()) message.putExtra("cmd", cmd);
		deliver(message);

		// The user taps the posted notification.
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification may be posted from a background thread, so the main looper is idled
		// until one appears.
		waitFor(() -> manager.getActiveNotifications().length > 0);
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			android.app.Notification n = posted.getNotification();
			System.out.println("notification " + posted.getId() + ": " + n.extras.getString(android.app.Notification.EXTRA_TITLE)
					+ " / " + n.extras.getString(android.app.Notification.EXTRA_TEXT)
					+ ", big picture: " + n.extras.containsKey(android.app.Notification.EXTRA_PICTURE));
			// Firing the content intent makes Robolectric record the activity it starts. Building
			// that EmptyTranslucentActivity then runs it, and it starts the Unity activity with
			// the payload in its notify extra.
			n.contentIntent.send();
			Intent tap = shadowOf(app).getNextStartedActivity();
			Activity empty = Robolectric.buildActivity(EmptyTranslucentActivity.class, tap).setup().get();
			Intent started = shadowOf(empty).getNextStartedActivity();
			System.out.println("tap started " + started.getComponent().getClassName() + ", notify = " + started.getStringExtra("notify"));
		}

		// The game picks a photo; the gallery or camera answers with the photo, the crop tool crops it.
		ResolveInfo crop = new ResolveInfo();
		crop.activityInfo = new ActivityInfo();
		crop.activityInfo.packageName = "com.android.gallery3d";
		crop.activityInfo.name = "com.android.gallery3d.CropActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), crop);
		// If the photo property is unset or empty, a generated 160x120 sample is used.
		File photo = System.getProperty("photo", "").isEmpty() ? samplePhoto() : new File(System.getProperty("photo"));
		// Every source value except "gallery", including no value at all, makes the picker use the
		// camera.
		PickPhotoActivity.getPhotoFromCamera = !"gallery".equals(System.getProperty("source"));
		PickPhotoActivity.iPickPhotoListener = new IPickPhotoResult() {
			public void onPickPhotoFail(String errorMessage) { System.out.println("onPickPhotoFail: " + errorMessage); pickedPath = ""; }
			public void onPickPhotoSuccess(String filePath) { System.out.println("onPickPhotoSuccess: " + filePath); pickedPath = filePath; }
		};
		shadowOf(app).clearNextStartedActivities();
		GalleryAndroid.PickPhoto(game);
		// PickPhoto starts the picker for a result from the game. The picker is built from that
		// same intent, so it runs as if Android had launched it.
		PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class,
				shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
		IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
		// A camera returns the bitmap in the data extra, while a gallery returns a file uri that
		// the picker reads through the Gallery shadow.
		Intent answer = PickPhotoActivity.getPhotoFromCamera ? new Intent().putExtra("data", decode(photo)) : new Intent().setData(Uri.fromFile(photo));
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, answer);
		// A one-element array lets the lambda store the crop request. The wait stops early if the
		// listener has already answered, for example with a failure.
		IntentForResult[] cropRequest = new IntentForResult[1];
		waitFor(() -> pickedPath != null || (cropRequest[0] = shadowOf(picker).getNextStartedActivityForResult()) != null);
		if (cropRequest[0] != null) {
			Intent asked = cropRequest[0].intent;
			Bitmap source = decode(new File(asked.getData().getPath()));
			// Crops the centred square and scales it to the requested output size. For the 160x120
			// sample, side is 120 and the offsets are 20 and 0; when outputX or outputY is
			// missing, the side is used.
			int side = Math.min(source.getWidth(), source.getHeight());
			Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
			Bitmap cropped = Bitmap.createScaledBitmap(square, asked.getIntExtra("outputX", side), asked.getIntExtra("outputY", side), true);
			shadowOf(picker).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
			// Saving runs as a background task, so this waits until the listener gets the saved
			// path.
			waitFor(() -> pickedPath != null);
		}
		if (!pickedPath.isEmpty()) {
			Bitmap saved = decode(new File(pickedPath));
			System.out.println("saved " + pickedPath + ": " + new File(pickedPath).length() + " bytes, "
					+ saved.getWidth() + "x" + saved.getHeight());
		}
	}

	/** Sends a broadcast as the GCM service does and runs the service that the receiver started. */
	void deliver(Intent intent) {
		// The stubbed GCM receiver passes the broadcast on to the intent service. Idling the main
		// looper runs the receiver, and handleIntent then runs the service's onHandleIntent
		// synchronously on this thread.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(com.library.gcmandroid.GCMIntentService.class, started).create().handleIntent();
	}

	/**
	 * Runs at most 500 rounds of 20 ms, about 10 seconds, idling the main looper each round so
	 * posted work can finish. It returns silently on timeout, so callers must check the state
	 * themselves.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * BitmapFactory returns null when the bytes are not a decodable image.
	 */
	static Bitmap decode(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Writes a solid-colour 160x120 JPEG at quality 90 to a temp file, so the run has a photo even
	 * without the photo property.
	 */
	static File samplePhoto() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 120, 200));
		File file = File.createTempFile("sample", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
