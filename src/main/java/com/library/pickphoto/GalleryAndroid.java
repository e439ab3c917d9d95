package com.library.pickphoto;

import android.app.Activity;

/**
 * Holds only an empty static entry point; the picker flow lives in PickPhotoActivity.
 */
public class GalleryAndroid {

	public static void PickPhoto(Activity activity){}
}
