/*
 * Runs a one-shot photo flow. On first creation it opens the camera or the gallery, depending on
 * the static getPhotoFromCamera flag, and then moves through each stage in onActivityResult.
 * SaveImageToMemoryTask writes each received bitmap to a JPEG in the background and passes the
 * saved path to a device crop activity. The crop result is clipped to a circle, saved again, and
 * its path is reported. Results go to the static iPickPhotoListener, which result paths call
 * directly, so it must be set before the activity starts.
 */
package com.library.pickphoto;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

public class PickPhotoActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell whether the
	 * gallery, camera or crop stage is answering.
	 */
	private final int CODE_PICK_GALLERY_PHOTO = 10000;
	private final int CODE_TAKE_CAMERA_PHOTO = 10001;
	private final int CODE_CROP_PHOTO = 10002;

	/**
	 * Values for SaveImageToMemoryTask.action: after saving, ACTION_CROP_PHOTO hands the file to
	 * doCropPhoto and ACTION_SAVE_AND_RETURN_PHOTO reports it through doReturnPhoto.
	 */
	static final int ACTION_CROP_PHOTO = 100;
	static final int ACTION_SAVE_AND_RETURN_PHOTO = 101;

	/**
	 * Read only in onCreate, so it must be set before the activity starts; true launches the
	 * camera, false the gallery picker.
	 */
	public static boolean getPhotoFromCamera = true;
	public static IPickPhotoResult iPickPhotoListener;

	/**
	 * Filled in onCreate and read later by doCropPhoto to size the crop output.
	 */
	DisplayMetrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The request starts only on the first create; a recreated activity waits for its result.
		if (savedInstanceState == null && getPhotoFromCamera) {
			doTakePhoto();
		} else if (savedInstanceState == null) {
			doPickPhoto();
		}
	}

	public void doPickPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, CODE_PICK_GALLERY_PHOTO);
	}

	public void doTakePhoto() {
		// No output Uri is given, so the result arrives in the intent extras or as a data Uri;
		// onActivityResult checks both.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(cameraIntent, CODE_TAKE_CAMERA_PHOTO);
	}

	public void doCropPhoto(String pictureFile) {
		Uri pictureUri = Uri.fromFile(new File(pictureFile));

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		// With no activity able to handle the crop action, the flow reports a failure and ends
		// here.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		if (list.isEmpty()) {
			iPickPhotoListener.onPickPhotoFail("doCropPhoto - Device has not Crop tool");
			finish();
		} else {
			// get screen size device
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			// The output side is half the shorter screen side, capped at 256: a 1080x1920 screen
			// gives min(256, 540) = 256, while a 400x800 screen gives 200.
			int standard_size = Math.min(width, height);

			intent.setDataAndType(pictureUri, "image/*");
			intent.putExtra("outputX", Math.min(256, standard_size / 2));
			intent.putExtra("outputY", Math.min(256, standard_size / 2));
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			// return-data asks the crop tool to put the bitmap in the result extras, which
			// savePhotoAndReturn reads before falling back to the data Uri.
			intent.putExtra("return-data", true);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			// Targets the first matching crop activity explicitly, so no chooser appears.
			ResolveInfo res = list.get(0);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			startActivityForResult(intent, CODE_CROP_PHOTO);
		}
	}

	/**
	 * Final stage: reports the path, or a failure when it is null, then finishes.
	 */
	public void doReturnPhoto(String filePath) {
		if (filePath != null) {
			iPickPhotoListener.onPickPhotoSuccess(filePath);
		} else {
			iPickPhotoListener.onPickPhotoFail("Can not crop image");
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result from any stage is reported as a user cancel.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CODE_PICK_GALLERY_PHOTO) { // pick gallery photo
				// Some apps answer RESULT_OK with no data intent.
				Uri uri = data == null ? null : data.getData();
				if (uri != null) {
					try {
						Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);

						// The default ACTION_CROP_PHOTO makes the task pass the saved file on to
						// doCropPhoto.
						new SaveImageToMemoryTask().execute(bm);
					} catch (Throwable e) {
						e.printStackTrace();
						iPickPhotoListener.onPickPhotoFail("onActivityResult:CODE_PICK_GALLERY_PHOTO - IOException: " + e.getMessage());
						finish();
					}
				} else {
					iPickPhotoListener.onPickPhotoFail("onActivityResult:CODE_PICK_GALLERY_PHOTO - can not pick photo: uri = null");
					finish();
				}
			} else if (requestCode == CODE_TAKE_CAMERA_PHOTO) { // take camera photo
				Bitmap bm = null;
				Bundle extras = data == null ? null : data.getExtras();
				if (extras != null) {
					// Tries the "data" extra first, then "_data"; if both are missing, a null
					// bitmap reaches the task, whose save throws and is reported as a failure.
					bm = extras.getParcelable("data");
					if (bm == null) {
						bm = extras.getParcelable("_data");
					}
					new SaveImageToMemoryTask().execute(bm);
				} else {
					Uri uri = data == null ? null : data.getData();
					if (uri != null) {
						try {
							bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
							new SaveImageToMemoryTask().execute(bm);
						} catch (Throwable e) {
							e.printStackTrace();
							iPickPhotoListener.onPickPhotoFail("onActivityResult:CODE_TAKE_CAMERA_PHOTO - IOException: " + e.getMessage());
							finish();
						}
					} else {
						iPickPhotoListener.onPickPhotoFail("onActivityResult:CODE_TAKE_CAMERA_PHOTO - can not pick photo: uri = null");
						finish();
					}
				}

			} else if (requestCode == CODE_CROP_PHOTO) {
				savePhotoAndReturn(data);
			} else {
				// An unknown request code ends the activity without calling the listener.
				finish();
			}
		} else {
			iPickPhotoListener.onPickPhotoFail("onActivityResult - user cancel action!");
			finish();
		}
	}

	private void savePhotoAndReturn(Intent data) {
		Bitmap bm = null;
		Bundle extras = data == null ? null : data.getExtras();
		if (extras != null) {
			bm = extras.getParcelable("data");
			if (bm == null) {
				bm = extras.getParcelable("_data");
			}
			// With neither extra the save task fails and reports it.
			if (bm != null) bm = createCircleBipmap(bm);
			// The action must be set before execute, because onPostExecute reads it to choose the
			// return path.
			SaveImageToMemoryTask saveAndReturn = new SaveImageToMemoryTask();
			saveAndReturn.setAction(ACTION_SAVE_AND_RETURN_PHOTO);
			saveAndReturn.execute(bm);
		} else {
			// try to get file crop
			Uri uri = data == null ? null : data.getData();
			if (uri != null) {
				// Reports the Uri's path as it is, with no saved copy and no circle clipping.
				iPickPhotoListener.onPickPhotoSuccess(uri.getPath());
			} else {
				iPickPhotoListener.onPickPhotoFail("onActivityResult:CODE_CROP_PHOTO - can not crop photo: uri = null");
			}
			finish();
		}
	}

	// Saves the bitmap as a JPEG on external storage, then crops it or returns its path
	private class SaveImageToMemoryTask extends AsyncTask<Bitmap, Void, String> {
		private int action = ACTION_CROP_PHOTO;

		@Override
		protected void onPostExecute(String filePath) {
			super.onPostExecute(filePath);
			// A null path means doInBackground caught an exception while saving.
			if (filePath != null && filePath.length() != 0) {
				if (action == ACTION_CROP_PHOTO) {
					doCropPhoto(filePath);
				} else if (action == ACTION_SAVE_AND_RETURN_PHOTO) {
					doReturnPhoto(filePath);
				}
			} else {
				iPickPhotoListener.onPickPhotoFail("onPostExecute - filePath is null");
				finish();
			}
		}

		public void setAction(int action) {
			this.action = action;
		}

		@Override
		protected String doInBackground(Bitmap... bms) {
			try {
				boolean existDir = false;
				// Uses a folder named after the app package under the external storage root; if
				// that folder cannot be made, the file goes in the root itself.
				File f = new File(Environment.getExternalStorageDirectory() + File.separator + getApplicationContext().getPackageName());
				if ((f.exists() || f.mkdir())) {
					existDir = true;
				}
				File photo = null;
				if (!existDir) {
					photo = new File(Environment.getExternalStorageDirectory(), "crop_" + getRandomString(10) + ".jpg");
				} else {
					photo = new File(Environment.getExternalStorageDirectory() + File.separator + getApplicationContext().getPackageName(), "crop_" + getRandomString(10) + ".jpg");
				}
				// Deleting and then recreating the file leaves an empty file even if the random
				// name already exists.
				if (photo.exists()) {
					photo.delete();
				}
				photo.createNewFile();
				FileOutputStream fos = new FileOutputStream(photo);
				// Quality 100 is the highest JPEG quality.
				bms[0].compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				return photo.getAbsolutePath();
			} catch (Throwable e) {
				e.printStackTrace();
				// Any failure, including a null bitmap or a storage error, becomes null, which
				// onPostExecute reports.
				return null;
			}
		}
	}

	private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";

	private static String getRandomString(int sizeOfRandomString) {
		// Seeded with the current time; each character is drawn from the 62-character alphabet.
		Random random = new Random(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder(sizeOfRandomString);
		for (int i = 0; i < sizeOfRandomString; ++i)
			sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
		return sb.toString();
	}

	public static Bitmap createCircleBipmap(Bitmap source) {
		// Draws source pixels only inside a circle on a transparent copy of the same size, centred
		// at (w/2, h/2) with radius w/2 using integer division: a 256x256 crop gives centre
		// (128,128) and radius 128.
		Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		Paint paint = new Paint();
		paint.setShader(shader);
		paint.setAntiAlias(true);
		Canvas c = new Canvas(bitmap);
		// Clears to fully transparent, so the corners outside the circle stay see-through.
		c.drawARGB(0, 0, 0, 0);
		c.drawCircle(source.getWidth() / 2, source.getHeight() / 2, source.getWidth() / 2, paint);
		// recycle the source bitmap
		source.recycle();
		return bitmap;
	}
}
