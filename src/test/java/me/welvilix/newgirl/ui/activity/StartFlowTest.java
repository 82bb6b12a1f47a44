package me.welvilix.newgirl.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.AppTestRunner;

/** J1: launcher -> (skip | stored user) -> splash with the resource init from the assets -> main menu. */
@RunWith(AppTestRunner.class)
public class StartFlowTest {

	@Before
	public void freshProcess() throws Exception {
		TestEnv.device();
		DrawResourceMgr.delete(new File(MyConstants.CACHE_PATH)); // a fresh install: the catalog is the assets'
		DrawResourceMgr.gmListDy = DrawResourceMgr.gmListJxd = null;
	}

	/** The next activity a started, waiting (up to 10 s) while its background work runs. */
	static Intent started(Activity a, Class<?> expected) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			next = shadowOf(a).getNextStartedActivity();
			if (next == null) Thread.sleep(50);
		}
		assertNotNull("nothing started from " + a, next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The splash loads the catalog of both styles, opens the menu, and the menu finishes it. */
	static void splashToMenu(Intent toSplash) throws InterruptedException {
		DrawActivity splash = Robolectric.buildActivity(DrawActivity.class, toSplash).setup().get();
		Intent toMenu = started(splash, GuideActivity.class);
		assertFalse(DrawResourceMgr.needResInit());
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_JXD);
		assertTrue(DrawResourceMgr.groupMap.get(DrawItemType.HAND).getResList().get(0).rid.startsWith("Android/jxd_"));
		assertFalse(splash.isFinishing());
		Robolectric.buildActivity(GuideActivity.class, toMenu).setup();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void skipGoesThroughTheSplashToTheMenu() throws Exception {
		SRActivity sr = Robolectric.buildActivity(SRActivity.class).setup().get();
		sr.findViewById(R.id.btn_nosignin).performClick();
		assertTrue(sr.isFinishing());
		splashToMenu(started(sr, DrawActivity.class));

		// skipping holds for that launch only: a later splash without a user sends back to the launcher
		DrawActivity again = Robolectric.buildActivity(DrawActivity.class).create().get();
		assertTrue(again.isFinishing());
		started(again, SRActivity.class);
	}

	@Test
	public void aStoredUserGoesStraightOn() throws Exception {
		SharedPreferenceUtil.editUserInfo(new UserInfo(7, "13900000007", "Ann"));
		SRActivity sr = Robolectric.buildActivity(SRActivity.class).create().get();
		assertTrue(sr.isFinishing());
		splashToMenu(started(sr, DrawActivity.class));
	}
}
