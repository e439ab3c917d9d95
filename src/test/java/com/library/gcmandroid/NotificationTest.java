/*
 * Tests the GCM plug-in against the stubbed GCM library under Robolectric: registration and its
 * checks, messages posted as notifications, taps that open Unity with a payload, big-picture
 * thumbnails, unregistering, error retries and the log file. Each test feeds GCM intents through
 * deliver, which does what the GCM service would do. The listener records every callback in calls,
 * in order, so tests can assert both order and content. setUp resets the static listener and
 * installs the GCM service package before each test.
 */
package com.library.gcmandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	Application app;
	/**
	 * Each entry is a prefix (notify, debug or id) followed by the message, so one list shows
	 * which callback fired and with what.
	 */
	final List<String> calls = new ArrayList<>();
	final NotifyAction action = new NotifyAction() {
		public void OnNotifyReceived(String message) { calls.add("notify " + message); }
		public void OnDebug(String message) { calls.add("debug " + message); }
		public void OnRegisterIdReceived(String message) { calls.add("id " + message); }
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// nAction is static, so clearing it keeps one test's listener from receiving another
		// test's callbacks.
		Notification.nAction = null;
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
	}

	/** Sends a broadcast as the GCM service does and runs the service that the receiver started. */
	void deliver(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Shows that the plug-in's receiver routes GCM broadcasts to GCMIntentService and not to
		// some other service.
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	Intent message(String... extras) {
		Intent intent = new Intent(RECEIVE);
		// Extras come in key and value pairs; message("title", "T") gives one extra. An odd count
		// would read past the array and throw.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return intent;
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Waits for a notification that a background thread posts. */
	android.app.Notification awaitNotification(int id) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 seconds, and returns null on timeout, so the
		// caller's extras lookup then fails.
		for (int i = 0; i < 100 && notifications().getNotification(id) == null; i++) Thread.sleep(50);
		return notifications().getNotification(id);
	}

	@Test
	public void registersAndReportsTheId() {
		// With no stored id, onCreate sends the register request and returns a message that names
		// the sender id.
		assertEquals("regId is empty, have to register with senderid = 1086281001752",
				Notification.onCreate(Robolectric.buildActivity(UnityPlayerNativeActivity.class).get(), action));
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals(CommonUtilities.SENDER_ID, request.getStringExtra("sender"));
		assertNotNull(request.getParcelableExtra("app"));
		assertEquals("", Notification.getGCMId(app));

		// The registration answer reaches the listener as an id callback and is also stored, so
		// getGCMId returns it.
		deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-42"));
		assertEquals(List.of("id reg-42"), calls);
		assertEquals("reg-42", Notification.getGCMId(app));

		// With an id already stored, onCreate reports it to the listener again and sends no new
		// register request.
		assertEquals("nAction executed: true, regId = reg-42", Notification.onCreate(
				Robolectric.buildActivity(UnityPlayerNativeActivity.class).get(), action));
		assertEquals(List.of("id reg-42", "id reg-42"), calls);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void registrationFailsWithoutManifestEntriesOrService() {
		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).get();
		// Each step breaks one more requirement, and the returned message always names the newest
		// one. Since the device message wins while the manifest is also broken, onCreate must
		// check the device before the manifest. receivers[0] is assumed to be the GCM receiver.
		PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		own.receivers[0].permission = null;
		assertEquals("No receiver allowed to receive com.google.android.c2dm.permission.SEND", Notification.onCreate(game, action));
		own.permissions = null;
		assertEquals("Application does not define permission " + app.getPackageName() + ".permission.C2D_MESSAGE",
				Notification.onCreate(game, action));
		shadowOf(app.getPackageManager()).deletePackage("com.google.android.gsf");
		assertEquals("Device does not have package com.google.android.gsf", Notification.onCreate(game, action));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void messagePostsBasicNotificationThatOpensUnity() throws Exception {
		Notification.nAction = action;
		deliver(message("title", "Hello", "short_desc", "Come back"));
		assertTrue(calls.contains("debug Extra key: title"));
		// The payload is read from the third recorded call, with its label cut off. It must hold
		// exactly the message's two extras as JSON.
		assertEquals(new JSONObject().put("title", "Hello").put("short_desc", "Come back").toString(),
				new JSONObject(calls.get(2).substring(6)).toString());

		android.app.Notification posted = notifications().getNotification(0);
		assertEquals("Hello", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("Come back", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
		assertTrue((posted.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0);

		posted.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(EmptyTranslucentActivity.class.getName(), tap.getComponent().getClassName());
		EmptyTranslucentActivity empty = Robolectric.buildActivity(EmptyTranslucentActivity.class, tap).setup().get();
		Intent unity = shadowOf(empty).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivity.class.getName(), unity.getComponent().getClassName());
		// All three flags must be set, so the Unity activity opens at the top of a fresh task.
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
		assertEquals(flags, unity.getFlags() & flags);
		assertFalse(unity.hasExtra("notify"));
	}

	@Test
	public void commandPostsUnderItsTypeAndTapCarriesIt() throws Exception {
		deliver(message("title", "Bonus", "short_desc", "Free chips", "cmd", "{\"type\":7,\"gift\":5}"));
		// The notification id is taken from the command's type, 7 here.
		android.app.Notification posted = notifications().getNotification(7);
		assertNull(posted.extras.get(android.app.Notification.EXTRA_PICTURE));
		// Later messages of another type, or without a command, leave this tap's payload alone.
		deliver(message("title", "Cup", "short_desc", "Join", "cmd", "{\"type\":8,\"gift\":9}"));
		deliver(message("title", "Hello", "short_desc", "Come back"));

		// The first notification's tap still carries gift 5, even after the two later messages.
		posted.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		EmptyTranslucentActivity empty = Robolectric.buildActivity(EmptyTranslucentActivity.class, tap).setup().get();
		JSONObject notify = new JSONObject(shadowOf(empty).getNextStartedActivity().getStringExtra("notify"));
		assertEquals("Bonus", notify.getString("title"));
		assertEquals("Free chips", notify.getString("short_desc"));
		assertEquals(5, notify.getJSONObject("cmd").getInt("gift"));
	}

	@Test
	public void thumbnailIsShownAsBigPictureOrDroppedWhenUnreachable() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 binds a free port on the loopback interface, and the URL below reads that port
		// back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/thumb.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			deliver(message("title", "T", "short_desc", "D", "cmd", "{\"type\":3,\"thumb\":\"" + url + "/thumb.png\"}"));
			// The thumbnail is fetched on a background thread, so the test waits for the post. A
			// path with no context gets an error from the server, and the notification is still
			// posted, but without a picture.
			assertNotNull(awaitNotification(3).extras.get(android.app.Notification.EXTRA_PICTURE));
			deliver(message("title", "T", "short_desc", "D", "cmd", "{\"type\":4,\"thumb\":\"" + url + "/missing.png\"}"));
			assertNull(awaitNotification(4).extras.get(android.app.Notification.EXTRA_PICTURE));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void payloadWithoutDescriptionPostsNothing() throws Exception {
		deliver(message("title", "Only a title"));
		// Without short_desc, no notification is posted at all.
		assertEquals(0, notifications().size());
	}

	@Test
	public void unregisteredClearsIdAndTellsTheApp() {
		deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-7"));
		// The stub only checks that an unregistered extra exists, so its value does not matter.
		// The stored id is cleared, and the old id reg-7 goes out in the display-message
		// broadcast.
		deliver(new Intent(REGISTRATION).putExtra("unregistered", "zalmerex"));
		assertEquals("", Notification.getGCMId(app));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent display = sent.get(sent.size() - 1);
		assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, display.getAction());
		assertTrue(display.getStringExtra(CommonUtilities.EXTRA_MESSAGE).contains("reg-7"));
	}

	@Test
	public void deletedMessagesAndErrorsTakeTheirOwnPaths() throws Exception {
		Notification.nAction = action;
		// Deleted-message reports reach no listener callback and post nothing.
		deliver(message("message_type", "deleted_messages", "total_deleted", "3"));
		assertTrue(calls.isEmpty());
		assertEquals(0, notifications().size());

		// SERVICE_NOT_AVAILABLE makes the stub send a new register request at once, with the same
		// sender.
		deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		Intent retry = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", retry.getAction());
		assertEquals(CommonUtilities.SENDER_ID, retry.getStringExtra("sender"));

		// Any other error gets no retry and leaves the id empty.
		deliver(new Intent(REGISTRATION).putExtra("error", "INVALID_SENDER"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("", Notification.getGCMId(app));
	}

	@Test
	public void logToSdcardAppendsEachEntry() throws Exception {
		// A null throwable is allowed. The second call appends to the same file under external
		// storage instead of replacing it.
		Notification.logToSdcard("First", "one", null, "gcm.log");
		Notification.logToSdcard("Second", "two", new Exception("boom"), "gcm.log");
		String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "gcm.log").toPath()));
		assertTrue(log.indexOf("TAG:First") < log.indexOf("TAG:Second"));
		assertTrue(log.contains("one") && log.contains("two") && log.contains("java.lang.Exception: boom"));
	}
}
