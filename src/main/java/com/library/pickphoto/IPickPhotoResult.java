package com.library.pickphoto;

/**
 * Callback set on PickPhotoActivity; both methods run on the UI thread.
 */
public interface IPickPhotoResult{
	/**
	 * Called on error, with an error message.
	 */
	public void onPickPhotoFail(String errorMessage);

	/**
	 * Called with the path of the photo when crop succeeds.
	 */
	public void onPickPhotoSuccess(String filePath);
}
