/*
 * Checks the rules below the launcher UI directly where it can. It covers resumable downloads
 * through DownloadManager with their progress kept in DownloadDatabase, and how an AppStreamInfo's
 * state follows its StreamResource statuses. It also covers how StreamAppManager merges a server
 * list page with local app state, and how StreamAppUtil reads the appid and marker parameters from
 * scheme and QR links. Each download is awaited on a latch counted down by the listener, so a task
 * that never reports fails after ten seconds instead of hanging.
 */
package io.dcloud.appstream;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.Host;
import io.dcloud.appstream.db.DownloadDatabase;
import io.dcloud.appstream.db.DownloadRecord;
import io.dcloud.stub.server.StreamAppServer;
import io.dcloud.streamdownload.AppStreamInfo;
import io.dcloud.streamdownload.DownloadListener;
import io.dcloud.streamdownload.DownloadManager;
import io.dcloud.streamdownload.DownloadTask;
import io.dcloud.streamdownload.StreamResource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the download and list jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {

	/** Runs one task and answers {result, code}. */
	private static int[] download(String url, File file) throws Exception {
		// out carries {result, code} from the listener's thread; counting the latch down after
		// writing them makes the values visible once await returns.
		final int[] out = new int[2];
		final CountDownLatch done = new CountDownLatch(1);
		DownloadManager.getInstance().addTask(new DownloadTask(RuntimeEnvironment.getApplication(), url, file.getPath(), 0, "x",
				false, new DownloadListener() {
					public void onDownloadFinished(String url, String filePath, String appId, int result, int code) {
						out[0] = result;
						out[1] = code;
						done.countDown();
					}
				}));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return out;
	}

	private static void recordPartial(File file, byte[] head, int total) throws Exception {
		File part = new File(file.getPath() + ".download");
		new FileOutputStream(part).write(head);
		DownloadRecord record = new DownloadRecord();
		record.setFilePath(part.getPath());
		record.setDownloaded(head.length);
		record.setTotal(total);
		DownloadDatabase db = DownloadDatabase.getInstance(RuntimeEnvironment.getApplication());
		db.open();
		db.saveRecord(record);
		db.close();
	}

	@Test
	public void downloadResumesWithRangeAndReportsA404OnResume() throws Exception {
		new Host();
		StreamAppServer server = StreamAppServer.start(new File("stubs/server/apps"));
		try {
			byte[] icon = Files.readAllBytes(new File("stubs/server/apps/news/www/icon.png").toPath());
			File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "icon.png");
			// The part already there is kept: the server sends only the rest.
			byte[] head = java.util.Arrays.copyOf(icon, 100);
			recordPartial(file, head, icon.length);
			// Result 1 with code 0 is a finished download; the file then equals the source byte
			// for byte, so the 100-byte head was kept and only the rest appended.
			assertArrayEquals(new int[] {1, 0}, download(server.url() + "v2/apps/file?appid=news&path=icon.png", file));
			assertArrayEquals(icon, Files.readAllBytes(file.toPath()));

			File missing = new File(file.getParent(), "missing.png");
			recordPartial(missing, head, icon.length);
			// A resume for an app the server lacks gets a 404, reported as result 3 with code 5.
			assertArrayEquals(new int[] {3, 5}, download(server.url() + "v2/apps/file?appid=none&path=icon.png", missing));

			// A server that ignores the range sends the whole file, which is written from its start.
			HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// This handler always answers 200 with the whole body whatever Range header arrives;
			// port 0 lets the system pick a free port.
			whole.createContext("/", ex -> {
				ex.sendResponseHeaders(200, icon.length);
				ex.getResponseBody().write(icon);
				ex.close();
			});
			whole.start();
			File again = new File(file.getParent(), "again.png");
			recordPartial(again, head, icon.length);
			assertArrayEquals(new int[] {1, 0}, download("http://127.0.0.1:" + whole.getAddress().getPort() + "/icon.png", again));
			whole.stop(0);
			// The file equals the icon, not the 100-byte head followed by the whole icon, so a 200
			// answer makes writing start again at offset 0.
			assertArrayEquals(icon, Files.readAllBytes(again.toPath()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void appStateFollowsItsResources() throws Exception {
		new Host();
		// States seen here: 0 while any resource is not yet downloaded, 1 once all are, 2 once any
		// has failed. refreshState returns true in these steps exactly when the state changed.
		AppStreamInfo app = new AppStreamInfo("a", "/tmp", "a");
		StreamResource one = new StreamResource("u1", "one.html", "a"), two = new StreamResource("u2", "two.html", "a");
		app.addResource(one);
		app.addResource(two);
		one.updateStatus(StreamResource.STATUS_DOWNLOAD);
		assertFalse(app.refreshState(false));
		assertEquals(0, app.getState());
		two.updateStatus(StreamResource.STATUS_DOWNLOAD);
		assertTrue(app.refreshState(false));
		assertEquals(1, app.getState());
		two.updateStatus(StreamResource.STATUS_ERROR);
		assertTrue(app.refreshState(false));
		assertEquals(2, app.getState());
	}

	@Test
	public void serverPageKeepsTheLocalStateOfKnownApps() throws Exception {
		Host host = new Host();
		StreamAppMainActivity activity = host.launch(StreamAppMainActivity.class, new Intent(Intent.ACTION_MAIN));
		StreamAppManager manager = activity.mStreamAppManager;
		// One list page with a single app; the second parse differs only in the name.
		String page = "{\"list\":[{\"appid\":\"a\",\"name\":\"A\",\"version\":\"2\",\"size\":3,\"iconv\":1}]}";
		manager.UpdataLoaclAppListByJson(page, 0);
		AppInfo a = manager.getAppInfoByAppid("a");
		// Local fields set between the two parses; the page carries none of them, so the merge
		// must keep them while taking the new name.
		a.installState = 3;
		a.runTimes = 5;
		a.localVersion = "1";
		manager.UpdataLoaclAppListByJson(page.replace("\"A\"", "\"A2\""), 0);
		a = manager.getAppInfoByAppid("a");
		assertEquals("A2", a.name);
		assertEquals(3, a.installState);
		assertEquals(5, a.runTimes);
		assertEquals("1", a.localVersion);

		// An item without a size is listed all the same, and the items after it too.
		manager.UpdataLoaclAppListByJson("{\"list\":[{\"appid\":\"b\"},{\"appid\":\"c\",\"size\":1}]}", 0);
		assertEquals(1, manager.getAppInfoByAppid("c").size);
		// Lets work queued by the list updates run before the test ends.
		host.run(Duration.ofMillis(500));
	}

	@Test
	public void schemeAndQrLinksGiveTheAppidAndTheirMarkers() {
		Intent scheme = new Intent(Intent.ACTION_VIEW, Uri.parse("http://h/s/abc?x=1&__am=t&__sc=force&__adurl=http%3A%2F%2Fad"));
		assertEquals("abc", StreamAppUtil.getAppidFromScheme(scheme));
		assertTrue(scheme.getBooleanExtra("__am", false));
		assertEquals("force", scheme.getStringExtra("__sc"));
		assertEquals("http://ad", scheme.getStringExtra("__first_web_url__"));
		assertEquals(6, scheme.getIntExtra("__start_from__", 0));
		assertEquals("http://h/x=1&&&", scheme.getDataString());

		// QR links come in the url extra; only a link on the expected host yields an appid and its
		// markers, and another host gives null.
		Intent qr = new Intent().putExtra("url", "http://m3w.cn/s/abc/page?__sc=none");
		assertEquals("abc", StreamAppUtil.getAppidString(qr));
		assertEquals("none", qr.getStringExtra("__sc"));
		assertEquals(null, StreamAppUtil.getAppidString(new Intent().putExtra("url", "http://other.site/s/abc")));
	}
}
