/*
 * Stand-in for the support library's NotificationCompat (Maven Central serves only releases that
 * lack these members): the members that Notification calls, handed on to the platform's
 * Notification.Builder and Notification.BigPictureStyle.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

	public static class BigPictureStyle {
		final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

		public BigPictureStyle bigPicture(Bitmap bitmap) {
			style.bigPicture(bitmap);
			return this;
		}
	}

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		/**
		 * Only a BigPictureStyle is accepted here, while the support library's setStyle takes any
		 * NotificationCompat.Style.
		 */
		public Builder setStyle(BigPictureStyle style) {
			builder.setStyle(style.style);
			return this;
		}

		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		public Builder setPriority(int priority) {
			builder.setPriority(priority);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
