/*
 * Exercises the launcher's secondary screens: the welcome guide, scanning a QR image from the
 * album, the about screen and the daemon service. Each test gets a fresh Host and launches the
 * main activity through it, then advances Host time. It inspects the newest entry in Host's
 * screens (activities) or started (intents). NATIVE graphics mode gives Bitmap real pixels, so the
 * QR images png writes can be decoded by the scan screen. The about test starts the stub server
 * itself and stops it at its end.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import io.dcloud.Host;
import io.dcloud.RInformation;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.service.DaemonService;
import io.dcloud.stub.server.StreamAppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome guide, scan and about screens, and the daemon service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherScreensTest {
	private final Host host;

	/**
	 * JUnit creates one instance per test method, so each test has its own Host.
	 */
	public LauncherScreensTest() throws Exception {
		host = new Host();
	}

	private StreamAppMainActivity launch() throws Exception {
		StreamAppMainActivity a = host.launch(StreamAppMainActivity.class, new Intent(Intent.ACTION_MAIN));
		host.run(Duration.ofSeconds(2));
		return a;
	}

	@Test
	public void welcomeGuidePagesOnFirstStartOnly() throws Exception {
		View root = launch().getWindow().getDecorView();
		View pager = root.findViewById(RInformation.DCLOUD_WEL_BASE_PAGER);
		ViewGroup dots = root.findViewById(RInformation.DCLOUD_WEL_BASE_DOTS);
		View close = root.findViewById(RInformation.DCLOUD_WEL_BASE_CLOSE_GROUP);
		// Pages 0 to 4. From page 1 on, a 200 px leftward drag over 100 ms turns one page before
		// the checks run.
		for (int page = 0; page <= 4; page++) {
			if (page > 0) {
				float x = pager.getWidth() - 20;
				pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
				pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x - 100, 100, 0));
				pager.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x - 200, 100, 0));
				host.run(Duration.ofSeconds(1));
			}
			for (int i = 0; i < dots.getChildCount(); i++) {
				// Only the current page's dot is disabled: on page 2, dot 2 is off and every other
				// dot is on.
				assertEquals(i != page, dots.getChildAt(i).isEnabled());
			}
			// The close group shows only on the last page, page 4.
			assertEquals(page == 4, close.getVisibility() == View.VISIBLE);
		}
		// Closing removes the pager from the view tree, and a second launch shows no guide, so it
		// appears on the first start only.
		root.findViewById(RInformation.DCLOUD_WEL_BASE_CLOSE_BNT).performClick();
		assertNull(root.findViewById(RInformation.DCLOUD_WEL_BASE_PAGER));

		assertNull(launch().getWindow().getDecorView().findViewById(RInformation.DCLOUD_WEL_BASE_PAGER));
	}

	@Test
	public void albumQRCodeOfAStreamAppLinkOpensIt() throws Exception {
		InstalledAppsTest.install("appA", "Alpha");
		// The scan button opens StreamAppScanActivity as the newest screen.
		launch().getWindow().getDecorView().findViewById(RInformation.STREAMAPP_LIST_HEAD_RC).performClick();
		host.run(Duration.ofSeconds(1));
		Activity scan = host.screens.get(host.screens.size() - 1);
		assertTrue(scan instanceof StreamAppScanActivity);

		// Three images: a blank one, a link on another host and a link on m3w.cn. Only the last
		// one starts anything.
		for (String code : new String[] {null, "http://example.com/s/appA", "http://m3w.cn/s/appA"}) {
			scan.findViewById(RInformation.STREAMAPP_SCAN_XIANGCE).performClick();
			host.run(Duration.ofSeconds(1));
			Intent pick = host.started.get(host.started.size() - 1);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			// Counted before the result, so a result that starts nothing leaves the size
			// unchanged.
			int before = host.started.size();
			// Hands the image back as the pick's result, as a gallery would.
			shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(code))));
			host.run(Duration.ofSeconds(2));
			assertEquals(code != null && code.contains("m3w"), host.started.size() > before);
		}
		// The m3w.cn code started two intents: first the launcher with __start_from__ 4, then the
		// runtime for appA.
		Intent open = host.started.get(host.started.size() - 2);
		assertEquals(StreamAppMainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(4, open.getIntExtra("__start_from__", 0));
		Intent app = host.started.get(host.started.size() - 1);
		assertEquals(WebAppActivity.class.getName(), app.getComponent().getClassName());
		assertEquals("appA", app.getStringExtra("appid"));
	}

	/** A PNG of the QR code of text, blank when text is null. */
	private static File png(String text) throws Exception {
		// Pixel i lies at column i % n and row i / n, so i = 201 is (1, 1). Set modules are black
		// and the rest white, and BitMatrix(n) alone gives an all-white square.
		int n = 200;
		BitMatrix m = text == null ? new BitMatrix(n) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, n, n);
		int[] pixels = new int[n * n];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = m.get(i % n, i / n) ? 0xFF000000 : 0xFFFFFFFF;
		}
		File f = File.createTempFile("code", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(pixels, n, n, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	@Test
	public void aboutScreenShowsVersionSharesAndOpensTheFeedbackPage() throws Exception {
		StreamAppServer server = Host.serve(new File("stubs/server/apps"));
		launch().getWindow().getDecorView().findViewById(RInformation.STREAMAPP_LIST_HEAD_ABOUT).performClick();
		host.run(Duration.ofSeconds(1));
		Activity about = host.screens.get(host.screens.size() - 1);
		assertTrue(Host.texts(about.getWindow().getDecorView()).contains("版本 1.0.0"));
		about.findViewById(RInformation.getInt("id", "about_share")).performClick();
		host.run(Duration.ofSeconds(1));
		Intent send = host.started.get(host.started.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("流应用"));
		about.findViewById(RInformation.getInt("id", "about_feedback")).performClick();
		host.run(Duration.ofSeconds(1));
		// The feedback button starts a view of a URL, which the test fetches from the running stub
		// server, expecting 200.
		URL page = new URL(host.started.get(host.started.size() - 1).getDataString());
		assertEquals(200, ((HttpURLConnection) page.openConnection()).getResponseCode());
		server.stop();
	}

	@Test
	public void streamAppBuildStartsTheStickyDaemon() throws Exception {
		host.launch(StreamAppMainActivity.class, new Intent(Intent.ACTION_MAIN));
		boolean started = false;
		Intent service;
		// Drains the queue of started services and notes whether DaemonService was among them.
		while ((service = shadowOf(host.screens.get(0).getApplication()).getNextStartedService()) != null) {
			started |= DaemonService.class.getName().equals(service.getComponent().getClassName());
		}
		assertTrue(started);
		// Asks the service instance Host created, so START_STICKY comes from the daemon's own
		// onStartCommand.
		assertEquals(android.app.Service.START_STICKY,
				host.services.get(DaemonService.class.getName()).onStartCommand(null, 0, 1));
	}
}
