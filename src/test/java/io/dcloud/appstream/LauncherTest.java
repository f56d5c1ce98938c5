/*
 * Checks the launcher's first start. A dynamic proxy implementing ActivityLifecycleCallbacks
 * counts onActivityCreated calls and returns null for every callback, since all of them are void.
 * After five seconds of Host time, exactly one activity must have been created. The decor view
 * must then hold the scan and about header buttons, both tab titles and a visible welcome pager.
 */
package io.dcloud.appstream;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.Host;
import io.dcloud.RInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void firstStartShowsHeaderTabsAndWelcomeGuide() throws Exception {
		Host host = new Host();
		// A one-element array, so the lambda can change the count.
		int[] created = {0};
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					created[0] += method.getName().equals("onActivityCreated") ? 1 : 0;
					return null;
				}));
		StreamAppMainActivity activity = host.launch(StreamAppMainActivity.class, new Intent(Intent.ACTION_MAIN));
		host.run(Duration.ofSeconds(5));
		assertEquals(1, created[0]);

		View root = activity.getWindow().getDecorView();
		assertNotNull(root.findViewById(RInformation.STREAMAPP_LIST_HEAD_RC));
		assertNotNull(root.findViewById(RInformation.STREAMAPP_LIST_HEAD_ABOUT));
		assertTrue(Host.texts(root).contains("我的流应用"));
		assertTrue(Host.texts(root).contains("发现"));
		assertEquals(View.VISIBLE, root.findViewById(RInformation.DCLOUD_WEL_BASE_PAGER).getVisibility());
	}
}
