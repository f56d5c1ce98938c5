/*
 * Calls the streamapp JavaScript feature as the page of the running news app would, through
 * WebAppActivity.callFeature, and checks the effects. It looks at intents started from the
 * context, extras written into the app's restore intent, and installed-app records in
 * StreamAppManager. It also checks started services, statistics requests the server kept, and
 * scripts sent back to the page. setUp downloads and starts news from the launcher list, so every
 * test begins with news running and the server up.
 */
package io.dcloud.appstream.js;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.Host;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.constant.StringConst;
import io.dcloud.stub.server.StreamAppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The streamapp feature, called by the page of the sample app "news" running in the runtime stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamAppFeatureTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private StreamAppServer server;
	private Host host;
	private WebAppActivity runtime;

	@Before
	public void setUp() throws Exception {
		server = Host.serve(new File("stubs/server/apps"));
		host = new Host();
		StreamAppMainActivity launcher = host.launch(StreamAppMainActivity.class, new Intent(Intent.ACTION_MAIN));
		host.run(Duration.ofSeconds(10));
		launcher.mApplicationList.getChildAt(0).performClick();
		host.run(Duration.ofSeconds(10));
		// The last unfinished WebAppActivity wins; runtime stays null if there is none, and call()
		// then throws.
		for (Activity a : host.screens) {
			runtime = a instanceof WebAppActivity && !a.isFinishing() ? (WebAppActivity) a : runtime;
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Every call is made as the news app; args is the JSON array the page would pass.
	 */
	private Object call(String action, String args) throws Exception {
		return runtime.callFeature("news", "streamapp", action, args);
	}

	@Test
	public void pageOpensRestoresRemovesPreloadsAndActivates() throws Exception {
		call("open", "[{\"appid\":\"weather\",\"title\":\"天气\",\"icon\":\"img/w.png\"}]");
		Intent open = shadowOf(ctx).getNextStartedActivity();
		assertEquals(StreamAppMainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("weather", open.getStringExtra("appid"));
		assertEquals("天气", open.getStringExtra("__name__"));
		// A relative icon path is resolved against the calling app's www folder.
		assertEquals(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/news/www/img/w.png", open.getStringExtra("app_icon"));
		assertEquals("stream", open.getStringExtra("__launcher__"));
		assertEquals(1, open.getIntExtra("__start_from__", 0));

		// The feature edits this same intent object, so reading it after the call sees the new
		// extras.
		Intent restore = runtime.page("news").obtainApp().obtainWebAppIntent();
		call("setRestoreState", "[{\"styles\":{\"launch_path\":\"b.html\"},\"extras\":\"e\",\"splash\":\"default\",\"splashscreen\":{\"timeout\":3}}]");
		assertEquals("b.html", restore.getStringExtra("__launch_path__"));
		assertEquals("e", restore.getStringExtra("__extras__"));
		assertEquals("default", restore.getStringExtra("__splash_mode__"));
		assertEquals(3, restore.getIntExtra("__from_stream_open_timeout__", 0));

		assertTrue(StreamAppManager.getInstance().getAppInstalledByAppid("news") != null);
		call("remove", "[\"news\"]");
		assertNull(StreamAppManager.getInstance().getAppInstalledByAppid("news"));

		// Preload downloads notes without starting any screen; preloading it again once on disk
		// leaves no started service queued.
		int starts = host.started.size();
		call("preload", "[\"notes\"]");
		host.run(Duration.ofSeconds(10));
		assertTrue(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/notes/www/manifest.json").exists());
		assertEquals(starts, host.started.size());
		call("preload", "[\"notes\"]");
		assertNull(shadowOf(ctx).peekNextStartedService());

		call("activate", "[]");
		// Polls up to 50 times at 100 ms for the activate request to reach the server.
		for (int i = 0; i < 50 && !server.kept().toString().contains("appid=news&imei=&type=8"); i++) {
			Thread.sleep(100);
		}
		assertTrue(server.kept().toString().contains("appid=news&imei=&type=8"));
	}

	@Test
	public void openPassesOnlyKnownSplashModesAndAGivenLauncherEncoded() throws Exception {
		// A given launcher name is form-encoded, so its space becomes +, and is also used as from;
		// an unknown splash mode becomes auto, and from falls back to the calling appid.
		call("open", "[{\"appid\":\"weather\",\"splash\":\"default\",\"launcher\":\"my app\"}]");
		Intent open = shadowOf(ctx).getNextStartedActivity();
		assertEquals("default", open.getStringExtra("__splash_mode__"));
		assertEquals("my+app", open.getStringExtra("__launcher__"));
		assertEquals("my+app", open.getStringExtra("from"));
		call("open", "[{\"appid\":\"weather\",\"splash\":\"none\"}]");
		open = shadowOf(ctx).getNextStartedActivity();
		assertEquals("auto", open.getStringExtra("__splash_mode__"));
		assertEquals("news", open.getStringExtra("from"));
	}

	@Test
	public void restoreStateWithoutStylesOrSplashDropsThemAndKeepsExtrasAndTimeout() throws Exception {
		Intent restore = runtime.page("news").obtainApp().obtainWebAppIntent();
		call("setRestoreState", "[{\"styles\":{\"launch_path\":\"b.html\"},\"extras\":\"e\",\"splash\":\"default\",\"splashscreen\":{\"timeout\":3}}]");
		// An empty state drops launch path, open style and splash mode, but keeps the extras and
		// timeout from the earlier call.
		call("setRestoreState", "[{}]");
		assertFalse(restore.hasExtra("__launch_path__") || restore.hasExtra("__from_stream_open_style__") || restore.hasExtra("__splash_mode__"));
		assertEquals("e", restore.getStringExtra("__extras__"));
		assertEquals(3, restore.getIntExtra("__from_stream_open_timeout__", 0));
	}

	@Test
	public void preloadSkipsTheRunningAppAndIdsOutsideTheAppsFolder() throws Exception {
		// The running app, an id reaching outside apps/ and an empty id are all refused, so no
		// service is started.
		call("preload", "[\"news\"]");
		call("preload", "[\"../notes\"]");
		call("preload", "[\"\"]");
		assertNull(shadowOf(ctx).peekNextStartedService());
	}

	@Test
	public void freeTrafficIsValidWithNoModuleAndTheCarrierStandInGrantsNothing() throws Exception {
		// With no traffic module set the check answers true; once the meta-data names a module and
		// resources are re-read, it answers false.
		assertEquals(true, call("freetrafficIsValid", "[]"));
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData
				.putString("StreamApp_TrafficFree", "io.dcloud.sdk.traffic.CarrierTrafficFree");
		AndroidResources.initAndroidResources(ctx);
		assertEquals(false, call("freetrafficIsValid", "[]"));
		call("freetrafficRequest", "[\"r\"]");
		call("freetrafficBind", "[\"b\"]");
		call("freetrafficInfo", "[\"i\"]");
		// Each request calls back to the page with its own id, status 2 and an error object with
		// code -1.
		String notGranted = ",2,{code:-1,message:'not granted'},false)";
		assertEquals(Arrays.asList("callback('r'" + notGranted, "callback('b'" + notGranted, "callback('i'" + notGranted),
				runtime.page("news").obtainWebview());
	}
}
