/*
 * Covers phone sign-in and registration started from the launcher, against the local server.
 * open() builds the launcher, clicks a button and builds the screen that click started. submit()
 * types a phone number, clicks, and waits until the screen finishes or a toast appears; it returns
 * the toast text, or null when none was shown. assertSignedIn() checks the finished screens, the
 * stored and in-memory user, and that the next launch skips the launcher. registerOnServer()
 * creates accounts directly over HTTP, without the UI. waitFor() pumps the main looper in real
 * time so background requests can complete.
 */
package me.welvilix.newgirl.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.AppTestRunner;

/** J2 sign in and J3 register by phone number, from the launcher, against the local server. */
@RunWith(AppTestRunner.class)
public class SignInTest {
	/**
	 * The counter starts from the clock, reduced to a value from 0 to 99999999.
	 */
	private static long next = System.nanoTime() % 100000000L;

	/** A phone number no test has used yet (the server lives as long as the JVM). */
	static String newPhone() {
		// Each call takes the next counter value, padded to eight digits: for example 12345 gives
		// "13900012345". The modulo keeps the number at eleven digits even after the counter grows
		// past 8 digits.
		return "139" + String.format("%08d", next++ % 100000000L);
	}

	/** Registers through the server's HTTP API; returns the reply. */
	static String registerOnServer(String phone, String nick) throws Exception {
		// The register endpoint is appended to the base URL the test environment reports.
		HttpURLConnection c = (HttpURLConnection) new URL(TestEnv.server() + "userRegister.php").openConnection();
		// Enabling output makes the request a POST that carries the form body.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The nickname is URL-encoded because it is free text; the phone is sent as it is,
			// being only digits.
			out.write(("account=" + phone + "&nickname=" + URLEncoder.encode(nick, "UTF-8") + "&regtype=0")
					.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the input stream sends the request and returns the whole reply as UTF-8 text.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// By default it waits up to 10 seconds.
		waitFor(done, 10000);
	}

	/** Runs the main looper until done, at most ms of real time (background tasks run meanwhile). */
	public static void waitFor(BooleanSupplier done, int ms) throws InterruptedException {
		// Each round idles the main looper and then sleeps 50 ms, and stops early once done; 10000
		// ms gives at most 200 rounds.
		for (int i = 0; i < ms / 50 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// A last idle runs whatever the final sleep let post. A timeout is not reported here:
		// callers assert on the state afterwards.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher, then the sign-in or register screen it opens. */
	private Activity open(int button, Class<? extends Activity> screen, Activity[] launcher) {
		// The launcher goes out through launcher[0] so callers can check that it finishes.
		launcher[0] = Robolectric.buildActivity(SRActivity.class).setup().get();
		launcher[0].findViewById(button).performClick();
		Intent i = shadowOf(launcher[0]).getNextStartedActivity();
		// Fails if the button opened a different screen.
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	private static String submit(Activity a, String phone, int button) throws InterruptedException {
		// Resetting the toasts makes the count below reflect only this submit.
		ShadowToast.reset();
		((EditText) a.findViewById(R.id.et_account)).setText(phone);
		a.findViewById(button).performClick();
		// A successful submit finishes the screen without a toast, and a refused one shows a
		// toast, so either ends the wait.
		waitFor(() -> a.isFinishing() || ShadowToast.shownToastCount() > 0);
		// null means no toast, which the tests read as success.
		return ShadowToast.shownToastCount() == 0 ? null : ShadowToast.getTextOfLatestToast();
	}

	private static void assertSignedIn(Activity screen, Activity launcher, String phone, String nick) {
		assertTrue(screen.isFinishing());
		assertTrue(launcher.isFinishing());
		// A successful sign-in moves on to the splash screen.
		assertEquals(DrawActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		UserInfo kept = SharedPreferenceUtil.readUserInfo();
		assertEquals(nick, kept.getNick());
		// The stored user and the app's in-memory user must have the same id.
		assertEquals(kept.getId(), MyApp.getInstance().getUserInfo().getId());
		// The raw stored user record has to contain the phone number.
		assertTrue(SharedPreferenceUtil.getKeyString("userinfo", "").contains(phone));
		// the next start goes straight on to the splash
		Activity again = Robolectric.buildActivity(SRActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(DrawActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInWithRegisteredPhone() throws Exception {
		TestEnv.device();
		String phone = newPhone();
		// The server reply carries status "1" when the account was created.
		assertTrue(registerOnServer(phone, "Mia").contains("\"status\":\"1\""));
		Activity[] launcher = new Activity[1];
		// A successful sign-in through the UI must also finish this launcher, so it is kept.
		Activity a = open(R.id.btn_signin, UserSigninActivity.class, launcher);
		assertNull(submit(a, phone, R.id.btn_signin));
		assertSignedIn(a, launcher[0], phone, "Mia");
	}

	@Test
	public void registerThenSignedIn() throws Exception {
		TestEnv.device();
		String phone = newPhone();
		Activity[] launcher = new Activity[1];
		Activity a = open(R.id.btn_register, UserRegisterActivity.class, launcher);
		((EditText) a.findViewById(R.id.et_nickname)).setText("Noa");
		((EditText) a.findViewById(R.id.et_pwd)).setText("pass1");
		assertNull(submit(a, phone, R.id.btn_register));
		assertSignedIn(a, launcher[0], phone, "Noa");

		// the password chosen at registration is the one sign-in asks for
		Activity s = Robolectric.buildActivity(UserSigninActivity.class).setup().get();
		((EditText) s.findViewById(R.id.et_pwd)).setText("pass2");
		// A password other than the one chosen at registration gets the sign-in failure toast.
		assertEquals(s.getString(R.string.txt_account_signin_fail), submit(s, phone, R.id.btn_signin));
		((EditText) s.findViewById(R.id.et_pwd)).setText("pass1");
		assertNull(submit(s, phone, R.id.btn_signin));
		assertTrue(s.isFinishing());
	}

	@Test
	public void refusedSignInAndRegister() throws Exception {
		TestEnv.device();
		Activity[] launcher = new Activity[1];
		Activity a = open(R.id.btn_signin, UserSigninActivity.class, launcher);
		// a wrong format never reaches the server; an unknown number gets the code's message
		assertEquals(a.getString(R.string.txt_phone_error), submit(a, "12-34", R.id.btn_signin));
		// An empty account has its own message, separate from a malformed one.
		assertEquals(a.getString(R.string.txt_account_error_empty), submit(a, "", R.id.btn_signin));
		// A fresh number was never registered, so the server answers that it does not exist.
		assertEquals(a.getString(R.string.txt_account_signin_noexists), submit(a, newPhone(), R.id.btn_signin));
		assertFalse(a.isFinishing());

		// a number already registered is refused; a missing nickname never reaches the server
		String phone = newPhone();
		// Registering this number first makes the registration through the UI below a duplicate.
		registerOnServer(phone, "Ada");
		Activity r = open(R.id.btn_register, UserRegisterActivity.class, launcher);
		((EditText) r.findViewById(R.id.et_nickname)).setText("Other");
		assertEquals(a.getString(R.string.txt_account_exists), submit(r, phone, R.id.btn_register));
		((EditText) r.findViewById(R.id.et_nickname)).setText("");
		// A fresh number isolates the empty-nickname check from the duplicate case.
		assertEquals(a.getString(R.string.txt_nick_error_empty), submit(r, newPhone(), R.id.btn_register));
		// Refused submissions leave both the screen and the launcher open.
		assertFalse(r.isFinishing() || launcher[0].isFinishing());
		// No user is stored or set in memory after any of the refusals.
		assertNull(SharedPreferenceUtil.readUserInfo());
		assertNull(MyApp.getInstance().getUserInfo());
	}
}
