// Stand-in for the Facebook SDK (com.facebook): share dialogs need the Facebook app, which is not here, so build() fails.
package com.facebook.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.Collection;

import com.facebook.FacebookException;

/**
 * Unlike the Facebook SDK, whose share dialog builders build a dialog the Facebook app can show,
 * build() always throws here, and the setters ignore their arguments.
 */
public class FacebookDialog {
	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
	}

	private FacebookDialog() {
	}

	public PendingCall present() {
		return new PendingCall();
	}

	static class Builder {
		public FacebookDialog build() {
			throw new FacebookException("The Facebook app is not installed");
		}
	}

	public static class ShareDialogBuilder extends Builder {
		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}
	}

	public static class PhotoShareDialogBuilder extends Builder {
		public PhotoShareDialogBuilder(Activity activity) {
		}

		public PhotoShareDialogBuilder addPhotos(Collection<Bitmap> photos) {
			return this;
		}
	}
}
