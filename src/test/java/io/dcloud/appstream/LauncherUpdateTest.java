/*
 * Tests the launcher's self-update against the stub server. setUp starts the server and gives the
 * installed package the same signature the matching tests pass as key. startAndGetDialog destroys
 * any earlier launcher, launches a new one, runs ten seconds and returns the update dialog only if
 * it is showing. downloadSignedWith accepts the update and takes the newest download request
 * through SystemDownloads. It registers an archive signed with the given key at that request's
 * destination, so the launcher's signature comparison either matches or not. installAsked scans
 * started intents for the package-archive MIME type.
 */
package io.dcloud.appstream;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.app.DownloadManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import io.dcloud.Host;
import io.dcloud.RInformation;
import io.dcloud.SystemDownloads;
import io.dcloud.stub.server.StreamAppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's own update, offered by the server stand-in (version 1.1.0 against 1.0.0). */
@RunWith(RobolectricTestRunner.class)
public class LauncherUpdateTest {
	private StreamAppServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		server = Host.serve(new File("stubs/server/apps"));
		host = new Host();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
				new Signature[] {new Signature("0a0b")};
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private StreamAppMainActivity launcher;

	private AlertDialog startAndGetDialog() throws Exception {
		if (launcher != null) {
			// Only one launcher is kept alive at a time.
			host.destroy(launcher);
		}
		launcher = host.launch(StreamAppMainActivity.class, new Intent(Intent.ACTION_MAIN));
		host.run(Duration.ofSeconds(10));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// null when no dialog was shown or it has been dismissed.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Asks for the download, which the system fetches at the next run; the package is, as the device reads it, signed with key. */
	private void downloadSignedWith(AlertDialog dialog, String key) throws Exception {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's work file the download request before requests()
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		java.util.TreeMap<Long, DownloadManager.Request> requests = (java.util.TreeMap<Long, DownloadManager.Request>) SystemDownloads.requests();
		// The highest id is the request this click just made.
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(requests.lastEntry().getValue());
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] {new Signature(key)};
		// The package manager will read this signature for the file the system is to fetch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(request.getDestination().getPath(), archive);
	}

	private boolean installAsked() {
		for (Intent i : host.started) {
			if ("application/vnd.android.package-archive".equals(i.getType())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadedUpdateIsInstalledWhenSignedAsTheLauncher() throws Exception {
		downloadSignedWith(startAndGetDialog(), "0a0b");
		host.run(Duration.ofSeconds(5));
		assertTrue(installAsked());
	}

	@Test
	public void otherSignatureIsNotInstalled() throws Exception {
		downloadSignedWith(startAndGetDialog(), "0c0d");
		host.run(Duration.ofSeconds(5));
		assertFalse(installAsked());
	}

	@Test
	public void cancelledVersionStaysSilentAtTheNextStart() throws Exception {
		// The neutral button drops this version. ShadowDialog.reset clears the latest dialog, so a
		// null result below means the fresh start showed none.
		startAndGetDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowDialog.reset();
		assertNull(startAndGetDialog());
	}

	@Test
	public void checkAndUpdateInstallsOnlyAPendingOtherVersion() throws Exception {
		startAndGetDialog();
		StreamApp_Updataer updater = new StreamApp_Updataer(launcher);
		// A fresh updater has nothing pending and returns false. So does a pending 1.0.0, the
		// installed version, and a 1.1.0 already recorded as last installed.
		assertFalse(updater.checkAndUpdate());
		updater.curUpdVer = "1.0.0";
		assertFalse(updater.checkAndUpdate());
		updater.curUpdVer = "1.1.0";
		updater.lastInstallVer = "1.1.0";
		assertFalse(updater.checkAndUpdate());
		updater.lastInstallVer = null;
		// The download is only requested here and has not been fetched yet.
		downloadSignedWith(startAndGetDialog(), "0a0b");
		// While the system still fetches the package, there is nothing to install yet.
		assertFalse(new StreamApp_Updataer(launcher).checkAndUpdate());
		host.run(Duration.ofSeconds(5));
		host.started.clear();
		updater = new StreamApp_Updataer(launcher);
		updater.lastInstallVer = null;
		// Once fetched, a new updater installs it and records 1.1.0 as last installed.
		assertTrue(updater.checkAndUpdate());
		assertEquals("1.1.0", updater.lastInstallVer);
	}

	private void checkFromAbout() throws Exception {
		// Opens the about screen directly and presses its update check.
		StreamAppsAbout about = host.launch(StreamAppsAbout.class, new Intent());
		about.findViewById(RInformation.getInt("id", "about_update")).performClick();
		host.run(Duration.ofSeconds(3));
	}

	@Test
	public void aboutCheckShowsTheDialogForANewerVersionAndSaysWhenThereIsNone() throws Exception {
		checkFromAbout();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.reset();
		// With the installed version raised to 1.1.0, the server's 1.1.0 is no longer newer, so
		// only a toast appears.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.1.0";
		checkFromAbout();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
	}
}
