package me.welvilix.newgirl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Every activity of the manifest opens without a crash or a missing resource. */
@RunWith(AppTestRunner.class)
public class ScreensTest {

	@Test
	public void everyActivityOpens() throws Exception {
		TestEnv.device();
		ActivityInfo[] infos = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("me.welvilix.mygirl", PackageManager.GET_ACTIVITIES).activities;
		List<String> failed = new ArrayList<>();
		for (ActivityInfo info : infos) {
			try {
				ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).create();
				// a screen that finishes in onCreate (missing extras) goes no further, as on a device
				if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
				shadowOf(Looper.getMainLooper()).idle();
			} catch (Throwable e) {
				e.printStackTrace();
				failed.add(info.name + ": " + e);
			}
		}
		assertTrue(String.join("\n", failed), failed.isEmpty());
	}
}
