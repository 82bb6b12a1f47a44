/*
 * Feeds catalogue JSON to JsonUtil.getResFromStream and checks the style groups and part items it
 * builds. One test reads res1.json as served over HTTP by the local test server. The other passes
 * short replies through an in-memory stream to cover empty text, non-JSON text, a reply without
 * catalogue data, and a style whose value is not a list.
 */
package me.welvilix.newgirl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.bean.ResItem;
import me.welvilix.newgirl.bean.ResStyle;
import me.welvilix.newgirl.AppTestRunner;

/** JsonUtil reads the part catalogue the resource server sends (res1.json, res2.json). */
@RunWith(AppTestRunner.class)
public class JsonUtilTest {

	private static InputStream text(String s) {
		// Encodes with the platform default charset, which is enough for the ASCII text used here.
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void catalogueFromTheServerGivesStylesAndParts() throws Exception {
		String root = TestEnv.device();
		Context c = RuntimeEnvironment.getApplication();
		// where UpdateUtils fetches it from: the reply's resourcezip + "res1.json"
		HttpURLConnection con = (HttpURLConnection) new URL(root + "trueresourcezip/app/Android/res1.json").openConnection();
		List<ResStyle> styles = JsonUtil.getResFromStream(c, con.getInputStream(), "res1.json");
		// res1.json holds 14 groups, with hand first, face second and glasses eighth.
		assertEquals(14, styles.size());
		ResStyle hand = styles.get(0);
		assertEquals("hand", hand.getName());
		// The third hand item is locked and carries its own y, scale 0.6 and rotation 6, while the
		// first hand item is unlocked.
		ResItem locked = hand.getItems().get(2);
		assertEquals("dy_hand3", locked.getId());
		assertEquals("dy_hand3.png", locked.getFileName());
		assertEquals("dy_hand3_s.png", locked.getThumbFile());
		assertTrue(locked.isLock());
		assertEquals(470, locked.getY());
		assertEquals(0.6, locked.getScale(), 1e-9);
		assertEquals(6, locked.getRotation());
		assertFalse(hand.getItems().get(0).isLock());
		// fields a part leaves out take the defaults
		ResItem face = styles.get(1).getItems().get(0);
		// The defaults checked are x 320, y 441, scale 1.0, rotation 0 and hide false.
		assertEquals(320, face.getX());
		assertEquals(441, face.getY());
		assertEquals(1.0, face.getScale(), 0);
		assertEquals(0, face.getRotation());
		assertFalse(face.isHide());
		// the "none" choice of a group: no id, no file, only a thumbnail
		ResItem none = styles.get(7).getItems().get(0);
		assertEquals("glasses", styles.get(7).getName());
		// A missing id and file name come back as empty strings, not null.
		assertEquals("", none.getId());
		assertEquals("", none.getFileName());
		assertEquals("none_s.png", none.getThumbFile());
	}

	@Test
	public void repliesThatAreNoCatalogueGiveNull() throws Exception {
		TestEnv.device();
		Context c = RuntimeEnvironment.getApplication();
		// Empty text, plain text and a JSON reply without a Data array all give null rather than
		// an empty list.
		assertNull(JsonUtil.getResFromStream(c, text("")));
		assertNull(JsonUtil.getResFromStream(c, text("not found")));
		assertNull(JsonUtil.getResFromStream(c, text("{\"status\":\"1\",\"msg\":{\"num\":\"0\",\"res\":[]}}")));
		// a style without parts is still listed, without items
		List<ResStyle> l = JsonUtil.getResFromStream(c, text("{\"Data\":[{\"id\":\"3\",\"hair\":\"x\"},{\"id\":\"4\",\"nose\":[{\"id\":\"n1\",\"hide\":true}]}]}"));
		assertEquals(2, l.size());
		assertEquals("hair", l.get(0).getName());
		assertNull(l.get(0).getItems());
		assertTrue(l.get(1).getItems().get(0).isHide());
	}
}
