/*
 * Covers how the launcher handles the test and release variants of an app opened by a /s/<appid>
 * link, where __am=t asks for the test variant. The launcher may show a dialog before starting the
 * app. The answer changes the app's files, its test flag in BaseInfo and its AppStatus. open()
 * launches the activity for a link and returns the dialog Host saw, or null when the app started
 * without asking. InstalledAppsTest.install puts an app in place as if installed.
 */
package io.dcloud.appstream;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.Host;
import io.dcloud.WebAppActivity;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.stub.server.StreamAppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Test variants of apps: the warning with its trust box, and the variant switch. */
@RunWith(RobolectricTestRunner.class)
public class TestVariantTest {
	private final Host host;

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own Host.
	 */
	public TestVariantTest() throws Exception {
		host = new Host();
	}

	private AlertDialog open(String link) throws Exception {
		host.launch(StreamAppMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		host.run(Duration.ofSeconds(1));
		return Host.dialogs().isEmpty() ? null : (AlertDialog) Host.dialogs().get(0);
	}

	/**
	 * Fails unless the last recorded start targets WebAppActivity, then returns its appid extra.
	 */
	private String lastStartedApp() {
		Intent i = host.started.get(host.started.size() - 1);
		assertEquals(WebAppActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("appid");
	}

	@Test
	public void testAppWarnsUntilTrustedThenSwitchesToRelease() throws Exception {
		AlertDialog warning = open("http://127.0.0.1/s/appT?__am=t");
		assertTrue(Host.texts(warning.getWindow().getDecorView()).contains("信任此应用，不再提示"));
		((CheckBox) ((ViewGroup) warning.findViewById(android.R.id.custom)).getChildAt(0)).setChecked(true);
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(Duration.ofSeconds(1));
		assertEquals("appT", lastStartedApp());
		assertEquals(null, open("http://127.0.0.1/s/appT?__am=t"));

		// Installed as the test variant, it is now asked for as the release.
		InstalledAppsTest.install("appT", "Tee");
		assertTrue(BaseInfo.checkAppIsTest("appT"));
		// Status 0 before the release is asked for; after switching, the test variant's www folder
		// is gone, the test flag is cleared and the status is 2.
		AppStatus.setAppStatus("appT", 0);
		AlertDialog ask = open("http://127.0.0.1/s/appT");
		assertTrue(Host.texts(ask.getWindow().getDecorView()).contains("当前使用测试版，是否切换到正式版？"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(Duration.ofSeconds(1));
		assertFalse(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/appT/www").exists());
		assertFalse(BaseInfo.checkAppIsTest("appT"));
		assertEquals(2, AppStatus.getAppStatus("appT"));
	}

	@Test
	public void theTestVariantComesFromTheServerAndTheReleaseReplacesIt() throws Exception {
		StreamAppServer server = Host.serve(new File("stubs/server/apps"));
		// Accepting the dialog fetches the test variant, whose manifest from the server carries
		// the test name; the release link then replaces it with version 1.0.0 and its pages.
		open(server.url() + "s/news?__am=t").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(Duration.ofSeconds(5));
		File manifest = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/news/www/manifest.json");
		assertTrue(new String(Files.readAllBytes(manifest.toPath()), "UTF-8").contains("每日新闻 测试版"));
		open(server.url() + "s/news").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(Duration.ofSeconds(5));
		assertTrue(new String(Files.readAllBytes(manifest.toPath()), "UTF-8").contains("\"1.0.0\""));
		assertTrue(new File(manifest.getParentFile(), "page.html").exists());
		server.stop();
	}

	@Test
	public void variantChoice() throws Exception {
		InstalledAppsTest.install("appR", "Arr");
		// A device set up for testing asks for test variants; an installed release asks to switch.
		new File(StringConst.STREAMAPP_KEY_ROOTPATH + ".test_open").createNewFile();
		AlertDialog ask = open("http://127.0.0.1/s/appR");
		assertTrue(Host.texts(ask.getWindow().getDecorView()).get(0).startsWith("当前使用正式版"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(Duration.ofSeconds(1));
		// Accepting the switch on a device set up for testing marks the installed app as the test
		// variant.
		assertTrue(BaseInfo.checkAppIsTest("appR"));

		// Installed as the test variant and asked for as such, it starts with no question.
		InstalledAppsTest.install("appR", "Arr");
		assertEquals(null, open("http://127.0.0.1/s/appR?__am=t"));
		assertEquals("appR", lastStartedApp());
		// The default given is true, so false here means the start explicitly disabled the
		// streaming splash for the installed app.
		assertFalse(host.started.get(host.started.size() - 1).getBooleanExtra("has_stream_splash", true));
	}
}
