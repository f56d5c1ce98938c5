/*
 * Covers the smart update of a stream app. setUp installs notes 1.0.0 by copying the sample's www
 * under the stream-app root and writing flag_complete.flag. serve starts the stub server,
 * optionally with notes' update.json rewritten to a given mode. start closes live runtimes, starts
 * notes through the launcher or the runtime and runs ten seconds, then polls done for up to ten
 * seconds more. It returns the runtime still alive. The tests follow the update through the
 * manifest's version name and notes_smart_update_* keys in the "pdr" preferences, and the last two
 * tests call the parser and the update manager directly.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.Host;
import io.dcloud.RInformation;
import io.dcloud.WebAppActivity;
import io.dcloud.common.DHInterface.ISmartUpdate.SmartUpdateCallbackParams;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.stub.server.StreamAppServer;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The smart update of a started app: notes 1.0.0 installed, the server holds 1.1.0 ("便签 Plus"). */
@RunWith(RobolectricTestRunner.class)
public class SmartUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StreamAppServer server;
	private Host host;
	private File app;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		AndroidResources.initAndroidResources(RuntimeEnvironment.getApplication());
		DeviceInfo.initPath(RuntimeEnvironment.getApplication());
		app = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/notes");
		app.mkdirs();
		copy(Paths.get("stubs/server/apps/notes/www"), app.toPath().resolve("www"));
		new File(app, "flag_complete.flag").createNewFile();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/** Serves the sample apps; notes' newer version in the given mode (null: the sample's, 2). */
	private void serve(Integer mode) throws Exception {
		Path apps = Paths.get("stubs/server/apps");
		if (mode != null) {
			// The sample is copied into the temporary folder first, so rewriting update.json
			// leaves the shared sample untouched.
			copy(apps, apps = tmp.getRoot().toPath());
			// For example, mode 1 writes {"mode":1,"type":0}.
			Files.write(apps.resolve("notes/update/update.json"), ("{\"mode\":" + mode + ",\"type\":0}").getBytes());
		}
		server = Host.serve(apps.toFile());
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> all = Files.walk(from)) {
			// Files.walk lists a directory before its contents, and copying a directory creates it
			// empty, so every parent exists before its files arrive.
			for (Path p : (Iterable<Path>) all::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Starts notes from the launcher (or the runtime itself) as an intent would, runs until done; returns the runtime. */
	private WebAppActivity start(boolean byLauncher, BooleanSupplier done) throws Exception {
		// Iterates a snapshot of screens while runtimes are destroyed.
		for (Activity a : host.screens.toArray(new Activity[0])) {
			if (a instanceof WebAppActivity && !a.isDestroyed()) {
				host.destroy(a);
			}
		}
		Intent intent = new Intent().putExtra("appid", "notes");
		if (byLauncher) {
			host.launch(StreamAppMainActivity.class, intent);
		} else {
			// A runtime start marks notes as a stream app; a launcher start hands it only the
			// appid.
			host.launch(WebAppActivity.class, intent.putExtra("is_stream_app", true));
		}
		host.run(Duration.ofSeconds(10));
		// At most 50 polls of 200 ms each, 10 s in all, stopping as soon as done is true.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			host.run(Duration.ofMillis(200));
		}
		// The first runtime neither finishing nor destroyed, or null if none is.
		for (Activity a : host.screens) {
			if (a instanceof WebAppActivity && !a.isFinishing() && !a.isDestroyed()) {
				return (WebAppActivity) a;
			}
		}
		return null;
	}

	private String version() {
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(app, "www/manifest.json").toPath()), "UTF-8"))
					.getJSONObject("version").getString("name");
		} catch (Exception e) {
			// A missing or malformed manifest gives "", so updated() is false.
			return "";
		}
	}

	private boolean updated() {
		return version().equals("1.1.0");
	}

	private static SharedPreferences pdr() {
		return PlatformUtil.getOrCreateBundle("pdr");
	}

	private static boolean shows(Activity a, String text) {
		return Host.texts(a.getWindow().getDecorView()).contains(text);
	}

	@Test
	public void aNewerVersionIsDownloadedWithItsSplashAndIconAppliedAndReloadedThenNoLongerOffered() throws Exception {
		serve(null);
		// With a shortcut made earlier, the new icon is fetched for it and takes the app icon's place.
		pdr().edit().putBoolean("notes_created_shortcut", true).commit();
		byte[] icon = Files.readAllBytes(Paths.get("stubs/server/apps/notes/update/icon.png"));
		BooleanSupplier iconMoved = () -> {
			try {
				return Arrays.equals(icon, Files.readAllBytes(Paths.get(StorageUtils.getAppIconPath(RuntimeEnvironment.getApplication(), "notes"))));
			} catch (Exception e) {
				return false;
			}
		};
		WebAppActivity runtime = start(true, () -> updated() && iconMoved.getAsBoolean());
		assertTrue(iconMoved.getAsBoolean());
		assertTrue(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "splash/notes.png").exists());
		assertEquals("1.1.0", version());
		assertTrue(shows(runtime, "便签 Plus"));
		// After applying, the package file is gone and no update is pending; a later start through
		// the runtime stores none again.
		assertFalse(new File(app, "update.wgt").exists());
		assertNull(pdr().getString("notes_smart_update_need_update", null));
		start(false, () -> true);
		assertNull(pdr().getString("notes_smart_update_need_update", null));
	}

	@Test
	public void mode1WaitsForTheNextStartWhereTheLauncherAppliesItAndAHalfUpdateIsDownloadedAgain() throws Exception {
		serve(1);
		// Mode 1 downloads but does not apply: the app stays 1.0.0, update.wgt waits and the
		// pending update is stored. The next launcher start applies it.
		WebAppActivity runtime = start(true, () -> pdr().getBoolean("notes_smart_update_packge_success", false));
		assertEquals("1.0.0", version());
		assertTrue(new File(app, "update.wgt").exists());
		assertNotNull(pdr().getString("notes_smart_update_need_update", null));
		runtime = start(true, () -> true);
		assertEquals("1.1.0", version());
		assertTrue(shows(runtime, "便签 Plus"));

		// A half-applied update: page.html is deleted and status 1 is recorded as pending, so the
		// next start downloads again and page.html returns.
		new File(app, "www/page.html").delete();
		pdr().edit().putString("notes_smart_update_need_update", "{\"status\":1}").commit();
		start(true, () -> new File(app, "www/page.html").exists());
		assertTrue(new File(app, "www/page.html").exists());
	}

	@Test
	public void mode3AppliesAndTheManifestIsReadAgain() throws Exception {
		serve(3);
		assertTrue(shows(start(true, this::updated), "便签 Plus"));
		assertEquals("1.1.0", version());
	}

	@Test
	public void otherModesAskWhileTheAppRunsIgnoreKeepsRestartApplies() throws Exception {
		serve(0);
		// Other modes ask while the app runs. Button 2 keeps 1.0.0; on the next start, button 1
		// restarts the app at 1.1.0.
		WebAppActivity runtime = start(true, () -> !Host.dialogs().isEmpty());
		Dialog ask = Host.dialogs().get(0);
		assertTrue(Host.texts(ask.getWindow().getDecorView()).contains("应用已更新，是否立即重启？"));
		// The dialog is half the screen width: 540 px on a 1080 px screen.
		assertEquals(runtime.getResources().getDisplayMetrics().widthPixels / 2, ask.getWindow().getAttributes().width);
		ask.findViewById(RInformation.ID_DCLOUD_DIALOG_BTN2).performClick();
		assertEquals("1.0.0", version());

		runtime = start(false, () -> !Host.dialogs().isEmpty());
		Host.dialogs().get(0).findViewById(RInformation.ID_DCLOUD_DIALOG_BTN1).performClick();
		assertEquals("1.1.0", version());
		assertTrue(shows(runtime, "便签 Plus"));
	}

	@Test
	public void theAnswerParsesIntoWhatUpdateReads() {
		SmartUpdateCallbackParams p = new SmartUpdateCallbackParams("{\"status\":1,\"mode\":3,\"type\":1,\"url\":\"u\","
				+ "\"splash_url\":\"s\",\"wap2app_url\":\"w\",\"icon_url\":\"i\",\"old_version\":\"1.0\",\"version\":\"1.1\"}");
		assertTrue(p.needUpdate);
		assertEquals(3, p.mode);
		assertEquals(1, p.type);
		assertEquals("u s w i 1.0 1.1", p.url + " " + p.splash_url + " " + p.wap2app_url + " " + p.icon_url + " "
				+ p.oldVersion + " " + p.updateVersion);
		// Absent keys stay null; status 0 or text that is not JSON means no update.
		assertNull(new SmartUpdateCallbackParams("{\"status\":1}").splash_url);
		assertFalse(new SmartUpdateCallbackParams("{\"status\":0}").needUpdate);
		assertFalse(new SmartUpdateCallbackParams("<html>").needUpdate);
	}

	@Test
	public void wgtuBringsChangedFilesWgtReplacesWwwAndThePackageGoes() throws Exception {
		// A .wgtu package replaces only the files it holds, so page.html survives. It is then no
		// longer pending.
		zip(new File(app, "update.wgtu"), "index.html", "changed");
		assertTrue(AppStreamUpdateManager.needImplementUpdate("notes"));
		AppStreamUpdateManager.implementUpdate("notes");
		assertEquals("changed", new String(Files.readAllBytes(new File(app, "www/index.html").toPath())));
		assertTrue(new File(app, "www/page.html").exists());
		assertFalse(AppStreamUpdateManager.needImplementUpdate("notes"));

		// A .wgt package replaces the whole www, dropping page.html, and the package file is
		// removed.
		zip(new File(app, "update.wgt"), "index.html", "whole");
		AppStreamUpdateManager.implementUpdate("notes");
		assertEquals("whole", new String(Files.readAllBytes(new File(app, "www/index.html").toPath())));
		assertFalse(new File(app, "www/page.html").exists());
		assertFalse(new File(app, "update.wgt").exists());
	}

	/**
	 * Writes a zip holding a single entry, name, with text as its content.
	 */
	private static void zip(File file, String name, String text) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(text.getBytes());
		}
	}
}
