/*
 * Drives a Robolectric run the way a device would. The constructor resets the launcher's statics,
 * mounts storage and builds every service in the manifest, registering each service's binder for
 * bindService. launch builds an activity and records which receivers it registered. run keeps
 * idling the main looper and calling serve, which starts queued services and activities, fetches
 * system download requests and destroys finishing activities, until 15 rounds in a row do nothing.
 * Tests then read screens, started and services.
 */
package io.dcloud;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.stub.server.StreamAppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part that Robolectric leaves undone: it creates the services that the app
 * starts or binds (handing the binder to the connection), creates the activities it starts,
 * fetches what the system download manager is asked for, and runs the main looper, with the
 * device's storage mounted.
 */
public class Host {
	/**
	 * Every activity launched, in launch order, including those that finished later; Start saves
	 * one PNG for each.
	 */
	public final List<Activity> screens = new ArrayList<Activity>();
	/** Every intent the app started, activities of its own and others. */
	public final List<Intent> started = new ArrayList<Intent>();
	/**
	 * Service instances by class name, built once in the constructor; serve sends start intents to
	 * these same objects.
	 */
	public final Map<String, Service> services = new HashMap<String, Service>();
	private final Application app = RuntimeEnvironment.getApplication();

	public Host() throws Exception {
		// Each test is a new process: the statics that the launcher keeps start anew.
		StreamAppMainActivity.bHasAppList = true;
		StreamAppMainActivity.isMyListRuning = false;
		StreamAppManager.pendingAppId = null;
		BaseInfo.sAppIsTests.clear();
		SystemDownloads.done.clear();
		Receivers.owners.clear();
		// External storage reports as mounted, and StatFs on its directory returns the block
		// counts registered here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		for (ServiceInfo s : info.services) {
			// The service is built through Robolectric so that onCreate runs before any start or
			// bind reaches it.
			Service service = (Service) Robolectric.buildService(Class.forName(s.name).asSubclass(Service.class)).create().get();
			services.put(s.name, service);
			ComponentName name = new ComponentName(app, s.name);
			// onBind is called once per service, and the binder it returns is given to every later
			// bindService for that component; a service whose onBind returns null can only be
			// started.
			IBinder binder = service.onBind(new Intent().setComponent(name));
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
			}
		}
	}

	/**
	 * Controllers of activities not yet destroyed; destroy removes the entry, so each activity is
	 * destroyed once.
	 */
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	/** Starts the server stand-in on the folder and points the app's server setting at it. */
	public static StreamAppServer serve(File folder) throws IOException {
		StreamAppServer server = StreamAppServer.start(folder);
		// The app reads its server address from this system property, so serve must run before
		// anything reads it.
		System.setProperty("streamapp.server", server.url());
		return server;
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// A snapshot of the receivers registered before setup, so the ones added while the
		// activity came up can be told apart.
		List<ShadowApplication.Wrapper> before = new ArrayList<ShadowApplication.Wrapper>(shadowOf(app).getRegisteredReceivers());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		// One that finishes at once handed its start on: what was registered meanwhile is the taker's, so it gets no owner.
		if (!controller.get().isFinishing()) {
			for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
				if (!before.contains(w)) {
					Receivers.owners.put(w.broadcastReceiver, controller.get());
				}
			}
		}
		// The activity is recorded even when it finished at once, so screens also lists activities
		// that only handed their start on.
		screens.add(controller.get());
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Closes the activity as the system does when the user leaves it for good. */
	public void destroy(Activity activity) {
		// Precondition: the activity was launched by this host and not yet destroyed; otherwise
		// remove gives null and this call throws.
		controllers.remove(activity).pause().stop().destroy();
	}

	/** Runs the main looper and the host's part until nothing is left to do, or for at most bound. */
	public void run(Duration bound) throws Exception {
		long end = System.nanoTime() + bound.toNanos();
		// Counts rounds in a row that did nothing. Each round advances the looper clock by 100 ms
		// and sleeps 20 ms of real time, so 15 quiet rounds means about 1.5 s of looper time and
		// about 0.3 s of real time.
		int quiet = 0;
		while (System.nanoTime() < end && quiet < 15) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Non-short-circuit | so that serve and working always run, even when the looper
			// already reports work.
			boolean busy = serve() | !shadowOf(Looper.getMainLooper()).isIdle() | working();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(20);
		}
	}

	/** Whether a thread that the app started (its own, or a pool's worker) is at work rather than waiting for a task. */
	private static boolean working() {
		// These match the default names of Executors pool threads, of unnamed new Thread()
		// instances, and a thread named download.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String name = t.getName();
			if ((name.startsWith("pool-") || name.startsWith("Thread-") || name.equals("download"))
					&& t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TERMINATED) {
				return true;
			}
		}
		return false;
	}

	private boolean serve() throws Exception {
		// Non-short-circuit | so that both the download fetch and the destroy pass always run.
		boolean any = fetchSystemDownloads() | destroyFinishing();
		Intent intent;
		// Drains every queued startService intent; an intent for a service not in the manifest is
		// taken off the queue with no effect.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			any = true;
			Service service = services.get(intent.getComponent().getClassName());
			if (service != null) {
				service.onStartCommand(intent, 0, 1);
			}
		}
		// Every started activity is recorded in started, but only the app's own manifest
		// activities are launched. An activity started during that launch joins the same queue and
		// is handled in this same loop.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			any = true;
			started.add(intent);
			ComponentName c = intent.getComponent();
			if (c != null && ownActivity(c.getClassName())) {
				launch(Class.forName(c.getClassName()).asSubclass(Activity.class), intent);
			}
		}
		return any;
	}

	/** The system destroys an activity that finishes (its receivers hear no more: Receivers). */
	private boolean destroyFinishing() {
		boolean any = false;
		// The keys are copied first because destroy removes entries from the map while the loop
		// runs.
		for (Activity a : new ArrayList<Activity>(controllers.keySet())) {
			if (a.isFinishing()) {
				destroy(a);
				any = true;
			}
		}
		return any;
	}

	/** The system download manager's part: fetches each request to its file and tells the app. */
	private boolean fetchSystemDownloads() throws Exception {
		boolean any = false;
		// Every request enqueued so far; ids already in done are skipped, so each request is
		// fetched only once.
		for (Map.Entry<Long, DownloadManager.Request> e : SystemDownloads.requests().entrySet()) {
			long id = e.getKey();
			if (!SystemDownloads.done.containsKey(id)) {
				ShadowDownloadManager.ShadowRequest request = Shadow.extract(e.getValue());
				File file = new File(request.getDestination().getPath());
				file.getParentFile().mkdirs();
				// The fetch runs synchronously on the calling thread, and a failed fetch throws
				// out of run.
				try (InputStream in = new URL(request.getUri().toString()).openStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				SystemDownloads.done.put(id, file.getPath());
				// The completion broadcast is sent only after the file is fully written, and like
				// the system's it carries just the download id.
				app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
				any = true;
			}
		}
		return any;
	}

	/**
	 * Looks the fully qualified class name up among the activities in the app's own manifest.
	 */
	private boolean ownActivity(String name) throws Exception {
		for (ActivityInfo a : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities) {
			if (a.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** The dialogs on screen now. */
	public static List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<Dialog>();
		// ShadowDialog keeps every dialog ever shown, so only those still showing are returned.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				shown.add(d);
			}
		}
		return shown;
	}

	/** The texts of the visible text views under root, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is not VISIBLE cuts off its whole subtree, visible children included; empty
		// texts are skipped.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Draws the view into a PNG file. */
	public static void savePng(View view, File file) throws Exception {
		// A view that was never laid out has size 0, and createBitmap rejects a 0 width or height,
		// so each side is at least 1.
		int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
