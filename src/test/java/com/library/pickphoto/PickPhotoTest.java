/*
 * Tests the photo picker: the game calls PickPhoto, which starts PickPhotoActivity for a result.
 * The picker asks the gallery or the camera, depending on the static getPhotoFromCamera flag, then
 * sends the photo to a crop tool, saves a circular JPEG in the background and reports to the
 * static listener. Each test plays the other apps by answering the picker's requests with
 * receiveResult. awaitRequest bridges the asynchronous save by idling the looper until either a
 * callback or a new request appears.
 */
package com.library.pickphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPhotoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	final List<String> calls = new ArrayList<>();
	PickPhotoActivity picker;

	@Before
	public void setUp() {
		// The listener is static, so each test installs a fresh one that records into its own
		// calls list.
		PickPhotoActivity.iPickPhotoListener = new IPickPhotoResult() {
			public void onPickPhotoFail(String errorMessage) { calls.add("fail " + errorMessage); }
			public void onPickPhotoSuccess(String filePath) { calls.add("success " + filePath); }
		};
	}

	/**
	 * Without this registration, the picker finds no crop tool and fails.
	 */
	void installCropTool() {
		ResolveInfo crop = new ResolveInfo();
		crop.activityInfo = new ActivityInfo();
		crop.activityInfo.packageName = "com.android.gallery3d";
		crop.activityInfo.name = "com.android.gallery3d.CropActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), crop);
	}

	/** Starts the picker as the game does and returns the request it sends to the gallery or camera. */
	IntentForResult start(boolean fromCamera) {
		// Set before the picker is built, because the picker reads the flag when it starts and
		// chooses its first request from it.
		PickPhotoActivity.getPhotoFromCamera = fromCamera;
		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		GalleryAndroid.PickPhoto(game);
		Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
		picker = Robolectric.buildActivity(PickPhotoActivity.class, started).setup().get();
		return shadowOf(picker).getNextStartedActivityForResult();
	}

	/** Lets the save task run and returns the next request the picker sends, if any. */
	IntentForResult awaitRequest() throws InterruptedException {
		// Runs up to 200 rounds of 20 ms and stops as soon as a callback is recorded or a new
		// request appears. It returns null on a callback or on timeout.
		for (int i = 0; i < 200 && calls.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			IntentForResult next = shadowOf(picker).getNextStartedActivityForResult();
			if (next != null) return next;
			Thread.sleep(20);
		}
		return null;
	}

	static Bitmap photo(int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		return bitmap;
	}

	/** Answers the crop request with a cropped photo and checks the circular result. */
	void cropAndCheck(IntentForResult crop) throws Exception {
		assertEquals("com.android.gallery3d.CropActivity", crop.intent.getComponent().getClassName());
		// The crop input is a file named crop_ followed by ten word characters and .jpg.
		assertTrue(new File(crop.intent.getData().getPath()).getName().matches("crop_\\w{10}\\.jpg"));
		int size = crop.intent.getIntExtra("outputX", 0);
		// The expected output size is 160, the smaller of 256 and half of 320.
		assertEquals(Math.min(256, 320 / 2), size);
		shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo(size)));
		assertNull(awaitRequest());
		assertEquals(1, calls.size());
		String path = calls.get(0).substring("success ".length());
		byte[] jpeg = Files.readAllBytes(new File(path).toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The saved image keeps the crop size. Its centre stays red but its corner does not, which
		// shows that pixels outside the circle were cleared.
		assertEquals(size, saved.getWidth());
		assertTrue(Color.red(saved.getPixel(size / 2, size / 2)) > 200);
		assertTrue(Color.red(saved.getPixel(1, 1)) < 50);
		assertTrue(picker.isFinishing());
	}

	@Test
	public void picksFromGalleryAndCropsToCircle() throws Exception {
		installCropTool();
		IntentForResult request = start(false);
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		File file = folder.newFile("picked.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo(64).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		cropAndCheck(awaitRequest());
	}

	@Test
	public void takesWithCameraAndCropsToCircle() throws Exception {
		installCropTool();
		IntentForResult request = start(true);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo(48)));
		cropAndCheck(awaitRequest());
	}

	@Test
	public void cancelAndMissingCropToolFailAndFinish() throws Exception {
		IntentForResult request = start(true);
		// A cancelled request fails with the cancel message and finishes the picker.
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("fail onActivityResult - user cancel action!"), calls);
		assertTrue(picker.isFinishing());

		calls.clear();
		request = start(true);
		// Without a registered crop tool, a good camera photo still ends in failure.
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo(48)));
		assertNull(awaitRequest());
		assertEquals(List.of("fail doCropPhoto - Device has not Crop tool"), calls);
		assertTrue(picker.isFinishing());
	}

	@Test
	public void resultsWithoutPhotoFailAndFinish() throws Exception {
		installCropTool();
		IntentForResult request = start(false);
		// Each start builds a new picker, so both null results are reported, gallery first and
		// then camera.
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, null);
		request = start(true);
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(List.of("fail onActivityResult:CODE_PICK_GALLERY_PHOTO - can not pick photo: uri = null",
				"fail onActivityResult:CODE_TAKE_CAMERA_PHOTO - can not pick photo: uri = null"), calls);
		assertTrue(picker.isFinishing());

		// The crop tool answers with no result, then with extras that hold no bitmap.
		Intent[] results = {null, new Intent().putExtra("outputX", 160)};
		// A null crop result fails in the result handler, while extras without a bitmap only fail
		// once saving finds no file path.
		String[] failures = {"onActivityResult:CODE_CROP_PHOTO - can not crop photo: uri = null", "onPostExecute - filePath is null"};
		for (int i = 0; i < results.length; i++) {
			calls.clear();
			request = start(true);
			shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo(48)));
			// The request here is the crop request that follows the camera photo.
			shadowOf(picker).receiveResult(awaitRequest().intent, Activity.RESULT_OK, results[i]);
			assertNull(awaitRequest());
			assertEquals(List.of("fail " + failures[i]), calls);
			assertTrue(picker.isFinishing());
		}
	}

	@Test
	public void recreatedPickerWaitsForItsPendingResult() {
		PickPhotoActivity.getPhotoFromCamera = true;
		// The first picker asks the camera. The recreated one must not send the request again
		// while the first result is still pending.
		ActivityController<PickPhotoActivity> controller = Robolectric.buildActivity(PickPhotoActivity.class).setup();
		assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());
		PickPhotoActivity recreated = controller.recreate().get();
		assertNull(shadowOf(recreated).getNextStartedActivityForResult());
	}
}
