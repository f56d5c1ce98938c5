/*
 * Runs the launcher end to end with native graphics. It serves stubs/server/apps and starts
 * StreamAppMainActivity with the optional appid extra or link data. Host.run then drives it for
 * -Dseconds, 20 by default. Finally it writes the screens and dialogs as images and prints the
 * intents started and the calls the server kept.
 */
package io.dcloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.stub.server.StreamAppServer;

/**
 * The start: launches the launcher as a user does (-Dappid=ID or -Dlink=URL optional), runs it
 * until idle, saves a PNG of each screen and dialog into -Dout (default target/screens), and
 * prints their texts, the activities started and the statistics and update checks the server
 * stand-in kept. Run by name: mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The server is started first, so its address property is already set when Host builds the
		// app's services.
		StreamAppServer server = Host.serve(new File("stubs/server/apps"));
		Host host = new Host();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// The "" default turns a missing property into "not given" without a null check.
		if (System.getProperty("appid", "").length() > 0) {
			intent.putExtra("appid", System.getProperty("appid"));
		}
		if (System.getProperty("link", "").length() > 0) {
			intent.setData(Uri.parse(System.getProperty("link")));
		}
		host.launch(StreamAppMainActivity.class, intent);
		// Long.getLong reads the system property "seconds"; the run may stop sooner once
		// everything is quiet.
		host.run(Duration.ofSeconds(Long.getLong("seconds", 20)));

		File out = new File(System.getProperty("out", "target/screens"));
		out.mkdirs();
		int n = 0;
		for (Activity a : host.screens) {
			// Files are numbered in launch order, for example 1-StreamAppMainActivity.png, and
			// dialogs continue the same count, so the files sort in the order things appeared.
			File png = new File(out, (++n) + "-" + a.getClass().getSimpleName() + ".png");
			Host.savePng(a.getWindow().getDecorView(), png);
			// An activity that has finished is still drawn, and is marked "(closed)".
			System.out.println("screen " + png + (a.isFinishing() ? " (closed)" : "") + ": " + Host.texts(a.getWindow().getDecorView()));
		}
		for (Dialog d : Host.dialogs()) {
			File png = new File(out, (++n) + "-dialog.png");
			Host.savePng(d.getWindow().getDecorView(), png);
			System.out.println("dialog " + png + ": " + Host.texts(d.getWindow().getDecorView()));
		}
		for (Intent started : host.started) {
			System.out.println("started " + started);
		}
		for (String call : server.kept()) {
			System.out.println("server kept " + call);
		}
		server.stop();
	}
}
