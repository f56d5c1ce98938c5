/*
 * Exercises the title bar that WebAppActivity shows when several streamed apps run in one runtime.
 * Each app started through start() becomes a tab, and taps and double taps switch and close tabs.
 * The menu popup offers share, home-screen shortcut, and either refresh or close. A page can also
 * set its own title button, badge and dropdown. Every check reads the view tree through Host.texts
 * or find(), so the tests rest on the nesting that tab() and item() assume.
 */
package io.dcloud.appstream.actionbar.widget;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.dcloud.Host;
import io.dcloud.RInformation;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.stub.server.StreamAppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The title bar of the runtime stand-in, with apps started as the launcher starts them. */
@RunWith(RobolectricTestRunner.class)
public class TitleBarLayoutTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		DeviceInfo.initPath(ctx);
	}

	@Test
	public void twoStartedAppsBecomeTwoTabsTheSecondSelected() throws Exception {
		WebAppActivity runtime = start("A1", "Notes");
		// Host.texts gives the window's texts in tree order: the tab titles first, then the page
		// path the runtime shows for the current app.
		assertEquals(Arrays.asList("Notes", "apps/A1/www/index.html"), Host.texts(runtime.getWindow().getDecorView()));
		// The second start reuses the running runtime, still screens[0], and adds a tab that
		// becomes the selected one.
		start("B2", "Maps");
		assertEquals(Arrays.asList("Notes", "Maps", "apps/B2/www/index.html"), Host.texts(runtime.getWindow().getDecorView()));
		assertFalse(tab(runtime, 0).isSelected());
		assertTrue(tab(runtime, 1).isSelected());
	}

	@Test
	public void tapSwitchesDoubleTapClosesAndTheLastTabStays() throws Exception {
		WebAppActivity runtime = start("A1", "Notes");
		start("B2", "Maps");
		// tab() returns a label two levels inside the row, so two getParent calls reach the row of
		// tab views.
		ViewGroup row = (ViewGroup) tab(runtime, 0).getParent().getParent();
		row.getChildAt(0).performClick();
		assertTrue(tab(runtime, 0).isSelected());
		assertFalse(tab(runtime, 1).isSelected());
		assertEquals("apps/A1/www/index.html", last(Host.texts(runtime.getWindow().getDecorView())));
		// Idling one second lets the double-tap window pass, so the next tap counts as a first tap
		// and the one after it as the double tap that closes the tab.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		row.getChildAt(0).performClick();
		assertEquals(2, row.getChildCount());
		row.getChildAt(0).performClick();
		assertEquals(1, row.getChildCount());
		assertEquals(Arrays.asList("Maps", "apps/B2/www/index.html"), Host.texts(runtime.getWindow().getDecorView()));
		// With one tab left a double tap closes nothing: the row keeps its child and the runtime
		// stays open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		row.getChildAt(0).performClick();
		row.getChildAt(0).performClick();
		assertEquals(1, row.getChildCount());
		assertFalse(runtime.isFinishing());
	}

	@Test
	public void menuSharesAddsOneShortcutRefreshesWap2AppAndClosesATab() throws Exception {
		// An appid starting with __W2A__ gets refresh as its third item; the shortcut item starts
		// disabled while no icon is cached.
		WebAppActivity runtime = start("__W2A__news", "News");
		View menuButton = runtime.findViewById(RInformation.DCLOUD_TITLE_VIEW_MENU_ID);
		menuButton.performClick();
		View menu = shadowOf(ctx).getLatestPopupWindow().getContentView();
		assertEquals(Arrays.asList("分    享", "添加到桌面", "刷    新"), Host.texts(menu));
		assertFalse(item(menu, "添加到桌面").isEnabled());
		item(menu, "分    享").performClick();
		// Share goes out as a chooser, so the send intent itself is read from its EXTRA_INTENT.
		Intent send = shadowOf(runtime).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("“News”"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/s/__W2A__news?"));

		ImageLoaderUtil.initImageLoader(ctx);
		// A one-byte file in the image disk cache under the icon URL for the screen width is
		// enough to enable the shortcut item.
		File icon = ImageLoader.getInstance().getDiscCache().get(DataInterface.getIconImageUrl("__W2A__news",
				ctx.getResources().getDisplayMetrics().widthPixels + ""));
		icon.getParentFile().mkdirs();
		Files.write(icon.toPath(), new byte[] {1});
		// Adding twice pins only one shortcut; the second attempt ends with a toast naming the
		// app.
		for (int i = 0; i < 2; i++) {
			menuButton.performClick();
			item(menu, "添加到桌面").performClick();
		}
		assertEquals(1, ctx.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
		assertEquals("News桌面图标已存在", ShadowToast.getTextOfLatestToast());

		// Once a second tab exists, the third item becomes closing the tab, and using it leaves
		// only the News tab showing.
		start("B2", "Maps");
		menuButton.performClick();
		assertEquals(Arrays.asList("分    享", "添加到桌面", "关闭标签页"), Host.texts(menu));
		item(menu, "关闭标签页").performClick();
		assertEquals(Arrays.asList("News", "apps/__W2A__news/www/index.html"), Host.texts(runtime.getWindow().getDecorView()));
	}

	@Test
	public void appsDownloadedAfterTheirSplashAreNamedByTheirManifestsAndCanBeAddedToTheHomeScreen() throws Exception {
		StreamAppServer server = Host.serve(new File("stubs/server/apps"));
		for (String appid : new String[] {"notes", "weather"}) {
			host.launch(StreamAppMainActivity.class, new Intent().putExtra("appid", appid));
			host.run(Duration.ofSeconds(10));
		}
		// Both launches land in one runtime; the first unfinished WebAppActivity holds both tabs,
		// titled from the downloaded manifests.
		WebAppActivity runtime = (WebAppActivity) host.screens.stream().filter(a -> a instanceof WebAppActivity && !a.isFinishing())
				.findFirst().get();
		assertEquals("便签 天气", ((TextView) tab(runtime, 0)).getText() + " " + ((TextView) tab(runtime, 1)).getText());
		runtime.callFeature("weather", "streamapp", "activate", "[]");
		// Polls up to 50 times at 100 ms for the activate request, then checks that it carries
		// version 1.0.0 and that an update check for that version was sent.
		for (int i = 0; i < 50 && !server.kept().toString().contains("type=8"); i++) {
			host.run(Duration.ofMillis(100));
		}
		assertTrue(server.kept().stream().anyMatch(k -> k.startsWith("v2/apps/update?appid=weather&version=1.0.0&")));
		assertTrue(server.kept().stream().anyMatch(k -> k.contains("appid=weather") && k.contains("type=8") && k.endsWith("&v=1.0.0")));

		// The menu's first look-up loads the icon that the list never showed; then the shortcut can be made.
		View menuButton = runtime.findViewById(RInformation.DCLOUD_TITLE_VIEW_MENU_ID);
		menuButton.performClick();
		host.run(Duration.ofSeconds(2));
		menuButton.performClick();
		item(shadowOf(ctx).getLatestPopupWindow().getContentView(), "添加到桌面").performClick();
		assertEquals("weather", ctx.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
		server.stop();
	}

	@Test
	public void pageTitleBadgeAndDropdownCallBackThePageAndTheBarHidesAndResets() throws Exception {
		WebAppActivity runtime = start("A1", "Notes");
		// The style JSON sets the title, shows the badge and names callback t1 for title taps; the
		// items JSON fills the dropdown, and m1 is the callback for item picks.
		IWebview page = runtime.updateTitleBar("A1", "{\"title\":\"Pick\",\"badge\":true,\"__plus__onclickCallbackId\":\"t1\"}",
				"[{\"title\":\"One\"},{\"title\":\"Two\"}]", "m1");
		View title = find(runtime.getWindow().getDecorView(), v -> v instanceof TextView && "Pick".equals(((TextView) v).getText().toString()));
		View button = (View) title.getParent().getParent();
		View badge = ((ViewGroup) title.getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.VISIBLE, badge.getVisibility());
		button.performClick();
		assertEquals(View.GONE, badge.getVisibility());
		View dropdown = shadowOf(ctx).getLatestPopupWindow().getContentView();
		assertEquals(Arrays.asList("One", "Two"), Host.texts(dropdown));
		item(dropdown, "Two").performClick();
		// Here obtainWebview returns the scripts sent to the page: the first answers the title tap
		// with t1, the second reports index 1, the second item.
		List<?> record = (List<?>) page.obtainWebview();
		assertTrue(record.get(0).toString().contains("'t1'"));
		assertTrue(record.get(1).toString().contains("'m1',1,{index:1}"));

		TitleBarLayout bar = (TitleBarLayout) find(runtime.getWindow().getDecorView(), v -> v instanceof TitleBarLayout);
		bar.hideBar("A1");
		assertEquals(View.GONE, bar.getVisibility());
		bar.showBar("A1");
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(bar.isHapticFeedbackEnabled());
		// resetTitle leaves the page's title button INVISIBLE rather than GONE, so it still takes
		// its space in the bar.
		bar.resetTitle();
		assertEquals(View.INVISIBLE, button.getVisibility());
	}

	/** Writes the app's manifest and starts the runtime as the launcher does; returns the running runtime. */
	private WebAppActivity start(String appid, String name) throws Exception {
		File www = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + appid + "/www");
		www.mkdirs();
		// The manifest holds only id, name and version; both values are concatenated unescaped, so
		// they must not contain quotes.
		Files.write(new File(www, "manifest.json").toPath(), ("{\"id\":\"" + appid + "\",\"name\":\"" + name
				+ "\",\"version\":{\"name\":\"1.0\"}}").getBytes("UTF-8"));
		host.launch(WebAppActivity.class, new Intent().setClassName(ctx, "io.dcloud.WebAppActivity").putExtra("appid", appid)
				.putExtra("short_cut_class_name", "io.dcloud.appstream.StreamAppMainActivity")
				.putExtra("has_stream_splash", false).putExtra("is_stream_app", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// screens.get(0) is the first activity launched, the runtime, also for later starts that
		// only add tabs to it.
		return (WebAppActivity) host.screens.get(0);
	}

	/** The text of the index-th tab. */
	private static View tab(WebAppActivity runtime, int index) {
		// Finds the first tab row in the window; each child is one tab whose first child is its
		// label.
		ViewGroup row = (ViewGroup) find(runtime.getWindow().getDecorView(), v -> v instanceof TitleBarTabContentLayout);
		return ((ViewGroup) row.getChildAt(index)).getChildAt(0);
	}

	/** The tappable menu item labelled text. */
	private static View item(View menu, String text) {
		// Labels sit two levels below the clickable item, so the match is walked up twice; a
		// missing label throws a NullPointerException.
		return (View) find(menu, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())).getParent().getParent();
	}

	/**
	 * Depth-first search in pre-order, returning the first view the predicate accepts, or null.
	 */
	private static View find(View v, Predicate<View> p) {
		if (p.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), p);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Throws when the list is empty.
	 */
	private static String last(List<String> texts) {
		return texts.get(texts.size() - 1);
	}
}
