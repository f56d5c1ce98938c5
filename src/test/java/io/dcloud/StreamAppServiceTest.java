package io.dcloud;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.bean.StreamAppInfo;
import io.dcloud.callinterface.OnGetAppInfoListener;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.stub.server.StreamAppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The facade an embedding app uses, against the server stand-in, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class StreamAppServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StreamAppServer server;
	private StreamAppService service;

	@Before
	public void setUp() throws Exception {
		server = Host.serve(new File("stubs/server/apps"));
		service = new StreamAppService(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Takes the next recorded activity start off the queue, so each call consumes one; null means
	 * nothing more was started.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The apps fetchAppsInfo gives, or its failure as {code, desc}. */
	private Object fetch(String channelKey) throws Exception {
		// A one-element array lets the anonymous listener hand its result back to this method.
		final Object[] out = new Object[1];
		final CountDownLatch done = new CountDownLatch(1);
		service.fetchAppsInfo(channelKey, new ArrayList<String>(Arrays.asList("news", "notes")), new String[] {"appname", "summary"},
				new OnGetAppInfoListener() {
					public void onResult(ArrayList<StreamAppInfo> apps) {
						out[0] = apps;
						done.countDown();
					}

					public void onFailure(int code, String desc) {
						out[0] = Arrays.asList(code, desc);
						done.countDown();
					}
				});
		// The test fails if no answer comes within 10 s, instead of going on with null.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return out[0];
	}

	@Test
	public void startsListsRemovesFetchesAndMakesShortcuts() throws Exception {
		HashMap<String, String> extra = new HashMap<String, String>();
		extra.put("appname", "News");
		extra.put("appicon", "icon.png");
		service.startStreamApp("news", "shortcut", extra);
		Intent intent = started();
		assertEquals(StreamAppMainActivity.class.getName(), intent.getComponent().getClassName());
		// The source "shortcut" becomes __start_from__ 2, and the appname and appicon extras
		// arrive renamed as __name__ and app_icon.
		assertEquals(Arrays.asList("news", 2, "News", "icon.png"), Arrays.asList(intent.getStringExtra("appid"),
				intent.getIntExtra("__start_from__", 0), intent.getStringExtra("__name__"), intent.getStringExtra("app_icon")));
		assertEquals("notes", service.startFromUrl(server.url() + "s/notes?__streamapp&page=page.html"));
		intent = started();
		assertEquals("notes", intent.getStringExtra("appid"));
		// The intent's data is only the URL's query, with the __streamapp marker kept.
		assertEquals("__streamapp&page=page.html", intent.getDataString());

		StreamAppServiceExample.install("news");
		StreamAppServiceExample.install("weather");
		List<String> local = new ArrayList<String>();
		for (StreamAppInfo info : service.listLocalApps()) {
			local.add(info.appId + " " + info.appName + " " + info.appSummary);
		}
		// containsAll allows other apps to be installed as well.
		assertTrue(local.containsAll(Arrays.asList("news 每日新闻 Today's news in short", "weather 天气 The weather where you are")));
		assertEquals("天气", service.getAppName("weather"));
		// A splash file and a cached icon are created so the test can check that removal deletes
		// them too.
		File dir = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/weather"), splash = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "splash/weather.png");
		splash.getParentFile().mkdirs();
		splash.createNewFile();
		// The cache key has to be the same URL removal computes, which depends on the screen
		// width.
		String iconUrl = DataInterface.getIconImageUrl("weather", app.getResources().getDisplayMetrics().widthPixels + "");
		ImageLoaderUtil.initImageLoader(app);
		ImageLoader.getInstance().getDiskCache().save(iconUrl, new ByteArrayInputStream(new byte[] {1}), null);
		File icon = ImageLoader.getInstance().getDiskCache().get(iconUrl);
		service.removeAppById("weather");
		// Polls for up to 100 × 50 ms for a folder named like the app folder plus "delete" to
		// vanish, since it can still exist after removeAppById returns.
		for (int i = 0; i < 100 && new File(dir.getPath() + "delete").exists(); i++) {
			Thread.sleep(50);
		}
		assertFalse(dir.exists() || new File(dir.getPath() + "delete").exists() || splash.exists() || icon.exists());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent removed = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Arrays.asList("remove-app_action", "weather"), Arrays.asList(removed.getAction(), removed.getStringExtra("appid")));

		List<StreamAppInfo> apps = (List<StreamAppInfo>) fetch("sample-secret");
		// appVersion is null because fetch asks only for appname and summary.
		assertEquals(Arrays.asList("news", "每日新闻", "Today's news in short", null), Arrays.asList(apps.get(0).appId,
				apps.get(0).appName, apps.get(0).appSummary, apps.get(0).appVersion));
		assertEquals("便签", apps.get(1).appName);

		service.createShortcutFromServer("notes");
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		for (int i = 0; i < 100 && shortcuts.getPinnedShortcuts().isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals("便签", shortcuts.getPinnedShortcuts().get(0).getShortLabel());
	}

	@Test
	public void sourcesMarkerlessUrlsUnknownIdsAndWrongKeys() throws Exception {
		// A null source adds neither __start_from__ nor from.
		service.startStreamApp("news", null, null);
		Intent intent = started();
		assertFalse(intent.hasExtra("__start_from__") || intent.hasExtra("from"));
		service.startStreamApp("news", "push", null);
		// The source "push" becomes 3.
		assertEquals(3, started().getIntExtra("__start_from__", 0));
		// Without the __streamapp marker, a link names no app.
		assertNull(service.startFromUrl(server.url() + "s/news"));
		service.removeAppById("unknown");
		// An unknown appid starts nothing and broadcasts nothing.
		assertNull(started());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		// A wrong key reaches onFailure with code 1001 and the server's description.
		assertEquals(Arrays.asList(1001, "channel key mismatch"), fetch("wrong"));
	}

	@Test
	public void aStartIntentTakesItsAppidFromTheUrlAndRenamesItsExtras() {
		Intent intent = new Intent().putExtra("url", "http://h/s/news/?__am=t&__sc=force&page.html").putExtra("appname", "N")
				.putExtra("appicon", "i").putExtra("launcher", "l").putExtra("launch_path", "p").putExtra("actionbar", true);
		assertEquals("news", service.handleStartIntent(intent));
		Intent s = started();
		// The segment after s/ gives news, and __am=t becomes the boolean true. __sc=force becomes
		// the string "force". Taking both flags out of "__am=t&__sc=force&page.html" leaves
		// "&&page.html" as the data. The start is marked source 4 from_barcode, and the url and
		// appname extras are gone once renamed.
		assertEquals(Arrays.asList("news", 4, true, "N", "i", "l", "p", true, true, "force", "&&page.html", false, false),
				Arrays.asList(s.getStringExtra("appid"), s.getIntExtra("__start_from__", 0), s.getBooleanExtra("from_barcode", false),
						s.getStringExtra("__name__"), s.getStringExtra("app_icon"), s.getStringExtra("from"), s.getStringExtra("__launch_path__"),
						s.getBooleanExtra("__actionbar__", false), s.getBooleanExtra("__am", false), s.getStringExtra("__sc"), s.getDataString(),
						s.hasExtra("url"), s.hasExtra("appname")));
		// A url with no app segment gives null, leaves the intent's url extra as it was, and
		// starts nothing.
		intent = new Intent().putExtra("url", "nothing");
		assertNull(service.handleStartIntent(intent));
		assertEquals("nothing", intent.getStringExtra("url"));
		assertNull(started());
	}

	@Test
	public void parseAppListReadsEachAppAndGivesNullWithoutApps() throws Exception {
		// The second entry is empty, yet it still yields an item, with null fields.
		ArrayList<StreamAppInfo> list = service.parseAppList(new JSONObject(
				"{\"apps\":[{\"appid\":\"a\",\"appname\":\"A\",\"icon\":\"i\",\"size\":3,\"version\":\"1.0\",\"description\":\"d\"},{}]}"));
		StreamAppInfo a = list.get(0);
		// size is read as an int, and appSummary stays null because description fills description.
		assertEquals(Arrays.asList("a", "A", "i", 3, "1.0", "d", null), Arrays.asList(a.appId, a.appName, a.appIcon, a.appSize,
				a.appVersion, a.description, a.appSummary));
		assertNull(list.get(1).appId);
		// An empty apps array and a missing apps key both give null, not an empty list.
		assertNull(service.parseAppList(new JSONObject("{\"apps\":[]}")));
		assertNull(service.parseAppList(new JSONObject()));
	}
}
