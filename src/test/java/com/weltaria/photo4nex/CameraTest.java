/*
 * Drives the camera tab end to end under Robolectric: each test signs in an account on a fresh
 * servers' replacement, gives it a lens, opens MainTab's camera tab, picks the four-shot pano or
 * the single shot and gets the capture screen with its preview running. Device motion is fed as
 * rotation-vector readings built from tilt, heading and roll through quaternions, or as
 * accelerometer readings, and shots are taken by real touches on the shutter. Results are read
 * back from files on external storage, the account's database rows, the shared preferences and the
 * My tab's list.
 */
package com.weltaria.photo4nex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltaria.photo4nex.camera.CameraHelpActivity;
import com.weltaria.photo4nex.camera.PanoCamera;
import com.weltaria.photo4nex.camera.PanoCamera2;
import com.weltaria.photo4nex.entity.CodeLens;
import com.weltaria.photo4nex.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera tab. Robolectric's shadows are the devices: its camera, the
 * rotation-vector and accelerometer sensors, and a GPS fix the location stand-in hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	private JtApplication app;
	private ShadowSensorManager sensors;
	private Sensor rotation, accelerometer;
	/**
	 * Set by choose; backInMainTab and the tests drive these two lifecycles.
	 */
	private ActivityController<MainTab> main;
	private ActivityController<? extends Activity> camera;

	@Before
	public void setUp() throws Exception {
		// A new replacement for each test, so accounts and uploads don't carry over from one test
		// to the next.
		Host.server();
		Host.install();
		app = (JtApplication) RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registered with the shadow so that the app's SensorManager can hand them out when it
		// asks by type.
		sensors.addSensor(rotation);
		sensors.addSensor(accelerometer);
		// The last known GPS fix; its latitude and longitude are what the tests later find as GisX
		// and GisY in the saved row.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Signed in, with a lens the test gives (nothing in the app grants one), then the choice. */
	private Activity withLens(String account, int choice) {
		Host.signIn(account);
		giveLens();
		return choose(choice);
	}

	private void giveLens() {
		List<CodeLens> lenses = new ArrayList<CodeLens>();
		CodeLens lens = new CodeLens();
		lens.setLensType("1");
		lenses.add(lens);
		app.setCameraLensList(lenses);
	}

	/**
	 * Starts the app, opens its camera tab and taps a choice; returns the capture screen it opens
	 * (its preview surface up, as the device brings it), or null when none opens.
	 */
	private Activity choose(int choice) {
		// setup runs MainTab through create, start, resume and visible.
		main = Robolectric.buildActivity(MainTab.class).setup();
		((RadioButton) main.get().findViewById(R.id.radio_button3)).performClick();
		Activity chooser = main.get().getLocalActivityManager().getCurrentActivity();
		assertTrue(chooser instanceof CameraChoseActivity);
		chooser.findViewById(choice).performClick();
		// Runs the click's posted work so that a started activity, or a toast, is recorded before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		// MainTab is paused and stopped as a covering activity would leave it; backInMainTab
		// restarts it.
		main.pause().stop();
		// The intent's class name picks the screen to build, and the screen is built from the
		// intent so its extras reach it.
		Class<? extends Activity> screen = next.getComponent().getClassName().endsWith("SingleActivity")
				? CameraSingleActivity.class : CameraActivity.class;
		camera = Robolectric.buildActivity(screen, next).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(
				camera.get().findViewById(R.id.preview))).getFakeSurfaceHolder();
		// Robolectric's fake holder only records callbacks, so the screen's surfaceCreated is
		// called here by hand.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The open Camera is read from the singleton's camera field: PanoCamera for the pano
		// screen, PanoCamera2 for the single one.
		Camera device = ReflectionHelpers.getField(screen == CameraActivity.class
				? PanoCamera.instance() : PanoCamera2.instance(), "camera");
		assertSame(holder, shadowOf(device).getPreviewDisplay());
		assertTrue(shadowOf(device).isPreviewing());
		return camera.get();
	}

	/** The capture screen has closed itself; the user is back in MainTab. */
	private void backInMainTab() {
		assertTrue(camera.get().isFinishing());
		// The finished capture screen is torn down and MainTab brought back, as the system does
		// when a covering activity finishes.
		camera.pause().stop().destroy();
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device held at this tilt, heading and roll in degrees, as the rotation vector tells. */
	private void hold(double tilt, double heading, double roll) {
		// Heading turns about z, tilt about x and roll about z again. Tilt 0 gives a 90-degree
		// turn about x, which stands the device upright: for turn(90, 1) the half angle is 45
		// degrees, so q = (0.7071, 0.7071, 0, 0).
		double[] q = times(turn(-heading, 3), times(turn(90 - tilt, 1), turn(-roll, 3)));
		// Android's rotation vector lists x, y and z first and the scalar w fourth, so q is
		// reordered from w, x, y, z.
		send(rotation, (float) q[1], (float) q[2], (float) q[3], (float) q[0]);
	}

	private static double[] turn(double degrees, int axis) {
		// A unit quaternion w, x, y, z for a turn about axis 1 (x), 2 (y) or 3 (z).
		double half = Math.toRadians(degrees) / 2;
		double[] q = { Math.cos(half), 0, 0, 0 };
		q[axis] = Math.sin(half);
		return q;
	}

	private static double[] times(double[] a, double[] b) {
		// Hamilton product a times b: b's turn is applied first, then a's.
		return new double[] { a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
				a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
				a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
				a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0] };
	}

	private void send(Sensor sensor, float... values) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
	}

	/** A finger's tap on the middle of the view, given to its window (a disabled shutter ignores it). */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre of the view in window coordinates, which is where the root view expects the
		// touch.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Dispatched through the root so that touch handling, not performClick, decides whether
		// the view clicks; an unclickable view gets no click.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file of the session the camera took last: shot n, or its thumbnail for n = 0. */
	private static File file(PanoCamera taken, int n) {
		// The session name comes from the camera's time, seconds included: Photo_ followed by
		// yyyy-MM-dd_HH-mm-ss.
		String name = "Photo_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(taken.getTime());
		// The thumbnail is under Photo4nex/Thumbs as name.jpg; shot n is under
		// Photo4nex/FishEyeImages as name_n.jpg.
		return new File(Environment.getExternalStorageDirectory(), "Photo4nex/"
				+ (n == 0 ? "Thumbs/" + name + ".jpg" : "FishEyeImages/" + name + "_" + n + ".jpg"));
	}

	/** The ptoto rows of the signed-in account, as "Single GisX GisY Uploaded". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		DatabaseHelper helper = new DatabaseHelper(app);
		// Only the signed-in account's rows; each column is read with getString.
		Cursor c = helper.query(app.getAccountID());
		while (c.moveToNext()) {
			rows.add(c.getString(c.getColumnIndex("Single")) + " " + c.getString(c.getColumnIndex("GisX"))
					+ " " + c.getString(c.getColumnIndex("GisY")) + " "
					+ c.getString(c.getColumnIndex("Uploaded")));
		}
		c.close();
		helper.close();
		return rows;
	}

	@Test
	public void fourShotPanoramaLeavesShotsAndARowShownInMyTab() throws Exception {
		CameraActivity screen = (CameraActivity) withLens("four", R.id.camera4);
		for (int n = 1; n <= 4; n++) {
			// Four shots 90 degrees apart, at headings -80, 10, 100 and 190, each reached from 45
			// degrees before it.
			hold(0, -215 + 90 * n, 0); // turning on to the next heading
			hold(0, -170 + 90 * n, 0);
			tap(screen.buttonClick);
			assertTrue(file(PanoCamera.instance(), n).exists());
		}
		assertTrue(file(PanoCamera.instance(), 0).exists());
		backInMainTab();
		// One row: Single 0 for a pano, the fix as GisX 31.25 and GisY 121.5, and Uploaded 0.
		assertEquals("[0 31.25 121.5 0]", rows().toString());
		// The pano counter has gone from 0 to 1, and the list shows the pano string with that
		// number.
		assertEquals(1, app.getSharedPreferences("com.weltaria.photo4nex", 0).getInt("pano", 0));
		assertEquals("my", ((TabHost) main.get().findViewById(R.id.tabhost)).getCurrentTabTag());
		MyActivity my = (MyActivity) main.get().getLocalActivityManager().getCurrentActivity();
		ListView list = ((PullToRefreshListView) my.findViewById(R.id.locallist)).getRefreshableView();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.panoname);
			if (name != null) {
				shown.add(name.getText().toString());
			}
		}
		assertEquals("[" + app.getString(R.string.pano) + "1]", shown.toString());
	}

	@Test
	public void singleShotOnlyInLandscape() throws Exception {
		CameraSingleActivity screen = (CameraSingleActivity) withLens("single", R.id.camera1);
		// Gravity along y: held upright, the shutter shows the singletishi hint and the screen
		// stays open.
		send(accelerometer, 0, 9.8f, 0); // portrait
		tap(screen.buttonClick);
		assertTrue(screen.findViewById(R.id.singletishi).isShown());
		assertFalse(screen.isFinishing());
		// Gravity along x: turned sideways, the hint hides and the next tap takes the shot.
		send(accelerometer, 9.8f, 0, 0); // landscape
		assertFalse(screen.findViewById(R.id.singletishi).isShown());
		tap(screen.buttonClick);
		// A single shot leaves shot 1 and its thumbnail, and its row has Single 1.
		assertTrue(file(PanoCamera2.instance(), 1).exists());
		assertTrue(file(PanoCamera2.instance(), 0).exists());
		backInMainTab();
		assertEquals("[1 31.25 121.5 0]", rows().toString());
	}

	@Test
	public void cameraOpensOnlyOnlineWithALens() throws Exception {
		giveLens();
		assertNull(choose(R.id.camera4)); // offline
		assertEquals(app.getString(R.string.play_nologgin), ShadowToast.getTextOfLatestToast());
		Host.signIn("nolens"); // online, the account has no lens
		assertNull(choose(R.id.camera1));
		assertNull(choose(R.id.camera4));
		// One toast for each refused choice: once offline, then once for each of the two choices.
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void shutterOnlyWhenLevel() throws Exception {
		CameraActivity screen = (CameraActivity) withLens("level", R.id.camera4);
		View hint = screen.findViewById(R.id.tvtixing);
		// The readings bound the shutter's limits: a tilt of 3.9 passes and 4.1 does not; a roll
		// of 5.9 passes and -6.1 does not.
		hold(3.9, 0, 5.9);
		assertTrue(screen.buttonClick.isClickable());
		assertFalse(hint.isShown());
		hold(4.1, 0, 0);
		assertFalse(screen.buttonClick.isClickable());
		assertTrue(hint.isShown());
		hold(-3.9, 0, -6.1);
		assertFalse(screen.buttonClick.isClickable());
		tap(screen.buttonClick);
		// picount numbers the next shot, so 1 means the tap on the disabled shutter took none.
		assertEquals(1, screen.picount);
	}

	@Test
	public void targetRingMarksNinetyDegreesOnFromTheLastShot() throws Exception {
		CameraActivity screen = (CameraActivity) withLens("target", R.id.camera4);
		hold(0, 170, 0);
		tap(screen.buttonClick);
		hold(0, -100, 0); // 170 + 90, past the turn of -180..180
		// The ring's position when the heading is exactly on the target.
		int onTarget = screen.ivquan2.getLeft();
		hold(0, -130, 0); // 30 degrees short: the ring 45 px to the right
		// The assertions fix the scale at 1.5 px per degree, within 1 px.
		assertEquals(onTarget + 45, screen.ivquan2.getLeft(), 1);
		hold(0, -70, 0); // 30 degrees past
		assertEquals(onTarget - 45, screen.ivquan2.getLeft(), 1);
	}

	@Test
	public void autoModeShootsOneSecondAfterLevelOnTarget() throws Exception {
		CameraActivity screen = (CameraActivity) withLens("auto", R.id.camera4);
		Button onoff = screen.findViewById(R.id.onoff);
		onoff.performClick(); // no reading from the sensor yet
		assertEquals(app.getString(R.string.no_gary), ShadowToast.getTextOfLatestToast());
		hold(0, 0, 0);
		onoff.performClick();
		// Switching on shows the on text and stores psauto in the app's preferences.
		assertEquals(app.getString(R.string.on), onoff.getText().toString());
		assertTrue(app.getSharedPreferences("com.weltaria.photo4nex", 0).getBoolean("psauto", false));
		tap(screen.buttonClick); // the first shot is the user's
		hold(0, 45, 0);
		// A heading of 93 is 3 degrees past the 90 target and still counts; the shot lands exactly
		// 1000 ms later.
		hold(0, 93, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(2, screen.picount);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(3, screen.picount);
		assertTrue(file(PanoCamera.instance(), 2).exists());
		hold(0, 135, 0);
		hold(0, 180, 0);
		hold(10, 180, 0); // tilted within the second: no shot
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		hold(0, 135, 0);
		hold(0, 175, 0); // 5 degrees short of the target: no shot
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(3, screen.picount);
	}

	/** An auto shot pending as the screen pauses is dropped and queued again after it resumes; one pending as it closes is dropped. */
	@Test
	public void autoShotPendingAsTheScreenPausesOrCloses() throws Exception {
		CameraActivity screen = (CameraActivity) withLens("leave", R.id.camera4);
		hold(0, 0, 0);
		((Button) screen.findViewById(R.id.onoff)).performClick();
		tap(screen.buttonClick);
		hold(0, 45, 0);
		hold(0, 90, 0); // the shot is queued
		camera.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		camera.resume();
		hold(0, 90, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The second auto shot comes from the reading after the resume: one second after it,
		// picount is 3.
		assertEquals(3, screen.picount);
		hold(0, 135, 0);
		hold(0, 180, 0); // queued again, then the screen closes
		// Nothing is asserted after the close; the test holds as long as idling past the queued
		// time raises nothing.
		camera.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void backAfterShotsDiscardsThemAndWritesNoRow() throws Exception {
		CameraActivity screen = (CameraActivity) withLens("discard", R.id.camera4);
		hold(0, 0, 0);
		tap(screen.buttonClick);
		hold(0, 45, 0);
		hold(0, 90, 0);
		tap(screen.buttonClick);
		File first = file(PanoCamera.instance(), 1), second = file(PanoCamera.instance(), 2),
				thumbnail = file(PanoCamera.instance(), 0);
		assertTrue(second.exists());
		// Going back after two shots asks through a dialog whose message is
		// camera_fisheyeimagescapturecount.
		tap(screen.findViewById(R.id.buttonback));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.camera_fisheyeimagescapturecount),
				shadowOf(dialog).getMessage().toString());
		// The negative button discards: both shots and the thumbnail are deleted, no row is
		// written and the pano counter stays 0.
		tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		backInMainTab();
		assertFalse(first.exists() || second.exists() || thumbnail.exists());
		assertEquals("[]", rows().toString());
		assertEquals(0, app.getSharedPreferences("com.weltaria.photo4nex", 0).getInt("pano", 0));
	}

	@Test
	public void helpOpensFromTheCaptureScreenAndClosesOnATap() throws Exception {
		CameraActivity screen = (CameraActivity) withLens("help", R.id.camera4);
		// The right button starts CameraHelpActivity, which is built here from the recorded
		// intent.
		tap(screen.findViewById(R.id.right));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(CameraHelpActivity.class.getName(), intent.getComponent().getClassName());
		Activity help = Robolectric.buildActivity(CameraHelpActivity.class, intent).setup().get();
		// A tap on its ima image finishes it.
		tap(help.findViewById(R.id.ima));
		assertTrue(help.isFinishing());
	}
}
