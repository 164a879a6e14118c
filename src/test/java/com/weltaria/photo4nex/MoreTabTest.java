/*
 * Drives the More tab inside a full MainTab. moreTab clicks radio_button5 and fetches the hosted
 * MoreActivity, item finds a row by its visible text, and each test checks the toast, dialog,
 * stored preference, started intent or files that follow. setUp keeps the ReplacementServer so
 * that updateCheck can set the version it publishes before each click. Work that ends after the
 * click returns is awaited with Host.settle and a condition, so the assertions after it see the
 * finished result.
 */
package com.weltaria.photo4nex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.weltaria.photo4nex.more.AboutActivity;
import com.weltaria.photo4nex.more.HelpActivity;
import com.weltaria.photo4nex.more.IndictorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import replacement.ReplacementServer;

/** The More tab. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	/**
	 * Kept from Host.server so that updateCheck can change the published app version for each
	 * call.
	 */
	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.install();
	}

	/**
	 * Only the click switches tabs. The activity manager then holds the MoreActivity under the tag
	 * "more".
	 */
	static MoreActivity moreTab(MainTab main) {
		((RadioButton) main.findViewById(R.id.radio_button5)).performClick();
		return (MoreActivity) main.getLocalActivityManager().getActivity("more");
	}

	/**
	 * Builds a new MainTab on every call, so a second call reads stored state again. The public
	 * switch tests use this to check the value at the next start.
	 */
	static MoreActivity moreTab() {
		return moreTab(Robolectric.buildActivity(MainTab.class).setup().get());
	}

	/** The More tab's row or button that shows this text. */
	static View item(MoreActivity more, String text) {
		// findViewsWithText collects every view showing the text, and only the first is used. If
		// it is not a Button, its parent is returned, the row that holds the label. With no match,
		// get(0) throws IndexOutOfBoundsException.
		ArrayList<View> found = new ArrayList<View>();
		more.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0) instanceof Button ? found.get(0) : (View) found.get(0).getParent();
	}

	static View item(MoreActivity more, int text) {
		return item(more, more.getString(text));
	}

	/**
	 * The same preferences file the app writes, opened with mode 0 (private). The tests read
	 * "auto" and "IsPublic" from it.
	 */
	static SharedPreferences prefs(MoreActivity more) {
		return more.getSharedPreferences("com.weltaria.photo4nex", 0);
	}

	static boolean switchOn(MoreActivity more) {
		// isSwitchOn is read by reflection from the view behind R.id.iam; the generic getField
		// result is unboxed to boolean.
		return ReflectionHelpers.getField(more.findViewById(R.id.iam), "isSwitchOn");
	}

	static Intent started(MoreActivity more) {
		// Pops the next intent the shadow recorded, so each call consumes one started activity. It
		// gives null when none was started.
		return shadowOf(more).getNextStartedActivity();
	}

	@Test
	public void logOutForgetsTheAccountAndLeadsToTheUserTab() throws Exception {
		// Two accounts exist so that, after logging out, the second one can log in on the same
		// tab.
		Host.account("ann");
		Host.account("bob");
		UserActivity user = UserTabTest.logIn("ann");
		MainTab main = UserTabTest.main.get();
		MoreActivity more = moreTab(main);
		item(more, R.string.more_logout).performClick();
		assertEquals(more.getString(R.string.more_loginoutsuccess), ShadowToast.getTextOfLatestToast());
		assertNull(UserTabTest.row(more, "NickName"));
		// The default here is true, so reading false proves that logout wrote the auto-login flag
		// rather than leaving it absent.
		assertFalse(prefs(more).getBoolean("auto", true));
		assertFalse(((JtApplication) more.getApplication()).isOnline());

		item(more, R.string.more_pleaselogin).performClick();
		// The tab change lands after the click returns, so the test waits for the tag instead of
		// checking it at once.
		Host.settle(() -> "user".equals(((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag()));
		assertTrue(user.findViewById(R.id.loginok).isShown());
		UserTabTest.logIn(user, "bob");
		assertEquals("bob", UserTabTest.row(user, "NickName"));
	}

	@Test
	public void publicSwitchIsStoredAndShownAtTheNextStart() throws Exception {
		MoreActivity more = moreTab();
		// A fresh install starts with the switch off.
		assertFalse(switchOn(more));
		more.findViewById(R.id.iam).performClick();
		// The default is 0, so only a written 1 passes.
		assertEquals(1, prefs(more).getInt("IsPublic", 0));
		// A new MainTab must read the stored 1 back into the switch.
		assertTrue(switchOn(moreTab()));
	}

	@Test
	public void publicSwitchOffStoresZero() throws Exception {
		MoreActivity more = moreTab();
		more.findViewById(R.id.iam).performClick();
		more.findViewById(R.id.iam).performClick();
		// The default here is 1, the reverse of the test above, so the check fails if the second
		// click wrote nothing.
		assertEquals(0, prefs(more).getInt("IsPublic", 1));
		assertFalse(switchOn(moreTab()));
	}

	@Test
	public void feedbackOpensTheMailComposer() throws Exception {
		MoreActivity more = moreTab();
		item(more, R.string.more_requireandfeedback).performClick();
		assertEquals(Intent.ACTION_SENDTO, started(more).getAction());
	}

	@Test
	public void rateOpensTheStoreOrSaysThereIsNone() throws Exception {
		MoreActivity more = moreTab();
		item(more, R.string.more_giveusreview).performClick();
		// By default Robolectric does not require a started intent to resolve, so the store intent
		// is simply recorded.
		assertEquals(Uri.parse("market://details?id=com.weltaria.photo4nex"), started(more).getData());
		// With checkActivities(true), starting an intent that nothing resolves throws. The second
		// click must then end in the no-store toast instead of a crash.
		shadowOf(more.getApplication()).checkActivities(true);
		item(more, R.string.more_giveusreview).performClick();
		assertEquals(more.getString(R.string.more_nofindstore), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpPagesThroughToTheStartButton() throws Exception {
		MoreActivity more = moreTab();
		item(more, R.string.more_help).performClick();
		// The help screen is built from the intent More started, since Robolectric does not launch
		// it by itself.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started(more)).setup().get();
		View pages = help.findViewById(R.id.scorllView);
		IndictorView dots = (IndictorView) help.findViewById(R.id.indictorView);
		for (int page = 1; page <= 5; page++) {
			// The indicator counts pages from 1 and each swipe must move it on by one. button1
			// shows only on page 5. The loop's last swipe, on page 5, is not checked.
			assertEquals(page, (int) ReflectionHelpers.getField(dots, "curentCircleNumber"));
			assertEquals(page == 5, help.button1.isShown());
			swipeLeft(pages);
		}
		help.button1.performClick();
		// The start button opens MainTab and finishes the help screen.
		assertEquals(MainTab.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		MoreActivity more = moreTab();
		item(more, R.string.more_about).performClick();
		Intent intent = started(more);
		// About is opened with type "gy". The same intent then builds AboutActivity to check that
		// the version view shows.
		assertEquals("gy", intent.getStringExtra("type"));
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertTrue(about.findViewById(R.id.version).isShown());
	}

	@Test
	public void checkForUpdateOffersANewerVersion() throws Exception {
		MoreActivity more = moreTab();
		// Publishing 1.0.1 leads to a dialog whose message names that release, while 1.0.0 leads
		// to the up-to-date toast. updateCheck reports which of the two appeared.
		assertEquals("dialog", updateCheck(more, "1.0.1"));
		assertEquals("The current release is 1.0.1",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("toast", updateCheck(more, "1.0.0"));
		assertEquals(more.getString(R.string.more_isthelaestversion), ShadowToast.getTextOfLatestToast());
	}

	/** The version compare: newer in the first or the second number → dialog; older or same → toast. */
	@Test
	public void versionCompare() throws Exception {
		MoreActivity more = moreTab();
		assertEquals("dialog", updateCheck(more, "1.1.0"));
		assertEquals("toast", updateCheck(more, "0.9.9"));
		// "1.0" has only two parts and still counts as not newer.
		assertEquals("toast", updateCheck(more, "1.0"));
	}

	@Test
	public void updateCheckComparesWithTheInstalledVersion() throws Exception {
		MoreActivity more = moreTab();
		// Setting the installed versionName equal to the published one turns the earlier dialog
		// for 1.0.1 into the toast. This shows the compare reads the package's own version.
		shadowOf(more.getPackageManager()).getInternalMutablePackageInfo(more.getPackageName()).versionName = "1.0.1";
		assertEquals("toast", updateCheck(more, "1.0.1"));
		assertEquals(more.getString(R.string.more_isthelaestversion), ShadowToast.getTextOfLatestToast());
	}

	/** Publishes version on the replacement, checks for an update, tells what the app showed. */
	String updateCheck(MoreActivity more, String version) throws Exception {
		server.setAppVersion(version);
		// Remembers the last dialog and the toast count before the click, so the wait can tell a
		// new one from an earlier step's. If both a dialog and a toast appear, the dialog wins and
		// the result is "dialog".
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		final int toasts = ShadowToast.shownToastCount();
		item(more, R.string.more_checkupdate).performClick();
		Host.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before || ShadowToast.shownToastCount() > toasts);
		return ShadowAlertDialog.getLatestAlertDialog() != before ? "dialog" : "toast";
	}

	@Test
	public void clearCacheEmptiesTheAppFolder() throws Exception {
		// One file nested in Thumbs and one at the top of the app folder are created before the
		// tab opens.
		File folder = new File(Environment.getExternalStorageDirectory(), "Photo4nex");
		File thumb = new File(folder, "Thumbs/a.jpg");
		thumb.getParentFile().mkdirs();
		thumb.createNewFile();
		new File(folder, "image.jpg").createNewFile();
		MoreActivity more = moreTab();
		item(more, R.string.more_clear).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is cleared until the positive button confirms.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(() -> more.getString(R.string.action_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(thumb.exists());
		// Thumbs itself stays, emptied. list() gives its zero entries; it would give null, and the
		// test would fail with NullPointerException, if the folder had been removed.
		assertEquals(0, new File(folder, "Thumbs").list().length);
		assertFalse(new File(folder, "image.jpg").exists());
	}

	/** A fling from right to left across the view. */
	static void swipeLeft(View view) {
		// All four events share one down time. x falls 300, 200, 100, 20 in 10 ms steps, a fast
		// leftward motion at the view's middle height. The height is divided as an int before
		// becoming a float, so an odd height rounds down.
		long time = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 200, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 20, y, 0));
	}
}
