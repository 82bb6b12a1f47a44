package me.welvilix.newgirl;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep waits, as on a device; Robolectric's only moves its clock on, so the danmaku feeder threads of
 * ShowPicActivity and ShowImageActivity would spin and flood the main looper. Set for every test in robolectric.properties.
 */
@Implements(SystemClock.class)
public class SleepingClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
