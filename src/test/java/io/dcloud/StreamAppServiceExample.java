package io.dcloud;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.bean.StreamAppInfo;
import io.dcloud.callinterface.OnGetAppInfoListener;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.stub.server.StreamAppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app that embeds stream apps does with StreamAppService, against the server stand-in:
 * mvn -q -B test -Dtest=StreamAppServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAppServiceExample {

	/** Puts a sample app of the server stand-in on disk, as an installed app. */
	static void install(String appid) throws Exception {
		Path from = new File("stubs/server/apps/" + appid + "/www").toPath();
		// The target mirrors the installed layout apps/<appid>/www, with the root path assumed to
		// end with a separator.
		Path to = new File(DeviceInfo.sBaseFsRootPath + "apps/" + appid + "/www").toPath();
		// Files.walk lists a directory before its contents, so each folder is created before files
		// are copied into it; try-with-resources closes the stream.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// Each file keeps its relative place, so <from>/img/a.png lands at <to>/img/a.png.
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(target);
				} else {
					// Existing files are replaced, so installing the same app again overwrites it.
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	@Test
	public void example() throws Exception {
		StreamAppServer server = Host.serve(new File("stubs/server/apps"));
		Application app = RuntimeEnvironment.getApplication();
		// Only the application context is needed; no activity is involved.
		StreamAppService service = new StreamAppService(app);
		install("news");
		install("weather");

		HashMap<String, String> extra = new HashMap<String, String>();
		extra.put("appname", "News");
		service.startStreamApp("news", "shortcut", extra);
		// Robolectric records the activity start instead of performing it, so the intent is read
		// back from its queue.
		Intent started = shadowOf(app).getNextStartedActivity();
		System.out.println("started " + started.getComponent().getShortClassName() + " " + started.getExtras());
		// The segment after s/ names the app, and the __streamapp marker makes the URL a stream
		// link, so this gives notes.
		System.out.println("link gives " + service.startFromUrl(server.url() + "s/notes?__streamapp&page=page.html"));
		System.out.println("  started with data " + shadowOf(app).getNextStartedActivity().getData());

		for (StreamAppInfo info : service.listLocalApps()) {
			System.out.println("installed " + info.appId + ": " + info.appName + " - " + info.appSummary);
		}
		System.out.println("name of news: " + service.getAppName("news"));
		service.removeAppById("weather");
		// The last broadcast sent is the one removal sent.
		System.out.println("removed weather: " + shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

		final CountDownLatch answered = new CountDownLatch(1);
		service.fetchAppsInfo("sample-secret", new ArrayList<String>(Arrays.asList("news", "notes")),
				new String[] {"appname", "version", "size"}, new OnGetAppInfoListener() {
					public void onResult(ArrayList<StreamAppInfo> apps) {
						for (StreamAppInfo info : apps) {
							System.out.println("server: " + info.appId + " " + info.appName + " " + info.appVersion + " " + info.appSize + " KB");
						}
						answered.countDown();
					}

					public void onFailure(int code, String desc) {
						System.out.println("server refused: " + code + " " + desc);
						answered.countDown();
					}
				});
		// await's result is ignored: if nothing answers within 10 s, the example simply carries
		// on.
		answered.await(10, TimeUnit.SECONDS);

		service.createShortcutFromServer("notes");
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		// Polls for up to 100 × 50 ms = 5 s until the pinned shortcut appears.
		for (int i = 0; i < 100 && shortcuts.getPinnedShortcuts().isEmpty(); i++) {
			Thread.sleep(50);
		}
		for (ShortcutInfo s : shortcuts.getPinnedShortcuts()) {
			System.out.println("shortcut " + s.getId() + ": " + s.getShortLabel());
		}
		server.stop();
	}
}
