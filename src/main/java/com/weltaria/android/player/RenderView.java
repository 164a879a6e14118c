/*
 * Shows a panorama body (an IBody) through an OpenGL view whose camera is rotated by pan and tilt
 * angles in degrees and zoomed by a field of view, drawing only when a render is requested.
 * One-finger drags change pan and tilt at once, and a two-finger pinch sets movedFov, which the
 * renderer adds to fov on each frame. A background loop keeps applying the last drag step after
 * release, decaying it until it stops, and then parks on lock; play instead feeds it a constant
 * horizontal speed. A Handler runnable auto-rotates the view, starting 5 s after the first
 * loadResource or after any finger lift. The UI thread, the loop thread and the GL thread all read
 * and write pan, tilt, fov and the moved* fields. setPanoBody must come before loadResource, and
 * setControllerListener before play.
 */
package com.weltaria.android.player;

import com.weltaria.photo4nex.play.*;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RenderView extends GLSurfaceView {
	/**
	 * The last drag step in pixels; after release the loop keeps applying it as inertia while
	 * decaying it.
	 */
	private float movedX = 0;
	private float movedY = 0;

	private float initX = 0;
	private float initY = 0;

	/**
	 * pan is kept within 0..360 and tilt within -90..90 by every writer; fov is bounded to 20..120
	 * by onDrawFrame and reset to 120 on each surface size change.
	 */
	private float pan = 0;
	private float tilt = 0;
	private float fov = 120;
	private int height, width;
	private float ratio;
	private IBody panoBody;
	/**
	 * The single monitor the loop holds for a whole tick, including its sleep, and waits on when
	 * idle.
	 */
	private Integer lock = 1;
	/**
	 * True between ACTION_DOWN and ACTION_UP; while it is set and play is off, the loop parks
	 * instead of coasting.
	 */
	private boolean dowmed = false;
	/**
	 * Thread CPU time of the last onDrawFrame in ms, which the loop uses to pace itself.
	 */
	private long renderTime;
	private boolean running = true;
	private boolean play = false;
	/**
	 * Lets only the first loadResource schedule auto-rotation.
	 */
	private boolean auto = true;
	private ControllerListener controllerListener;

	private Runnable renderLoop = new Runnable() {
		// Kept across ticks and only lowered toward renderTime + 10, then held within 25..100.
		// From 100, a 30 ms frame gives 40; a later 200 ms frame leaves it at 40, so it does not
		// rise again.
		long sleepTime = 100;

		public void run() {

			while (running) {
				synchronized (lock) {

					// When not playing, each tick scales the motion by 0.9. A 10 px step drops
					// below the 0.1 squared-magnitude cutoff, i.e. a length under about 0.316, on
					// the 33rd tick and is then zeroed. While playing there is no decay, so cx
					// keeps moving at full speed.
					if (movedX != 0 || movedY != 0 || movedFov != 0) {
						if (!play) {
							movedX = movedX * 0.9f;
							movedY = movedY * 0.9f;
							movedFov = movedFov * 0.9f;
						}
						double mod = movedX * movedX + movedY * movedY + movedFov
								* movedFov;
						if (mod < 0.1) {
							movedX = 0;
							movedY = 0;
							movedFov = 0;
						} else {
							// Converts pixels to degrees so that a drag across the full width
							// turns fov degrees. For example, 120 px on a 1200 px view at fov 120
							// turns pan by 12°. movedFov is not applied here; onDrawFrame applies
							// it.
							pan -= movedX * fov / width;
							tilt -= movedY * fov / height;
						}

					}
					while (pan > 360) {
						pan -= 360;
					}
					while (pan < 0) {
						pan += 360;
					}

					if (tilt < -90) {
						tilt = -90;
					}

					if (tilt > 90) {
						tilt = 90;
					}
					requestRender();

					if (sleepTime > renderTime + 10) {
						sleepTime = renderTime + 10;
					}

					if (sleepTime > 100) {
						sleepTime = 100;
					}

					if (sleepTime < 25) {
						sleepTime = 25;
					}

					// The sleep holds lock, so a notifyAll from play, touch-up or destroy waits
					// until this tick ends.
					try {
						if (sleepTime > 0) {
							Thread.sleep(sleepTime);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// The thread parks when motion has stopped, or while a finger is down and not
					// playing. It is woken by notifyAll in play, playFov, ACTION_UP, surfaceDestroyed
					// and destroy.
					if ((movedX == 0 && movedY == 0 && movedFov == 0)
							|| (dowmed && !play)) {
						try {
							lock.wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};
	/**
	 * Not started here; surfaceCreated finds it not alive and starts a new thread on the same
	 * loop.
	 */
	private Thread renderThread = new Thread(renderLoop);

	public RenderView(Context context) {
		super(context);
		initRender();
	}

	public RenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRender();
	}

	public void initRender() {
		Render render = new Render();
		setRenderer(render);
		// Frames are drawn only when the loop, touch moves or the auto-rotation runnable call
		// requestRender.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Needs panoBody set first, because it is dereferenced without a check.
	 */
	public void loadResource(IResourceLoadListener resourceLoadListener) {
		panoBody.loadResource(resourceLoadListener);
		if(auto){
			handler.postDelayed(runnable, 5000);
			auto=false;
		}
	}

	/**
	 * Sets a constant step of cx pixels per tick that the loop applies undecayed until stop, and
	 * calls controllerListener.started without a null check. It notifies only when the motion was
	 * at rest (squared magnitude ≤ 0.1), since a moving loop is not waiting.
	 */
	public void play(float cx) {

		boolean move = false;

		double mod = movedX * movedX + movedY * movedY + movedFov * movedFov;
		if (mod > 0.1) {
			move = true;
		}

		movedX = cx;
		movedY = 0;
		movedFov = 0;

		play = true;

		controllerListener.started(RenderView.this);

		if (!move) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}

	}

	/**
	 * Sets a zoom step and turns play off, so that step, and any remaining cx, decays by 0.9 per
	 * tick from then on.
	 */
	public void playFov(float delta) {

		boolean move = false;

		double mod = movedX * movedX + movedY * movedY + movedFov * movedFov;
		if (mod > 0.1) {
			move = true;
		}

		movedFov = delta;

		stop();

		if (!move) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}

	}

	/**
	 * With play off, the next loop tick starts decaying the motion; the listener is told only if
	 * one is set.
	 */
	public void stop() {
		play = false;
		if (controllerListener != null) {

			controllerListener.stopped(RenderView.this);
		}
	}

	public ControllerListener getControllerListener() {
		return controllerListener;
	}

	public void setControllerListener(ControllerListener controllerListener) {
		this.controllerListener = controllerListener;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		Log.e("RenderView", "surfaceCreated");
		running = true;
		// A thread runs only once, so each start takes a new one on the same loop. One that
		// surfaceDestroyed ended is replaced; once destroy clears renderThread, none starts again.
		if (renderThread != null && !renderThread.isAlive()) {
			renderThread = new Thread(renderLoop);
			renderThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		Log.e("RenderView", "surfaceDestroyed");
		// Ends the loop after its current tick; the notifyAll wakes a parked loop so the while
		// check sees running false.
		running = false;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Also cancels auto-rotation and releases the body. The interrupt cuts short a sleep, whose
	 * exception the loop catches and prints.
	 */
	public void destroy() {
		running = false;
		handler.removeCallbacks(runnable);
		if (renderThread != null) {
			try {
				synchronized (lock) {
					lock.notifyAll();
				}
				renderThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		renderThread = null;
		if (panoBody != null) {
			panoBody.destroy();
			panoBody = null;
		}
	}

	/**
	 * Releases only the body; the loop keeps running, and frames then skip clearing and drawing.
	 */
	public void destroyBody() {
		if (panoBody != null) {
			panoBody.destroy();
			panoBody = null;
		}
	}

	public void setPanoBody(IBody panoBody) {
		this.panoBody = panoBody;
	}

	/**
	 * Runs on the GL thread, which GLSurfaceView creates.
	 */
	class Render implements Renderer {

		private double lastMovedFov = 0;

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// destroy may clear panoBody on the UI thread meanwhile, so the body read once is used.
			IBody body = panoBody;
			if (body != null) {
				body.onCreated(gl, config);
			}
			Log.e("onSurfaceCreated", "onSurfaceCreated");
			gl.glDisable(GL10.GL_DITHER);

			// Some one-time OpenGL initialization can be made here
			// probably based on features of this particular context
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			gl.glClearColor(1, 1, 1, 1);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			glInited = true;
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			width = w;
			height = h;
			Log.e("onSurfaceChanged", "onSurfaceChanged");
			// The zoom is lost on every size change, because the projection is rebuilt at fov 120
			// with near 0.01 and far 10.
			fov = 120f;
			gl.glViewport(0, 0, w, h); // Reset The Current Viewport And
										// Perspective Transformation
			ratio = (float) w / h; // Calculate The Aspect Ratio Of The Window
			gl.glMatrixMode(GL10.GL_PROJECTION); // Select The Projection Matrix

			gl.glLoadIdentity(); // Reset The Projection Matrix
			GLU.gluPerspective(gl, fov, ratio, 0.01f, 10);
			gl.glMatrixMode(GL10.GL_MODELVIEW);

		}

		public void onDrawFrame(GL10 gl) {
			long st = SystemClock.currentThreadTimeMillis();

			// destroy may clear panoBody on the UI thread meanwhile, so the frame keeps the body it
			// read.
			IBody body = panoBody;
			if (body != null) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

				// Each frame adds movedFov to fov, clamped to 20..120, and rebuilds the
				// projection. Because movedFov stays set until the loop zeroes it, fov keeps
				// changing frame after frame.
				if (movedFov != 0 && lastMovedFov != movedFov) {

					fov += movedFov;

					if (fov < 20) {
						fov = 20;
					}

					if (fov > 120) {
						fov = 120;
					}

					gl.glMatrixMode(GL10.GL_PROJECTION); // Select The
															// Projection
															// Matrix
					gl.glLoadIdentity();
					GLU.gluPerspective(gl, fov, ratio, 0.01f, 10f);
					gl.glMatrixMode(GL10.GL_MODELVIEW);
				} else {
					gl.glMatrixMode(GL10.GL_MODELVIEW);
					gl.glLoadIdentity();
				}
				GLU.gluLookAt(gl, 0, 0, 0, 0, 0, 0, 0, 1, 0);
				gl.glPushMatrix();

				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();

				// Tilt is applied after pan in call order, so it turns about the screen's
				// horizontal axis whatever the pan.
				gl.glRotatef(tilt, 1, 0, 0);

				// 转换到物体坐标系
				gl.glRotatef(pan, 0, 1, 0);

				body.render(gl);

				gl.glPopMatrix();

			}
			// Thread CPU time, not wall time, so time spent waiting on the GPU is not counted.
			renderTime = SystemClock.currentThreadTimeMillis() - st;

		}
	}

	/**
	 * Finger spacing at the previous two-pointer move; 0 means there is no baseline yet, so the
	 * first pinch move only records one.
	 */
	private double lastDistance = 0;
	private double movedFov = 0;

	/**
	 * Once two fingers are seen, one-finger drags are ignored until ACTION_UP, so lifting one
	 * finger does not make pan jump.
	 */
	private boolean doubleMov = false;

	private boolean vis = true;

	/**
	 * Set on touch down and cleared by a pinch or by a step over 5 px on either axis.
	 */
	private boolean maybeTap = false;
	private boolean glInited = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches arriving before onSurfaceCreated has finished are consumed and ignored.
		if (!glInited) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch cancels auto-rotation; ACTION_UP schedules it again 5000 ms later.
			handler.removeCallbacks(runnable);
			initX = x;
			initY = y;
			dowmed = true;
			maybeTap = true;
			break;
		case MotionEvent.ACTION_UP:
			handler.postDelayed(runnable, 5000);
			dowmed = false;
			lastDistance = 0;
			if (doubleMov) {
				doubleMov = false;
			}
			// While playing, stop lets the decay start. Otherwise the loop wakes and coasts with
			// the last drag step, or parks again at once if that step was zero.
			if (play) {
				stop();
			} else {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if (event.getPointerCount() == 2) {
				float x1 = event.getX(0);

				float x2 = event.getX(1);

				float y1 = event.getY(0);

				float y2 = event.getY(1);

				doubleMov = true;
				double distance = (x2 - x1) * (x2 - x1) + (y2 - y1)
						* (y2 - y1);

				distance = Math.sqrt(distance);

				maybeTap = false;
				if (lastDistance != 0) {
					// Pinching in from 500 to 450 px apart gives movedFov 10, so the view widens
					// (zooms out); spreading the fingers gives a negative value and zooms in.
					movedFov = (lastDistance - distance) / 5.0;

					requestRender();

				}
				lastDistance = distance;

			} else if (!doubleMov) {
				// Applied at once, and also stored as the step the loop coasts with after release.
				movedX = x - initX;
				movedY = y - initY;

				pan -= movedX * fov / width;
				tilt -= movedY * fov / height;

				initX = x;
				initY = y;

				if (Math.abs(movedX) > 5 || Math.abs(movedY) > 5) {
					maybeTap = false;
				}

				while (pan > 360) {
					pan -= 360;
				}

				while (pan < 0) {
					pan += 360;
				}

				if (tilt < -90) {
					tilt = -90;
				}
				if (tilt > 90) {
					tilt = 90;
				}

				requestRender();

			}

			break;
		}

		return true;
	}

	/**
	 * Bound to the looper of the thread that builds the view, so the runnable runs on that thread.
	 */
	public Handler handler = new Handler();
	// Auto-rotation: turns the view slowly and levels the tilt back to zero
	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			// Each 20 ms tick raises pan by fov/width degrees; at fov 120 on a 1200 px width that
			// is 0.1° per tick, or 5° per second. tilt steps toward 0 by fov/height and snaps to 0
			// once within 0.5°.
			pan -= fov * -1 / width;
			if (Math.abs(tilt) < 0.5) {
				tilt = 0;
			} else if (tilt < 0) {
				tilt -= fov * -1 / height;
			} else if (tilt > 0) {
				tilt -= fov * 1 / height;
			}
			while (pan > 360) {
				pan -= 360;
			}

			while (pan < 0) {
				pan += 360;
			}
			if (tilt < -90) {
				tilt = -90;
			}
			if (tilt > 90) {
				tilt = 90;
			}
			requestRender();
			// Reposts itself until ACTION_DOWN or destroy removes it.
			handler.postDelayed(this, 20);
		}
	};

	/**
	 * started is called from play and stopped from stop.
	 */
	public interface ControllerListener {

		public void started(RenderView renderView);

		public void stopped(RenderView renderView);
	}

}
