/*
 * Exercises SharedPreferenceUtil's rules on a fresh device. Server addresses are rebuilt from a
 * stored server root, and the resource host is chosen by default locale unless an address was
 * stored. The signed-in user is stored and read back, and an unparsable stored user reads as null.
 * A colour flag is kept per style, and another flag is tied to the app's version name. The default
 * locale is restored after each test, because Locale.setDefault affects the whole JVM.
 */
package me.welvilix.newgirl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.AppTestRunner;

/** The preference rules the jobs rest on: server addresses, the signed-in user, per-key flags. */
@RunWith(AppTestRunner.class)
public class PreferenceRulesTest {
	/**
	 * Captured when the test instance is created, before any test changes the default.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	@Test
	public void serverAddressesFollowTheServerRootAndTheUpdateReply() throws Exception {
		String root = TestEnv.device();
		String hall = "http://hall.example/welvilix/getImgData.php";
		// The given address keeps its path, welvilix/getImgData.php, while everything before that
		// path is replaced by the stored server root.
		assertEquals(root + "welvilix/getImgData.php", SharedPreferenceUtil.readServerUrl(hall));
		// without a server root the code's own address stays
		SharedPreferenceUtil.putKeyString("serverroot", "");
		assertEquals(hall, SharedPreferenceUtil.readServerUrl(hall));
		// Any stored root is used, whatever host and port it names.
		SharedPreferenceUtil.putKeyString("serverroot", "http://127.0.0.2:81/");
		assertEquals("http://127.0.0.2:81/welvilix/getImgData.php", SharedPreferenceUtil.readServerUrl(hall));

		// parts come from the language's resource host until the update reply names one
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		// With a root stored, the resource address is that root plus trueresourcezip/app/Android/;
		// once the root is cleared, the host depends on the default locale, with one for
		// simplified Chinese and another for US English.
		assertEquals("http://127.0.0.2:81/trueresourcezip/app/Android/", SharedPreferenceUtil.readResUrl());
		SharedPreferenceUtil.putKeyString("serverroot", "");
		assertEquals("http://cn.resources.example/trueresourcezip/app/Android/", SharedPreferenceUtil.readResUrl());
		Locale.setDefault(Locale.US);
		assertEquals("http://www.resources.example/trueresourcezip/app/Android/", SharedPreferenceUtil.readResUrl());
		// An address stored by editResUrl takes precedence over both the root and the locale.
		SharedPreferenceUtil.editResUrl(root + "res/");
		assertEquals(root + "res/", SharedPreferenceUtil.readResUrl());
	}

	@Test
	public void signedInUserIsReadBack() throws Exception {
		TestEnv.device();
		// A fresh device has no user, and the app object reports none either.
		assertNull(SharedPreferenceUtil.readUserInfo());
		assertNull(((MyApp) MyApp.app()).getUserInfo());
		// A user written through the preference is returned by the app object's getUserInfo at
		// once.
		SharedPreferenceUtil.editUserInfo(new UserInfo(12, "13800000000", "Lin"));
		UserInfo u = ((MyApp) MyApp.app()).getUserInfo();
		assertEquals(12, u.getId());
		assertEquals("Lin", u.getNick());
		// Text under the userinfo key that does not parse reads back as null instead of throwing.
		SharedPreferenceUtil.putKeyString("userinfo", "{broken");
		assertNull(SharedPreferenceUtil.readUserInfo());
	}

	@Test
	public void flagsKeptPerStyleAndPerAppVersion() throws Exception {
		TestEnv.device();
		// The colour flag is keyed by style name, so setting it for dy leaves jxd false.
		SharedPreferenceUtil.editColorChange("res_style_dy", true);
		assertTrue(SharedPreferenceUtil.readColorChange("res_style_dy"));
		assertFalse(SharedPreferenceUtil.readColorChange("res_style_jxd"));

		// The old-JSON flag reads true until cleared; after the installed version name changes,
		// the cleared state no longer applies and it reads true again.
		assertTrue(SharedPreferenceUtil.readOldJson());
		SharedPreferenceUtil.editOldJson(false);
		assertFalse(SharedPreferenceUtil.readOldJson());
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("me.welvilix.mygirl").versionName = "2.0";
		assertTrue(SharedPreferenceUtil.readOldJson());
	}
}
