/*
 * Drives the launcher's installed tab under Robolectric. install writes a manifest where the
 * launcher looks for installed apps. launch installs the given apps, starts the stub server once
 * per test instance, starts the launcher through a new Host and advances three seconds of Host
 * time. The tests then click row buttons, swipe rows or pause and resume the activity. They check
 * the intents Host records in started, pinned shortcuts, toasts, launcher broadcasts and the files
 * left on disk. The server is stopped after each test.
 */
package io.dcloud.appstream;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.dcloud.Host;
import io.dcloud.RInformation;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.swipelistview.SwipeListView;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.stub.server.StreamAppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The installed tab and its rows' actions, and the pending shortcut. */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest {
	/**
	 * Replaced by every launch; last() reads the intents this Host recorded.
	 */
	private Host host;

	/** Puts an app on disk where the launcher finds installed apps. */
	static void install(String id, String name) throws Exception {
		DeviceInfo.initPath(RuntimeEnvironment.getApplication());
		File www = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + id + "/www");
		www.mkdirs();
		FileWriter w = new FileWriter(new File(www, "manifest.json"));
		// For example, install("appA", "Alpha") writes a manifest with id appA, name Alpha and
		// description "about Alpha".
		w.write(new JSONObject().put("id", id).put("name", name).put("description", "about " + name).toString());
		w.close();
	}

	/**
	 * Counts the shortcuts pinned in the application's ShortcutManager.
	 */
	private static int pinned() {
		return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts().size();
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(RInformation.STREAMAPP_SWIPE_ITME_TITLE)).getText().toString();
	}

	private StreamAppServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Takes id and name pairs: launch("appA", "Alpha", "appB", "Beta") installs two apps. A server
	 * that is already running is reused.
	 */
	private StreamAppMainActivity launch(String... idsAndNames) throws Exception {
		for (int i = 0; i < idsAndNames.length; i += 2) {
			install(idsAndNames[i], idsAndNames[i + 1]);
		}
		if (server == null) {
			server = Host.serve(new File("stubs/server/apps"));
		}
		host = new Host();
		StreamAppMainActivity a = host.launch(StreamAppMainActivity.class, new Intent(Intent.ACTION_MAIN));
		host.run(Duration.ofSeconds(3));
		return a;
	}

	/**
	 * The most recent intent started through host.
	 */
	private Intent last() {
		return host.started.get(host.started.size() - 1);
	}

	@Test
	public void installedTabOpensAddsToHomeSharesAndRemoves() throws Exception {
		StreamAppMainActivity a = launch("appA", "Alpha", "appB", "Beta");
		ListView list = a.findViewById(RInformation.STREAMAPP_SWIPE_LIST_ID);
		// The list's parent holds the installed tab, so its visibility shows that the tab is the
		// one on screen.
		assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
		assertEquals(2, list.getChildCount());
		// Row order is not fixed, so the id is chosen from the title the second row shows.
		String name = title(list.getChildAt(1)), id = name.equals("Alpha") ? "appA" : "appB";

		// Opening an app moves its row to the top: afterwards row 0 shows that name, and the
		// runtime was started with its appid.
		list.getChildAt(1).findViewById(RInformation.STREAMAPP_SWIPE_ITME_CLICK).performClick();
		host.run(Duration.ofSeconds(1));
		View row = list.getChildAt(0);
		assertEquals(name, title(row));
		assertEquals(WebAppActivity.class.getName(), last().getComponent().getClassName());
		assertEquals(id, last().getStringExtra("appid"));

		// Two clicks on add-to-home still leave one pinned shortcut.
		row.findViewById(RInformation.STREAMAPP_SWIPE_ITME_REPAIR).performClick();
		row.findViewById(RInformation.STREAMAPP_SWIPE_ITME_REPAIR).performClick();
		assertEquals(1, pinned());
		assertEquals("快捷方式已创建", ShadowToast.getTextOfLatestToast());

		// Sharing goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
		row.findViewById(RInformation.STREAMAPP_SWIPE_ITME_SHARE).performClick();
		host.run(Duration.ofSeconds(1));
		Intent send = last().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(name));

		// The splash and cached icon are created first so the removal can be seen deleting them.
		File splash = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + id + ".png");
		File icon = ImageLoader.getInstance().getDiscCache().get(a.getIconUrl(id));
		for (File f : new File[] {splash, icon}) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		// Removal asks for confirmation; the positive button confirms it.
		row.findViewById(RInformation.STREAMAPP_SWIPE_ITME_REMOVE).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(Duration.ofSeconds(2));
		assertEquals(1, list.getChildCount());
		assertFalse(name.equals(title(list.getChildAt(0))));
		assertEquals(null, a.mStreamAppManager.getAppInstalledByAppid(id));
		for (File f : new File[] {new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + id), splash, icon}) {
			assertFalse(f.getPath(), f.exists());
		}
		assertFalse(ShortCutUtil.hasShortcut(a, name));
		// Keeps the last uninstall-shortcut broadcast the application sent.
		Intent uninstall = null;
		for (Intent i : shadowOf(a.getApplication()).getBroadcastIntents()) {
			uninstall = "com.android.launcher.action.UNINSTALL_SHORTCUT".equals(i.getAction()) ? i : uninstall;
		}
		assertEquals(name, uninstall.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void rowsSwipeOpenAndClose() throws Exception {
		SwipeListView list = launch("appA", "Alpha").findViewById(RInformation.STREAMAPP_SWIPE_LIST_ID);
		View front = list.getChildAt(0).findViewById(RInformation.getInt("id", "stream_swipe_front"));
		// 180 dp in pixels: 180 at density 1, 360 at density 2.
		float offset = 180 * list.getResources().getDisplayMetrics().density;
		// A swipe of 0.4 of the offset springs back to 0, while one of 0.7 leaves the row open at
		// -offset.
		for (float part : new float[] {0.4f, 0.7f}) {
			// Starts 10 px inside the right edge and moves left in four equal steps. At density 1
			// and part 0.4 that is 18 px per step, 72 px in all.
			float x = list.getWidth() - 10;
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 20, 0));
			for (int i = 1; i <= 4; i++) {
				list.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, x - offset * part * i / 4, 20, 0));
			}
			list.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, x - offset * part, 20, 0));
			host.run(Duration.ofSeconds(1));
			assertEquals(part < 0.5f ? 0 : -offset, front.getTranslationX(), 0.5f);
		}
		// Closing opened items slides the front view back to 0.
		list.closeOpenedItems();
		host.run(Duration.ofSeconds(1));
		assertEquals(0f, front.getTranslationX(), 0.5f);
	}

	@Test
	public void recordedShortcutIsMadeOnResumeOnceItsAppIsInstalled() throws Exception {
		// With appA recorded for a shortcut, none is pinned by launch alone. The shortcut appears
		// only after a pause and resume, and the record is then removed.
		RuntimeEnvironment.getApplication().getSharedPreferences("pdr", 0).edit().putString("record_run_short_cut", "appA").commit();
		StreamAppMainActivity a = launch("appA", "Alpha");
		assertEquals(0, pinned());
		new Instrumentation().callActivityOnPause(a);
		new Instrumentation().callActivityOnResume(a);
		assertEquals(1, pinned());
		assertTrue(ShortCutUtil.hasShortcut(a, "Alpha"));
		assertEquals(null, a.getSharedPreferences("pdr", 0).getString("record_run_short_cut", null));
	}
}
