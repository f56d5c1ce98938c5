/*
 * Drives the launcher activity end to end under Robolectric against a local app server that serves
 * the stubs/server/apps folder. Each test starts the activity through Host and lets queued work
 * run for a set time with host.run. It then checks three things: the list views, the files under
 * the streaming apps root, and the intents recorded in host.started. The server's kept() record
 * shows which list and statistics requests reached it. setUp and tearDown give every test its own
 * server and Host.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.dcloud.Host;
import io.dcloud.common.constant.StringConst;
import io.dcloud.stub.server.StreamAppServer;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The discovery list, opening apps and statistics, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamDownloadTest {
	/**
	 * Started before each test and stopped after it; the list test also stops it early, so the
	 * relaunch there can only show apps saved locally.
	 */
	private StreamAppServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		server = Host.serve(new File("stubs/server/apps"));
		host = new Host();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Launches the activity and lets Host run for ten seconds, so the list loads and downloads
	 * begun at start have run before assertions read the views.
	 */
	private StreamAppMainActivity start(Intent intent) throws Exception {
		StreamAppMainActivity activity = host.launch(StreamAppMainActivity.class, intent);
		host.run(Duration.ofSeconds(10));
		return activity;
	}

	/**
	 * Folder an app's files land in under the streaming root; "apps/" is appended directly, so the
	 * root constant must end with a separator.
	 */
	private static File app(String appid) {
		return new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + appid);
	}

	/**
	 * Keeps the last recorded start aimed at io.dcloud.WebAppActivity, so a later launch wins;
	 * returns null when there is none, and callers then throw on the extra lookup.
	 */
	private Intent startedApp() {
		Intent last = null;
		for (Intent i : host.started) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals("io.dcloud.WebAppActivity")) {
				last = i;
			}
		}
		return last;
	}

	/**
	 * Reads the list's private scroll listener by reflection and feeds it the state of a list
	 * scrolled to its end and then stopped: first visible 0, visible and total both the adapter
	 * count.
	 */
	private static void scrollToEnd(ListView list) throws Exception {
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) f.get(list);
		int count = list.getAdapter().getCount();
		l.onScroll(list, 0, count, count);
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void listShowsServerAppsPagesOnScrollAndKeepsThemForTheNextStart() throws Exception {
		StreamAppMainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		ListView list = activity.mApplicationList;
		// The adapter holds one row beyond the apps, which is subtracted here, so two apps on the
		// first page give a count of 3.
		assertEquals(2, list.getAdapter().getCount() - 1);
		assertTrue(Host.texts(list).containsAll(java.util.Arrays.asList("每日新闻", "Today's news in short", "2.0 KB", "天气")));

		scrollToEnd(list);
		host.run(Duration.ofSeconds(10));
		assertTrue(Host.texts(list).contains("便签"));
		// footerLayout is private, so it is read by reflection: visible after the second page
		// loads, gone after the next scroll finds no further page.
		Field footer = StreamAppMainActivity.class.getDeclaredField("footerLayout");
		footer.setAccessible(true);
		assertEquals(View.VISIBLE, ((View) footer.get(activity)).getVisibility());
		scrollToEnd(list);
		host.run(Duration.ofSeconds(10));
		assertEquals(View.GONE, ((View) footer.get(activity)).getVisibility());

		// With the activity finished and the server stopped, the new launch can only show the list
		// kept from the earlier run.
		activity.finish();
		server.stop();
		StreamAppMainActivity again = host.launch(StreamAppMainActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(Host.texts(again.mApplicationList).contains("每日新闻"));

		// A list download whose file is gone when it is told leaves the list as it was.
		again.sendBroadcast(new Intent(again.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION).putExtra("flag", "appList")
				.putExtra("status", 1).putExtra("filepath", new File(app("none"), "list.json").getPath()));
		host.run(Duration.ofMillis(300));
		assertTrue(Host.texts(again.mApplicationList).contains("每日新闻"));
	}

	@Test
	public void tappingASmallAppDownloadsItsPackageThenStartsIt() throws Exception {
		StreamAppMainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// The first row is the first app of the first page, the news app.
		activity.mApplicationList.getChildAt(0).performClick();
		host.run(Duration.ofSeconds(10));
		assertTrue(new File(app("news"), "www/page.html").exists());
		assertEquals("news", startedApp().getStringExtra("appid"));
		assertEquals("每日新闻", startedApp().getStringExtra("__name__"));

		// After one of its files is deleted, a second tap starts the app again without fetching
		// that file back, and a startup statistics request has reached the server.
		int starts = host.started.size();
		new File(app("news"), "www/page.html").delete();
		activity.mApplicationList.getChildAt(0).performClick();
		host.run(Duration.ofMillis(300));
		assertEquals(starts + 1, host.started.size());
		assertFalse(new File(app("news"), "www/page.html").exists());
		assertTrue(server.kept().toString().contains("collect/startup"));
	}

	@Test
	public void startsByAppidShortcutAndLinkStreamTheAppThenClose() throws Exception {
		// An appid extra alone starts the app at once and finishes the launcher; the app's files
		// stream in afterwards, so they are checked only after five more seconds.
		Activity launcher = start(new Intent().putExtra("appid", "notes"));
		assertEquals("notes", startedApp().getStringExtra("appid"));
		assertTrue(launcher.isFinishing());
		host.run(Duration.ofSeconds(5));
		assertTrue(new File(app("notes"), "www/icon.png").exists());
		assertTrue(new File(app("notes"), "flag_complete.flag").exists());
		assertTrue(server.kept().toString().contains("type=1"));

		// The shortcut extras and a /s/<appid> link reach the same start path; the link's __sc
		// query value is passed on as an extra.
		start(new Intent().putExtra("from_short_cut_start", true).putExtra("short_cut_appid", "weather"));
		assertEquals("weather", startedApp().getStringExtra("appid"));
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "s/news?__sc=none")));
		assertEquals("news", startedApp().getStringExtra("appid"));
		assertEquals("none", startedApp().getStringExtra("__sc"));
	}

	@Test
	public void anAppTheServerLacksShowsTheErrorDialogWhoseRetryAsksAgainAndCancelCloses() throws Exception {
		Activity launcher = start(new Intent().putExtra("appid", "missing"));
		// ShadowDialog returns the most recently shown dialog, so after Retry a different instance
		// must come back, not the first one again.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("下载失败", Host.texts(dialog.getWindow().getDecorView()).get(0));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(Duration.ofSeconds(5));
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(again != dialog && again.isShowing());
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.run(Duration.ofMillis(500));
		assertFalse(again.isShowing());
		assertTrue(launcher.isFinishing());
	}
}
