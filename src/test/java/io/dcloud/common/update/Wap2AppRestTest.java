/*
 * Drives the wap2app shop sample end to end: a Host runs the launcher or runtime activity while a
 * StreamAppServer serves either the sample apps or an empty folder. Each test then checks the
 * shop's install folder, the dialogs the host recorded or the window manager's events. start
 * installs the shop's base www files, serves, launches the runtime and waits. until advances the
 * host until a condition holds, and read feeds those conditions. Every test must assign server,
 * because tearDown stops it.
 */
package io.dcloud.common.update;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.Host;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.stub.server.StreamAppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wap2app sample's rest package and the update commands, through the runtime stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Wap2AppRestTest {
	/**
	 * Its empty root is what the server serves when a test wants every download to fail.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application ctx = RuntimeEnvironment.getApplication();
	private StreamAppServer server;
	private Host host;
	private File app;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		DeviceInfo.initPath(ctx);
		// The shop's install folder: every check on unpacked files, flags and the manifest looks
		// here.
		app = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/__W2A__shop");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Serves the sample apps (or, with none, nothing), starts the installed shop in the runtime and runs until updated or asking. */
	private WebAppActivity start(boolean served) throws Exception {
		// The shop starts with the sample's www files only, so the rest package and its completion
		// flag are missing and the runtime has to fetch them; Files.copy refuses an existing
		// target, so this runs once per test.
		new File(app, "www").mkdirs();
		for (File f : new File("stubs/server/apps/__W2A__shop/www").listFiles()) {
			Files.copy(f.toPath(), new File(app, "www/" + f.getName()).toPath());
		}
		// Unserved, the empty temp folder has none of the app's files, which ends in a download
		// dialog instead of the update.
		server = Host.serve(served ? new File("stubs/server/apps") : tmp.getRoot());
		WebAppActivity runtime = host.launch(WebAppActivity.class, new Intent().putExtra("appid", "__W2A__shop")
				.putExtra("is_stream_app", true));
		// Served, the wait ends once the smart update has rewritten the manifest to 1.0.1;
		// unserved, it ends once the host holds a dialog.
		until(served ? () -> read(new File(app, "www/manifest.json")).contains("1.0.1") : () -> !Host.dialogs().isEmpty());
		return runtime;
	}

	/** Runs the host until done holds (background downloads included), for at most about 10 s. */
	private void until(BooleanSupplier done) throws Exception {
		// One 10 s run first, then up to 50 more runs of 200 ms while done is false; it returns
		// without failing when done never holds, and the test's asserts report that.
		host.run(Duration.ofSeconds(10));
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			host.run(Duration.ofMillis(200));
		}
	}

	/** As a user opens it: the launcher downloads the shop and starts it, twice (splash, then its files). */
	@Test
	public void theRestPackageIsUnpackedFlaggedAnnouncedAndTheSmartUpdateAppliedWithItsTemplate() throws Exception {
		server = Host.serve(new File("stubs/server/apps"));
		host.launch(StreamAppMainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("appid", "__W2A__shop"));
		until(() -> read(new File(app, "www/manifest.json")).contains("1.0.1"));
		// Screen 0 is the launcher, so the runtime it started is the second screen.
		WebAppActivity runtime = (WebAppActivity) host.screens.get(1);
		assertTrue(new File(app, "www/goods.html").exists());
		assertTrue(new File(app, "www/shop.css").exists());
		assertTrue(new File(app, "flag_complete.flag").exists());
		// The downloaded zip is gone after unpacking, while the flag marks the folder complete.
		assertFalse(new File(app, "wap2app__rest.zip").exists());
		// Exactly one unpack event, so the rest package was announced once.
		assertEquals(Arrays.asList(ISysEventListener.SysEventType.onWebAppSrcUpZip), runtime.heard);
		assertTrue(read(new File(app, "www/manifest.json")).contains("1.0.1"));
		assertTrue(new File(BaseInfo.sBaseWap2AppTemplatePath, "wap2app__template.zip").exists());
		// The update check sent the version installed before the update, 1.0.0.
		assertTrue(server.kept().contains("v2/apps/update?appid=__W2A__shop&version=1.0.0&launcher=sample&from="));
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void aMissingRestPackageShowsOneDialogAndRetryAsksAgain() throws Exception {
		start(false);
		// The last broadcast the runtime sent goes out again; the single dialog afterwards shows
		// that the repeat opened no second one.
		List<Intent> told = shadowOf(ctx).getBroadcastIntents();
		ctx.sendBroadcast(told.get(told.size() - 1));
		host.run(Duration.ofSeconds(1));
		assertEquals(1, Host.dialogs().size());
		assertFalse(new File(app, "flag_complete.flag").exists());

		// From here the server serves the sample apps, so the retry from the neutral button can
		// succeed: the dialog goes and the rest package's goods.html arrives.
		server.stop();
		server = Host.serve(new File("stubs/server/apps"));
		((AlertDialog) Host.dialogs().get(0)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		until(() -> new File(app, "www/goods.html").exists());
		assertTrue(Host.dialogs().isEmpty());
		assertTrue(new File(app, "www/goods.html").exists());
	}

	@Test
	public void exitClosesTheApp() throws Exception {
		WebAppActivity runtime = start(false);
		((AlertDialog) Host.dialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the click posted: the dismissal and the activity
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.dialogs().isEmpty());
		assertTrue(runtime.isFinishing());
	}

	@Test
	public void backClosesTheDialogAndGoesBack() throws Exception {
		WebAppActivity runtime = start(false);
		// Only a key-down back event is sent; it both closes the dialog and finishes the runtime.
		Host.dialogs().get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.dialogs().isEmpty());
		assertTrue(runtime.isFinishing());
	}

	@Test
	public void updateCommandsReachTheWindowManagerOneEventPerCommand() throws Exception {
		WebAppActivity runtime = start(true);
		runtime.sncCommand("snc:update all");
		runtime.sncCommand("snc:update current");
		runtime.sncCommand("snc:update news");
		runtime.sncCommand("snc:update all\nupdate current");
		shadowOf(Looper.getMainLooper()).idle();
		// Trace: "all" gives 13, "current" gives 12, and a page name gives 14 with the name as
		// argument, which AbsMgr records as "14 news". The two-line command gives one event per
		// line, 13 then 12.
		assertEquals(Arrays.asList("13", "12", "14 news", "13", "12"), runtime.windowMgr.windowEvents);
	}

	@Test
	public void commandsSplitAtLineBreaksAndAtTheFirstSpaceOnly() throws Exception {
		WebAppActivity runtime = start(true);
		// The argument keeps its inner space, giving "14 my page", because only the first space
		// splits. The blank line gives nothing. In " update\tcurrent " the surrounding spaces are
		// ignored and the tab separates, giving 12.
		runtime.sncCommand("snc:update my page\r\n\r\n update\tcurrent ");
		// Without the snc: prefix the line still counts, giving 13.
		runtime.sncCommand("update all");
		// A bare update with no word after it adds no event, so this gives only 13.
		runtime.sncCommand("snc:update all\nupdate");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("14 my page", "12", "13", "13"), runtime.windowMgr.windowEvents);
	}
}
