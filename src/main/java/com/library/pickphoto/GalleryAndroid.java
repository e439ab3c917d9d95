package com.library.pickphoto;

import android.app.Activity;
import android.content.Intent;

/**
 * Static entry point that the game calls; the picker flow lives in PickPhotoActivity.
 */
public class GalleryAndroid {

	public static void PickPhoto(Activity activity){
		activity.startActivity(new Intent(activity, PickPhotoActivity.class));
	}
}
