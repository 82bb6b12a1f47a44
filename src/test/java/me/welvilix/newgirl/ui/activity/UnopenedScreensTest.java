/*
 * Starts screens directly, on a fresh device with the local server, and checks that each works:
 * the history fragment hosted in a bare FragmentActivity, the image filter screen, the app
 * recommendation list, ShowImageActivity, the web page's download handling, and importing a copied
 * drawing through the hall's history dialog. Shared helpers sign up and sign in a new user, upload
 * a picture, write solid magenta PNGs of a given size, and poll the main looper for up to 30
 * seconds. JS is the one drawing used for saving, uploading and importing. Tests that change
 * process-wide values, such as the server's resource folder or ShowImageActivity.pic_path, set or
 * restore them themselves.
 */
package me.welvilix.newgirl.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.mgr.FilterMgr;
import me.welvilix.newgirl.ui.adapter.HisFragment;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.server.LocalServer;
import me.welvilix.newgirl.AppTestRunner;

/** J21: the screens nothing in the program opens work when started. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnopenedScreensTest {
	/** A copied drawing: parts of style dy and a speech bubble. */
	static final String JS = "{\"style\":0,\"hue\":30,\"data\":[{\"type\":\"hand\",\"subId\":\"dy_hand2\",\"offset\":0},"
			+ "{\"type\":\"face\",\"subId\":\"dy_face1\",\"offset\":0},{\"type\":\"eye\",\"subId\":\"dy_eye2\",\"offset\":40}],"
			+ "\"pop\":{\"type\":\"write\",\"text\":\"Hi\",\"degrees\":0,\"left\":0.5,\"top\":0.1,\"width\":0.4,\"height\":0.1}}";
	/**
	 * Taken after device() has run; used for string resources and system services.
	 */
	private Application app;
	/**
	 * The base URL that device() returns; server links in the tests are built from it.
	 */
	private String root;

	@Before
	public void setUp() throws Exception {
		root = TestEnv.device();
		app = RuntimeEnvironment.getApplication();
		// Resources are initialised before each test so drawings of style dy can be built.
		DrawResourceMgr.initResource(app);
	}

	@Test
	public void historyReopensSharesAndDeletes() throws Exception {
		// The upload below is published as this signed-in user, so sign-in must come first.
		signIn();
		int key = upload();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		WelvilixDBMgr db = new WelvilixDBMgr(host);
		// A 60-pixel-wide thumbnail, so the row's image width shows that this file is the one
		// displayed.
		String thumb = writePicture(new File(FileUtil.getDrawPath(), "his.png"), 60, 100);
		// The drawing is saved with the thumbnail path, and the returned id identifies the row.
		long id = db.saveCopyModel(host, DrawResourceMgr.RES_STYLE_DY, ImportUtil.json2cModel(JS), null, thumb);
		// The upload key links the saved work to its server copy, which deleting the row removes
		// as well.
		db.setUploadKey(id, String.valueOf(key));

		HisFragment f = new HisFragment("history", host, db);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		// Running the transaction now makes getView() non-null on the next line.
		host.getSupportFragmentManager().executePendingTransactions();
		ListView list = ((PullToRefreshListView) f.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The pull-to-refresh list wraps its adapter for its header, so the rows are counted on
		// the wrapped adapter.
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Rows load in the background, so the test waits until there is one row and the loading
		// view is hidden.
		waitFor(() -> rows.getCount() == 1 && f.getView().findViewById(R.id.layout_load).getVisibility() == View.GONE);
		// A row view is built directly from the adapter so its buttons can be clicked.
		View row = rows.getView(0, null, list);
		assertEquals(60, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_bg)).getDrawable()).getBitmap().getWidth());

		row.findViewById(R.id.listitem_layout).performClick();
		Intent reopen = shadowOf(host).getNextStartedActivity();
		assertEquals(DrawCanvasActivity.class.getName(), reopen.getComponent().getClassName());
		// The default of 0 would make this fail if no save id was passed.
		assertEquals(id, reopen.getLongExtra("save_id", 0));
		assertEquals(DrawResourceMgr.RES_STYLE_DY, reopen.getStringExtra("style"));

		row.findViewById(R.id.iv_share).performClick();
		Intent share = shadowOf(host).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(thumb, share.getStringExtra("imgPath"));

		row.findViewById(R.id.iv_del).performClick();
		// The database is already empty after the click, while the list's empty view appears
		// later.
		assertTrue(db.queryHistory().isEmpty());
		waitFor(() -> f.getView().findViewById(R.id.layout_none).getVisibility() == View.VISIBLE);
		assertEquals(0, rows.getCount());
		// Asking the server about the deleted key returns an empty result list.
		assertEquals(0, new JSONObject(NetworkUtil.updateImgData(app, "[" + key + "]")).getJSONObject("msg").getJSONArray("res").length());
		f.getView().findViewById(R.id.btn_goto).performClick();
		// The "go" button on the empty view finishes the host.
		assertTrue(host.isFinishing());
	}

	@Test
	public void historyWithoutWorksClosesAPullAndIsRecreated() throws Exception {
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = c.get();
		// A new database manager with no saved works, so the empty view appears.
		HisFragment f = new HisFragment("history", host, new WelvilixDBMgr(host));
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, "his").commit();
		host.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> f.getView().findViewById(R.id.layout_none).getVisibility() == View.VISIBLE);

		// a pull with no saved works closes again
		SharedPreferenceUtil.editRefreshDate(0);
		PullToRefreshListView p = (PullToRefreshListView) f.getView().findViewById(R.id.pull_refresh_list);
		// The pull comes from HallTest; the wait that follows passes once the refresh has ended.
		HallTest.pullDown(p);
		waitFor(() -> !p.isRefreshing());

		// turned: the framework makes the fragment again through its empty constructor
		c.recreate();
		// The fragment is found again by the tag it was added with.
		HisFragment again = (HisFragment) c.get().getSupportFragmentManager().findFragmentByTag("his");
		waitFor(() -> again.getView().findViewById(R.id.layout_none).getVisibility() == View.VISIBLE);
	}

	@Test
	public void filtersEachStyleThenShares() throws Exception {
		// A 160x128 gradient whose channels vary by position: red is x*255/160, green is y*2, blue
		// is 200-x.
		Bitmap src = Bitmap.createBitmap(160, 128, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 160; x++) src.setPixel(x, y, Color.rgb(x * 255 / 160, y * 2, 200 - x));
		}
		// The source is written as a JPEG into the cache, and the filter screen then shows it.
		try (FileOutputStream o = new FileOutputStream(new File(app.getCacheDir(), "tmp_bitmap.jpg"))) {
			src.compress(Bitmap.CompressFormat.JPEG, 95, o);
		}
		ActivityController<ImageFilterActivity> c = Robolectric.buildActivity(ImageFilterActivity.class).setup();
		// The preview is read only after the window has been given focus.
		c.windowFocusChanged(true);
		ImageFilterActivity a = c.get();
		ImageView shown = (ImageView) a.findViewById(R.id.iv_src);
		Bitmap preview = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// The preview is half the source width, 80 of 160; its height, checked below, is 64 of
		// 128.
		assertEquals(80, preview.getWidth());
		Map<String, View> items = new HashMap<>();
		// One clickable view per filter label, gathered from the pager's pages.
		collectFilters((ViewPager) a.findViewById(R.id.filter_bottom), items);
		assertEquals(FilterMgr.FILTER_STYLES.length, items.size());

		for (FilterMgr.Filter s : FilterMgr.FILTER_STYLES) {
			Object before = shown.getDrawable();
			items.get(a.getString(s.getNameId())).performClick();
			// Each click must replace the drawable, and the loading cover must be gone before the
			// result is checked.
			waitFor(() -> shown.getDrawable() != before && a.findViewById(R.id.loading_bg).getVisibility() != View.VISIBLE);
			Bitmap bm = ((BitmapDrawable) shown.getDrawable()).getBitmap();
			// Only style number 0 leaves the preview unchanged; every other style must differ from
			// it.
			assertEquals(s.getStyleNo() == 0, bm.sameAs(preview));
			assertEquals(64, bm.getHeight());
		}

		// the last style (1) is gray: the shared picture is the full-size source in gray
		a.findViewById(R.id.title_btn_share).performClick();
		Intent[] next = new Intent[1];
		// The intent is kept in an array so the lambda can store it.
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(ShareActivity.class.getName(), next[0].getComponent().getClassName());
		File out = new File(next[0].getStringExtra("imgPath"));
		// Writing the file may finish after the share screen starts, so the file is polled. The
		// source pixel at (20,100) is (31,200,180), which weighs to about 147 with the common luma
		// weights.
		waitFor(() -> BitmapFactory.decodeFile(out.getPath()) != null && gray(BitmapFactory.decodeFile(out.getPath()).getPixel(20, 100), 147));
		Bitmap saved = BitmapFactory.decodeFile(out.getPath());
		// The shared picture is full size, 160 wide, not the preview.
		assertEquals(160, saved.getWidth());
		// At (140,20) the source is (223,40,60), which weighs to about 96.
		assertTrue(gray(saved.getPixel(140, 20), 96));
	}

	/** Gray of about that level (JPEG twice). */
	private static boolean gray(int p, int level) {
		// Each channel may be off by less than 12, because the picture went through JPEG twice.
		return Math.abs(Color.red(p) - level) < 12 && Math.abs(Color.green(p) - level) < 12 && Math.abs(Color.blue(p) - level) < 12;
	}

	@Test
	public void appListFromLocalServer() throws Exception {
		// the server's own folder for this test: the shared resource files (linked, for anything still running) and the list
		File shared = new File("src/main/assets/Android"), dir = Files.createTempDirectory("apps").toFile();
		// Each shared asset file is linked, not copied, into the temporary folder so the server
		// can still serve it from there.
		for (File f : shared.listFiles()) Files.createSymbolicLink(new File(dir, f.getName()).toPath(), f.getAbsoluteFile().toPath());
		// One app entry whose download and icon links both point at the local server.
		Files.write(new File(dir, "apps.json").toPath(), ("[{\"ID\":3,\"Name\":\"Paint Box\",\"Information\":\"Colours for all\","
				+ "\"DownloadLink\":\"" + root + "paintbox.apk\",\"IconImage\":\"" + root + "paintbox.png\",\"Orde\":\"1\"}]").getBytes("UTF-8"));
		// A 12x12 icon, so its width identifies it in the row.
		writePicture(new File(dir, "paintbox.png"), 12, 12);
		// The server's resource folder is process-wide, so the finally block puts the shared one
		// back.
		LocalServer.setResDir(dir);
		try {
			Activity a = Robolectric.buildActivity(AppRecActivity.class).setup().get();
			ListView list = (ListView) a.findViewById(R.id.listview);
			// the list's own row: the icon comes from the server
			waitFor(() -> list.getChildCount() == 1
					&& ((ImageView) list.getChildAt(0).findViewById(R.id.iv_app_icon)).getBackground() instanceof BitmapDrawable);
			assertEquals(1, list.getAdapter().getCount());
			View row = list.getChildAt(0);
			assertEquals("Paint Box", ((TextView) row.findViewById(R.id.tv_app_name)).getText().toString());
			assertEquals("Colours for all", ((TextView) row.findViewById(R.id.tv_app_desc)).getText().toString());
			assertEquals(12, ((BitmapDrawable) row.findViewById(R.id.iv_app_icon).getBackground()).getBitmap().getWidth());

			// Clicking the entry opens its download link with a VIEW intent.
			list.performItemClick(row, 0, 0);
			Intent go = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, go.getAction());
			assertEquals(root + "paintbox.apk", go.getDataString());
		} finally {
			LocalServer.setResDir(shared);
		}
	}

	/** No network, or no answer from the server: a tip in place of the list. */
	@Test
	public void appListErrors() throws Exception {
		// Nothing answers on port 1 of the local host, so the request fails.
		SharedPreferenceUtil.putKeyString("serverroot", "http://127.0.0.1:1/");
		assertEquals(a(R.string.request_error), appTip());
		// With no active network the screen shows the network error instead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(a(R.string.net_error), appTip());
	}

	private String a(int res) {
		return app.getString(res);
	}

	/**
	 * Each call starts a new screen; the error tip becomes visible and the list stays hidden.
	 */
	private String appTip() throws Exception {
		Activity a = Robolectric.buildActivity(AppRecActivity.class).setup().get();
		TextView tip = (TextView) a.findViewById(R.id.tv_tip);
		waitFor(() -> tip.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.listview).getVisibility());
		return tip.getText().toString();
	}

	@Test
	public void showImageShowsPictureCommentsAndSendsComment() throws Exception {
		signIn();
		int key = upload();
		// One comment is posted before opening, so the screen's count starts at "1".
		NetworkUtil.commentImg(app, String.valueOf(key), "Nice hat");
		HallItem hi = new HallItem();
		hi.setMykey(String.valueOf(key));
		hi.setUid("another-device");
		hi.setUserNick("Ann");
		// The "url:" prefix followed by the server's image address points the screen at the
		// uploaded picture.
		hi.setPath("url:" + root + "img/" + key);
		ActivityController<ShowImageActivity> c = Robolectric.buildActivity(ShowImageActivity.class,
				new Intent(app, ShowImageActivity.class).putExtra("hi", hi)).setup();
		// destroyed at the end: only onDestroy stops its danmaku feeder thread
		try {
			showImageComments(c.get(), key);
		} finally {
			c.destroy();
		}
	}

	private void showImageComments(Activity a, int key) throws Exception {
		ImageView iv = (ImageView) a.findViewById(R.id.iv_show);
		TextView comments = (TextView) a.findViewById(R.id.tv_comment);
		// The comment count and the 30-pixel-wide uploaded picture both load in the background.
		waitFor(() -> "1".equals(comments.getText().toString()) && iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 30);
		assertEquals(View.VISIBLE, a.findViewById(R.id.danmaku).getVisibility());
		a.findViewById(R.id.title_btn_share).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The share path must be an existing file.
		assertTrue(new File(share.getStringExtra("imgPath")).isFile());

		a.findViewById(R.id.layout_comment).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_dm_text)).setText("Love it");
		// Sending from the comment dialog raises the count to "2" and shows the success toast.
		d.findViewById(R.id.btn_dm_ok).performClick();
		waitFor(() -> "2".equals(comments.getText().toString()));
		assertEquals(a(R.string.txt_send_success), ShadowToast.getTextOfLatestToast());
		// The comment is read back from the server, and the first entry of the reply must be the
		// one just sent.
		JSONObject got = new JSONObject(NetworkUtil.getCommentImg(app, String.valueOf(key), "1", "0")).getJSONObject("msg");
		assertEquals("Love it", got.getJSONArray("res").getJSONObject(0).getString("content"));
	}

	/** A picture without a path is drawn from its drawing; one that cannot be drawn shows the error view. */
	@Test
	public void showImageFromDrawingOrError() throws Exception {
		// Cleared first so the wait below cannot pass on a path left by another screen.
		ShowImageActivity.pic_path = null;
		HallItem hi = new HallItem();
		hi.setMykey("9001");
		hi.setUid("u");
		hi.setJs(JS);
		Activity a = Robolectric.buildActivity(ShowImageActivity.class, new Intent(app, ShowImageActivity.class).putExtra("hi", hi)).setup().get();
		// With no path, the screen draws the picture from its drawing and records the file it
		// wrote in pic_path.
		waitFor(() -> a.findViewById(R.id.layout_load).getVisibility() == View.GONE && ShowImageActivity.pic_path != null
				&& new File(ShowImageActivity.pic_path).isFile());
		// The drawn picture is named after its key: temp_9001.jpg in the temp folder.
		assertEquals(new File(FileUtil.getTempPath(), "temp_9001.jpg").getPath(), new File(ShowImageActivity.pic_path).getPath());
		assertTrue(((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_show)).getDrawable()).getBitmap().getWidth() > 0);
		a.findViewById(R.id.title_btn_share).performClick(); // no remote copy to share
		assertNull(shadowOf(a).getNextStartedActivity());

		hi.setMykey("9002");
		// A part type that does not exist cannot be drawn, so the error view appears and sharing
		// is hidden.
		hi.setJs("{\"style\":0,\"data\":[{\"type\":\"no such part\"}]}");
		Activity b = Robolectric.buildActivity(ShowImageActivity.class, new Intent(app, ShowImageActivity.class).putExtra("hi", hi)).setup().get();
		waitFor(() -> b.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, b.findViewById(R.id.title_btn_share).getVisibility());
	}

	@Test
	public void webPageDownloadIsOfferedAfterTheScreenClosedAndItsReceiverGoes() throws Exception {
		ActivityController<WebviewActivity> c = Robolectric.buildActivity(WebviewActivity.class,
				new Intent(app, WebviewActivity.class).putExtra("url", root + "getRecommendUrl.php")).setup();
		WebView web = c.get().findViewById(R.id.webview);
		// Calling the web view's download listener directly stands in for a click on a download
		// link.
		shadowOf(web).getDownloadListener().onDownloadStart(root + "paintbox.apk", "", "", "application/vnd.android.package-archive", 10);
		// Starting the download finishes the screen.
		assertTrue(c.get().isFinishing());
		// The screen is fully destroyed before the download completes.
		c.pause().stop().destroy();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The first queued download request is marked successful, then its completion is broadcast
		// with id 0.
		shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		// The app still offers the file with a VIEW intent after the screen is gone.
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		// No completion receiver is left registered.
		assertFalse(shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(w -> w.getBroadcastReceiver() instanceof WebviewActivity.DownloadCompleteReceiver));
	}

	@Test
	public void importCopiedDrawingThroughHall() throws Exception {
		SharedPreferenceUtil.editHallWifi(false);
		HallActivity hall = Robolectric.buildActivity(HallActivity.class).setup().get();
		// The hall is moved to its "mine" view before the history dialog manager is built.
		hall.findViewById(R.id.layout_mine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		HistoryDialogMgr mgr = new HistoryDialogMgr(hall, hall);
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

		clip.setText("not a drawing");
		// Text that is not an encoded drawing gets the paste error toast.
		importClip(mgr);
		assertEquals(a(R.string.paste_error), ShadowToast.getTextOfLatestToast());

		// The Base64 of JS is a valid copied drawing.
		clip.setText(BASE64Util.encoded(JS));
		Dialog d = importClip(mgr);
		// A successful import closes the dialog.
		assertFalse(d.isShowing());
		WelvilixDBMgr db = new WelvilixDBMgr(hall);
		// The save happens in the background, so the history is polled.
		waitFor(() -> db.queryHistory().size() == 1);
		WelvilixDBMgr.SaveBean saved = db.queryHistory().get(0);
		// Style 0 in JS is saved as style dy.
		assertEquals(DrawResourceMgr.RES_STYLE_DY, saved.style);
		assertNotNull(BitmapFactory.decodeFile(saved.thumb));
		List<?> parts = db.restoreCopyModel(saved.style, saved.save_id, hall).data;
		// The three entries in JS's data come back as three parts.
		assertEquals(3, parts.size());
	}

	/** The import dialog: the first tap pastes the clipboard, the second imports it. */
	private Dialog importClip(HistoryDialogMgr mgr) {
		mgr.showImport();
		Dialog d = ShadowDialog.getLatestDialog();
		// The first click pastes the clipboard text into the dialog and relabels the button for
		// import.
		d.findViewById(R.id.btn_import).performClick();
		assertEquals(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString(),
				((TextView) d.findViewById(R.id.tv_text)).getText().toString());
		assertEquals(a(R.string.import_ok), ((TextView) d.findViewById(R.id.btn_import)).getText().toString());
		// The second click imports the pasted text.
		d.findViewById(R.id.btn_import).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	private static void collectFilters(View v, Map<String, View> items) {
		// Walks the whole view tree. Each filter item is keyed by its label and stored as the
		// parent of the item layout, which is the view the test clicks.
		if (v.getId() == R.id.filter_item_layout) {
			items.put(((TextView) v.findViewById(R.id.filter_item_tv)).getText().toString(), (View) v.getParent());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectFilters(((ViewGroup) v).getChildAt(i), items);
		}
	}

	private UserInfo signIn() throws Exception {
		// A number built from the clock differs on each call, so every call registers a new user.
		String phone = "1" + System.nanoTime();
		// The new user's number from the reply becomes the user id.
		int num = new JSONObject(NetworkUtil.userRegister(app, phone, "pw", "Ann", "", 0)).getJSONObject("msg").getInt("userNum");
		UserInfo ui = new UserInfo(num, phone, "Ann");
		// The user is both stored and set on the app, as sign-in does.
		SharedPreferenceUtil.editUserInfo(ui);
		MyApp.getInstance().setUserInfo(ui);
		return ui;
	}

	/** Publishes a 30x20 picture as the signed-in user; its key. */
	private int upload() throws Exception {
		File f = new File(app.getCacheDir(), "up.png");
		writePicture(f, 30, 20);
		// The PNG is sent Base64-encoded along with JS; the reply's mykey is the picture's key.
		String r = NetworkUtil.uploadImgData(app, JS, "1", "mine", BASE64Util.encoded(Files.readAllBytes(f.toPath())));
		return new JSONObject(r).getJSONObject("msg").getInt("mykey");
	}

	private static String writePicture(File f, int w, int h) throws Exception {
		// Parent folders are created so any path under the device folders can be written.
		f.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid magenta fill, so only the width and height tell the pictures apart.
		bm.eraseColor(Color.MAGENTA);
		try (FileOutputStream o = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f.getPath();
	}

	/** Runs the main looper until done, at most 30 s. */
	static void waitFor(BooleanSupplier done) throws Exception {
		// Each round idles the main looper, checks done, then sleeps 20 ms, until 30 seconds have
		// passed.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
		}
		// One last check after the deadline fails the test with "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}

	/** A picture opened from a local file shares that file. */
	@Test
	public void showImageSharesALocalPicture() throws Exception {
		HallItem hi = new HallItem();
		hi.setMykey("9003");
		hi.setUid("u");
		// A local path is set instead of a "url:" one, and the share must pass that same path on.
		hi.setPath(writePicture(new File(FileUtil.getDrawPath(), "local.png"), 30, 20));
		ActivityController<ShowImageActivity> c = Robolectric.buildActivity(ShowImageActivity.class,
				new Intent(app, ShowImageActivity.class).putExtra("hi", hi)).setup();
		try {
			c.get().findViewById(R.id.title_btn_share).performClick();
			Intent share = shadowOf(c.get()).getNextStartedActivity();
			assertNotNull(share);
			assertEquals(hi.getPath(), share.getStringExtra("imgPath"));
		} finally {
			// Destroyed even when an assertion fails, because only onDestroy stops its danmaku
			// feeder thread.
			c.destroy();
		}
	}
}
