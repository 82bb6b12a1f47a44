// Stand-in for the Facebook SDK (com.facebook): there is no Facebook sign-in here, so no session is ever open.
package com.facebook;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, String... permissions) {
		}
	}

	private Session() {
	}

	public static Session getActiveSession() {
		return null;
	}

	public List<String> getPermissions() {
		return Collections.emptyList();
	}

	public boolean isOpened() {
		return false;
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
	}
}
