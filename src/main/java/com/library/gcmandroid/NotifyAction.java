/*
 * Callbacks the host app passes to Notification.onCreate for registration ids and debug text.
 */
package com.library.gcmandroid;

public interface NotifyAction {
	
	public void OnNotifyReceived(final String message);
	
	public void OnDebug(final String message);
	
	public void OnRegisterIdReceived(final String message);

}
