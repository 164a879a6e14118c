/*
 * Starts MainTab under Robolectric with no account logged in and checks which tab is current and
 * which hosted activity each tab shows. It covers the default tab, the More tab, and where the my
 * and camera buttons lead while offline. Each test gets a fresh setup from Host.server and
 * Host.install.
 */
package com.weltaria.photo4nex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start and the tab bar. */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test. Unlike MoreTabTest, this class keeps no handle on the returned
		// server.
		Host.server();
		Host.install();
	}

	@Test
	public void opensOfflineOnPubAndSwitchesTabs() throws Exception {
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		TabHost host = main.findViewById(R.id.tabhost);
		assertEquals("pub", host.getCurrentTabTag());
		// The tab bodies are activities held by the LocalActivityManager under the same tags the
		// TabHost uses, so the tag "pub" fetches PubActivity.
		Activity pub = main.getLocalActivityManager().getActivity("pub");
		assertTrue(pub instanceof PubActivity);
		assertTrue(pub.findViewById(R.id.locallist).isShown());

		((RadioButton) main.findViewById(R.id.radio_button5)).performClick();
		assertEquals("more", host.getCurrentTabTag());
		assertTrue(main.getLocalActivityManager().getActivity("more") instanceof MoreActivity);

		// "my" while offline lands on the user tab
		((RadioButton) main.findViewById(R.id.radio_button1)).performClick();
		assertEquals("user", host.getCurrentTabTag());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof UserActivity);
	}

	@Test
	public void offlineBackFromTheCameraTabLandsOnTheUserTab() throws Exception {
		ActivityController<MainTab> controller = Robolectric.buildActivity(MainTab.class).setup();
		MainTab main = controller.get();
		((RadioButton) main.findViewById(R.id.radio_button3)).performClick();
		// Pausing and resuming the controller is what moves the offline app off the camera tab.
		// The checked radio_button4 shows that the tab bar follows the switch to "user".
		controller.pause().resume();
		assertEquals("user", ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
		assertTrue(((RadioButton) main.findViewById(R.id.radio_button4)).isChecked());
	}
}
