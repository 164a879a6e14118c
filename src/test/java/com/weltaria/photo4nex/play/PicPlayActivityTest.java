/*
 * Tests the pano player under Robolectric, where no GL surface exists, by driving a RenderView's
 * renderer through a GL10 proxy that records every call. Gl creates the surface at 480x320, draws
 * frames on demand and reads the pan, tilt and frustum of the last frame back from the recorded
 * arguments. touch builds single- and multi-pointer motion events, and turnDevice sends
 * rotation-vector readings to the registered sensor listeners. load runs a body's loader with a
 * listener that keeps its answer, and near rounds JPEG pixels back to pure colours so tile
 * contents can be checked.
 */
package com.weltaria.photo4nex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.weltaria.photo4nex.Host;
import com.weltaria.photo4nex.PubActivity;
import com.weltaria.photo4nex.PubActivityTest;
import com.weltaria.photo4nex.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import replacement.ReplacementServer;

/**
 * The pano player. Robolectric never creates a GL surface, so a run calls RenderView's
 * renderer itself with a GL10 that stands in for the device's: it records the calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicPlayActivityTest {

	/** The device's GL for one RenderView on a 480x320 surface: records calls, names textures. */
	static class Gl implements InvocationHandler {
		/**
		 * Each entry is the method name and its argument array; frames clears it before every
		 * frame, so it holds only the last frame's calls.
		 */
		final List<Object[]> calls = new ArrayList<Object[]>();
		/**
		 * Every GL10 method called on this proxy lands in invoke below.
		 */
		final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
		final GLSurfaceView.Renderer renderer;
		/**
		 * Count of texture names handed out so far, over the whole life of this Gl; each name is
		 * the next number from 1.
		 */
		int textures;

		Gl(RenderView view) {
			// The renderer is read by reflection from the view's mRenderer field.
			renderer = ReflectionHelpers.getField(view, "mRenderer");
			// The surface is created, then sized, as a real GLSurfaceView would do it; the tests'
			// degrees-per-pixel numbers rest on the 480x320 size.
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, 480, 320);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			// glGenTextures(n, names, offset): one new name is written at the given offset, so the
			// renderer gets distinct nonzero names.
			if (method.getName().equals("glGenTextures")) {
				((int[]) args[1])[(Integer) args[2]] = ++textures;
			}
			// Recorded after the name is written, so the stored argument array holds the name that
			// was handed out.
			calls.add(new Object[] { method.getName(), args });
			return null;
		}

		/** Draws frames; the args of each call named name in the last one. */
		List<Object[]> frames(int count, String name) {
			List<Object[]> found = new ArrayList<Object[]>();
			// Earlier frames are drawn only for their effects (for example one tile bound per
			// frame); clearing each time leaves the calls of the last frame alone.
			for (int i = 0; i < count; i++) {
				calls.clear();
				renderer.onDrawFrame(gl);
			}
			for (Object[] call : calls) {
				if (call[0].equals(name)) {
					found.add((Object[]) call[1]);
				}
			}
			return found;
		}

		/** The pan (turn about the vertical axis) of a new frame, in degrees. */
		float pan() {
			// The renderer rotates for tilt first and pan second, so the second glRotatef of a
			// frame is the pan; argument 0 is the angle.
			return (Float) frames(1, "glRotatef").get(1)[0];
		}

		/** The tilt of a new frame, in degrees. */
		float tilt() {
			// The first glRotatef of the frame; it reads -90 when a drag pushes the tilt past the
			// bottom.
			return (Float) frames(1, "glRotatef").get(0)[0];
		}
	}

	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		// Kept because aDamagedDownloadIsAFailedLoad reads the folder the server serves files
		// from.
		server = Host.server();
		Host.install();
	}

	/**
	 * xy holds x, y pairs, one per pointer, with pointer ids 0, 1, and so on; touch(view,
	 * ACTION_MOVE, 100, 100, 250, 100) gives two pointers 150 px apart. A trailing odd value is
	 * dropped by the halving.
	 */
	static void touch(View view, int action, float... xy) {
		long t = SystemClock.uptimeMillis();
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			points[i] = new MotionEvent.PointerCoords();
			points[i].x = xy[2 * i];
			points[i].y = xy[2 * i + 1];
		}
		// Down time and event time are both now; meta state, buttons, device, edge flags, source
		// and flags are 0, and precision is 1.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, count, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A turn of the device by degrees about the axis out of its screen. */
	static void turnDevice(Sensor sensor, double degrees) {
		// A rotation-vector reading is a unit quaternion (x, y, z, w); a turn of d degrees about z
		// is (0, 0, sin(d/2), cos(d/2)). For example, 60 degrees gives (0, 0, 0.5, 0.866).
		double half = Math.toRadians(degrees) / 2;
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { 0, 0, (float) Math.sin(half), (float) Math.cos(half) })
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	@Test
	public void showsAPublishedPanoAndTurnsIt() throws Exception {
		// Registered before the player starts, so it has a rotation sensor to listen to.
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(rotation);
		Host.publish("bob@example.com", "Harbour");
		PubActivityTest.publish("Square");
		PubActivity pub = PubActivityTest.start(2);
		PubActivityTest.shown(pub.list.getRefreshableView(), 0).performClick();
		final PicPlayActivity play = Robolectric.buildActivity(PicPlayActivity.class,
				shadowOf(pub).getNextStartedActivity()).setup().get();
		// The loading label stays up until the pano is in; at that point it reads 100%.
		Host.settle(() -> play.loading.getVisibility() == View.GONE);
		assertEquals("100%", play.loading.getText().toString());
		// Loading leaves exactly one tile file in the cache.
		String[] cached = new File(Environment.getExternalStorageDirectory(), "Photo4nex/PanoCache").list();
		assertEquals(1, cached.length);
		assertTrue(cached[0].endsWith(".panoeasy"));

		// the 400x200 pano is four tiles of 256x128: one is bound per frame, then all four drawn
		RenderView view = play.findViewById(R.id.renderView);
		// Made after loading, so the surface is created with the pano body already in the view.
		Gl gl = new Gl(view);
		// Five frames: four to bind one tile each, then a fifth that draws all four, which is the
		// only frame counted.
		assertEquals(4, gl.frames(5, "glDrawElements").size());
		assertEquals(4, gl.textures);

		// gyroscope mode: the view follows the device's turns (here 30 degrees to the left)
		turnDevice(rotation, 30);
		play.findViewById(R.id.gyroscope).performClick();
		turnDevice(rotation, 60);
		assertEquals(330f, gl.pan(), 0.01f);

		// a finger drawn 40 px to the left turns the view 40 * 120 / 480 degrees to the right
		touch(view, MotionEvent.ACTION_DOWN, 300, 100);
		touch(view, MotionEvent.ACTION_MOVE, 260, 100);
		touch(view, MotionEvent.ACTION_UP, 260, 100);
		assertEquals(340f, gl.pan(), 0.01f);

		// the bars hide after 5 s and a tap shows them again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.GONE, play.findViewById(R.id.title_bar).getVisibility());
		// A down and up with no move counts as a tap.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(View.VISIBLE, play.findViewById(R.id.title_bar).getVisibility());

		// next: the second pano of the cached page
		play.findViewById(R.id.nextpano).performClick();
		Host.settle(() -> play.loading.getVisibility() == View.GONE);
		assertEquals("Harbour", ((TextView) play.findViewById(R.id.panoname)).getText().toString());
		assertEquals("©2013 bob@example.com", play.qianm.getText().toString());
	}

	@Test
	public void turnsAndZoomsByTheTouchRules() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A bare view with an empty body, so only the touch and camera rules are tested.
		RenderView view = new RenderView(activity);
		view.setPanoBody(new AbstractBody() {
		});
		Gl gl = new Gl(view);
		// 120 degrees of view over 480 px across and 320 px down
		touch(view, MotionEvent.ACTION_DOWN, 240, 160);
		// 40 px to the left: 40 * 0.25 = 10 degrees of pan.
		touch(view, MotionEvent.ACTION_MOVE, 200, 160);
		assertEquals(10f, gl.pan(), 0.01f);
		// 100 px right is -25 degrees, so 10 - 25 = -15, shown as 345; 16 px down is 16 * 0.375 =
		// 6 degrees of tilt, shown as -6.
		touch(view, MotionEvent.ACTION_MOVE, 300, 176);
		assertEquals(345f, gl.pan(), 0.01f);
		assertEquals(-6f, gl.tilt(), 0.01f);
		// 300 px more down would reach -6 - 112.5 = -118.5 degrees; the tilt stops at -90.
		touch(view, MotionEvent.ACTION_MOVE, 300, 476);
		assertEquals(-90f, gl.tilt(), 0.01f);
		touch(view, MotionEvent.ACTION_UP, 300, 476);

		// fingers spread from 100 to 150 px apart narrow the view by 10 degrees, at least 70
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100, 100, 250, 100);
		// Argument 3 of glFrustumf is top, expected as 0.01 * tan(view / 2). One frame after the
		// spread the view is 110 degrees; after five more frames it has reached 70 and stays
		// there.
		float top = (Float) gl.frames(1, "glFrustumf").get(0)[3];
		assertEquals(0.01 * Math.tan(Math.toRadians(110 / 2.0)), top, 1e-6);
		top = (Float) gl.frames(5, "glFrustumf").get(0)[3];
		assertEquals(0.01 * Math.tan(Math.toRadians(70 / 2.0)), top, 1e-6);
		touch(view, MotionEvent.ACTION_UP, 100, 100);

		// 3 s after the fingers leave, the view turns by itself, a pixel's worth (70 / 480 degrees
		// now) every 20 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertEquals(345f, gl.pan(), 0.01f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(201));
		// At 3200 ms, steps at 3000, 3020, ..., 3200 make 11, each 70 / 480 degrees: 345 + 1.60,
		// about 346.60.
		assertEquals(345f + 11 * 70f / 480, gl.pan(), 0.01f);
	}

	@Test
	public void cutsALocalPanoIntoTiles() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Photo4nex/Images/local.jpg");
		file.getParentFile().mkdirs();
		// A 600x300 picture, left half red and right half blue.
		Bitmap pano = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
		pano.eraseColor(Color.RED);
		for (int x = 300; x < 600; x++) {
			for (int y = 0; y < 300; y++) {
				pano.setPixel(x, y, Color.BLUE);
			}
		}
		FileOutputStream out = new FileOutputStream(file);
		// JPEG shifts colours slightly even at quality 100, so pixels are read through near.
		pano.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RenderView view = new RenderView(activity);
		SphereBody body = new SphereBody(view, activity, file.getPath());
		// A local file loads without waiting: the answer is already there when load returns.
		assertTrue(load(body)[0]);

		// 600x300 in tiles of 256x128, row by row: 3 x 3, the last column 88 px and the last row 44 px
		File tileFile = new File(Environment.getExternalStorageDirectory(), "Photo4nex/PanoCache/local.panoeasy");
		ImageFormat tiles = new ImageFormat(tileFile.getPath());
		tiles.load();
		assertEquals(9, tiles.getBlockCount());
		assertEquals(7, tiles.getBlock(7).getIndex());
		// Block 0 is row 0, column 0, and its pixel (128, 64) lies in the red half.
		assertEquals(Color.RED, near(tiles.getBlock(0).createBitmap().getPixel(128, 64)));
		// Block 2 is row 0, column 2, covering x 512..599: x 40 is picture x 552 (blue), while x
		// 100 lies past its 88 px and reads black.
		assertEquals(Color.BLUE, near(tiles.getBlock(2).createBitmap().getPixel(40, 64)));
		assertEquals(Color.BLACK, near(tiles.getBlock(2).createBitmap().getPixel(100, 64)));
		// Block 7 is row 2, column 1, covering x 256..511 and y 256..299: (128, 20) is picture
		// (384, 276), blue, while y 100 is past the 44 px row and black.
		assertEquals(Color.BLUE, near(tiles.getBlock(7).createBitmap().getPixel(128, 20)));
		assertEquals(Color.BLACK, near(tiles.getBlock(7).createBitmap().getPixel(128, 100)));

		view.setPanoBody(body);
		Gl gl = new Gl(view);
		// Ten frames: nine to bind one tile each, then a tenth that draws all nine.
		assertEquals(9, gl.frames(10, "glDrawElements").size());
		assertEquals(9, gl.textures);

		// a tile file cut short (storage full as it was written) gives no tiles, not tiles without data
		new FileOutputStream(tileFile, true).getChannel().truncate(100).close();
		SphereBody cut = new SphereBody(view, activity, file.getPath());
		// The load still reports success with the cut file in the cache, yet no tile reaches the
		// screen.
		assertTrue(load(cut)[0]);
		view.setPanoBody(cut);
		// The same Gl is reused; the new body draws nothing.
		assertEquals(0, gl.frames(2, "glDrawElements").size());
	}

	@Test
	public void aDamagedDownloadIsAFailedLoad() throws Exception {
		// Host.publish answers with JSON whose "o" object holds the pano's addresses.
		String url = new JSONObject(Host.publish("bob@example.com", "Harbour")).getJSONObject("o").getString("pano2kT1kUrl");
		// The server's folder plus the address's path gives the file it serves, so each pass can
		// overwrite it.
		Path served = Paths.get(ReflectionHelpers.getField(server, "folder").toString(), new URL(url).getPath());
		byte[] pano = Files.readAllBytes(served);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RenderView view = new RenderView(activity);
		// an empty body, then one that starts as a JPEG but is none: each load ends, failed; the
		// same address loads again once the picture is whole
		for (byte[] body : new byte[][] { {}, { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2 }, pano }) {
			Files.write(served, body);
			Boolean[] loaded = load(new SphereBody(view, activity, url));
			// A remote load answers later, so the test waits until the listener has been called.
			Host.settle(() -> loaded[0] != null);
			assertEquals(body == pano, loaded[0]);
		}
	}

	/** Loads the body as the players do; holds whether it loaded once the loader has answered. */
	static Boolean[] load(IBody body) {
		final Boolean[] loaded = new Boolean[1];
		body.loadResource(new IResourceLoadListener() {
			public void compled(IBody body, boolean succ) {
				loaded[0] = succ;
			}

			// Always active, so the loader never stops early; the size callbacks are ignored.
			public boolean isActive() {
				return true;
			}

			public void setTotalSize(int size) {
			}

			public void setLoadedSize(int size) {
			}
		});
		return loaded;
	}

	/** The pure colour (red, blue or black) a JPEG pixel stands for. */
	static int near(int pixel) {
		// Each of red and blue is cut at 128 and green is dropped, so a pixel comes out as one of
		// (255,0,0), (0,0,255), (0,0,0) or (255,0,255).
		return Color.rgb(Color.red(pixel) > 128 ? 255 : 0, 0, Color.blue(pixel) > 128 ? 255 : 0);
	}
}
