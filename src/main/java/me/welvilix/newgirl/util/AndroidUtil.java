package me.welvilix.newgirl.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.UUID;

public class AndroidUtil {

	/**
	 * The device id sent as "uid": ANDROID_ID, or a random one when the system has none, kept
	 * under SharedPreferenceUtil.DEVICE so it stays the same.
	 */
	public static String getUdid(Context context) {
		String udid = SharedPreferenceUtil.getKeyString(SharedPreferenceUtil.DEVICE, null);
		if (TextUtils.isEmpty(udid)) {
			udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(udid)) {
				udid = UUID.randomUUID().toString().replace("-", "");
			}
			SharedPreferenceUtil.putKeyString(SharedPreferenceUtil.DEVICE, udid);
		}
		return udid;
	}

	public static void showSoftInput(final Context context, final EditText et) {
		et.requestFocus();
		// the window has no focus yet while the activity is being created
		et.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}
}
