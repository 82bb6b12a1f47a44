package me.welvilix.newgirl.util;

/**
 * Which locked ("needlock") parts the user has unlocked; set only by the unlock screens after a
 * share, kept in the preferences.
 */
public class ResLockMgr {
	private static final String KEY = "res_unlock_";

	public boolean check(String id) {
		return id != null && SharedPreferenceUtil.getKeyBoolean(KEY + id, false);
	}

	public void unLock(String rid, boolean flag) {
		if (rid != null) {
			SharedPreferenceUtil.putKeyBoolean(KEY + rid, flag);
		}
	}
}
