package me.welvilix.newgirl;

import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import me.welvilix.newgirl.util.NotifyMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.server.LocalServer;

/** Starts the local server once per JVM and points the app's server URLs at it. */
public final class TestEnv {
	private static String root;

	/** The server, mounted storage and the package's signature, as on a device. */
	public static String device() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// one process, one Application on a device; here each test has a new one, so statics that hold it are renewed
		Field f = SharedPreferenceUtil.class.getDeclaredField("mContext");
		f.setAccessible(true);
		f.set(null, RuntimeEnvironment.getApplication());
		f = NotifyMgr.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("me.welvilix.mygirl").signatures = new Signature[] { new Signature("0102") };
		return server();
	}

	public static synchronized String server() throws Exception {
		if (root == null) root = System.getProperty("serverroot"); // started in another sandbox of this JVM
		if (root == null) {
			int port = LocalServer.start(0);
			LocalServer.setResDir(new File("src/main/assets/Android"));
			root = "http://127.0.0.1:" + port + "/";
			System.setProperty("serverroot", root);
		}
		return root;
	}
}
