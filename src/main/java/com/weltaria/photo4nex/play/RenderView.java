/*
 * Shows a panorama body from a camera at the origin, turned by tilt about the X axis and pan about
 * the Y axis, and redraws only on request. Touch drags and pinches write pan, tilt and movedFov. A
 * loop thread guarded by the shared lock lets leftover motion die away, sleeps between passes and
 * parks on the lock when idle. A Handler on the UI thread starts a slow automatic pan 3 s after a
 * finger lifts, and setAutoImage lets orientation readings steer the view in auto mode. The GL
 * thread's Render reads pan, tilt and fov on each frame, and setPanoBody must be called before
 * loadResource.
 */
package com.weltaria.photo4nex.play;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.weltaria.photo4nex.my.CallBackRender;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RenderView extends GLSurfaceView {
	/**
	 * CPU time in ms that the last onDrawFrame took, measured with currentThreadTimeMillis; the
	 * loop uses it to cap its sleep.
	 */
	private long renderTime;
	private IBody panoBody;
	private float movedX = 0.0f;
	private float movedY = 0.0f;
	private float initX = 0.0f;
	private float initY = 0.0f;
	private float pan = 0.0f;
	private float tilt = 0.0f;
	private float fov = 120.0f;
	private float ratio;
	/**
	 * Boxed Integer used only as the monitor shared by the loop, play, playFov, ACTION_UP,
	 * surfaceDestroyed and destroy.
	 */
	private Integer lock = 1;
	private boolean downed = false;
	private boolean running = true;
	private boolean play = false;
	private Runnable renderLoop = new Runnable() {
		// Kept across passes and only ever lowered to renderTime + 10, then clamped to 25..100:
		// from 100, a 5 ms frame gives 15, which the clamp raises to 25, and it stays there.
		long sleepTime = 100;

		public void run() {
			while (running) {
				synchronized (lock) {
					if (movedX != 0.0f || movedY != 0.0f || movedFov != 0.0f) {
						// inertia: slow down the motion when not playing
						if (!play) {
							movedX *= 0.9f;
							movedY *= 0.9f;
							movedFov *= 0.9f;
						}
						// Motion counts as stopped once the sum of squares drops below 0.1; movedX
						// 0.3 alone gives 0.09, so it is zeroed.
						if (movedX * movedX + movedY * movedY + movedFov
								* movedFov < 0.1) {
							movedX = 0.0f;
							movedY = 0.0f;
							movedFov = 0.0f;
						} else {
							// Converts pixels to degrees so that one full view width equals fov
							// degrees: with width 1080 and fov 120, movedX 90 lowers pan by 10
							// degrees.
							pan -= movedX * fov / width;
							tilt -= movedY * fov / height;
						}

					}
					// Pan wraps into 0..360, where 360 itself is kept, and tilt is clamped to
					// -90..90 so the view cannot pass the poles.
					while (pan > 360.0f) {
						pan -= 360.0f;
					}
					while (pan < 0.0f) {
						pan += 360.0f;
					}
					if (tilt < -90.0f) {
						tilt = -90.0f;
					}
					if (tilt > 90.0f) {
						tilt = 90.0f;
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
					try {
						if (sleepTime > 0) {
							Thread.sleep(sleepTime);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Once horizontal motion has ended, run is set again so setAutoImage can take
					// over in auto mode.
					if (movedX == 0.0f && movedY == 0.0f) {
						run = true;
					}
					// Parks the thread while idle or while a finger drags without play; play,
					// playFov, ACTION_UP, surfaceDestroyed and destroy wake it with notifyAll on the
					// same lock.
					if ((movedX == 0.0f && movedY == 0.0f && movedFov == 0.0f)
							|| (downed && !play)) {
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
	private Thread renderThread = new Thread(renderLoop);
	private int width;
	private int height;
	private ControllerListener controllerListener;
	/**
	 * A value of 0 means there is no earlier pinch sample; ACTION_UP resets it.
	 */
	private double lastDistance = 0f;
	/**
	 * Degrees that onDrawFrame adds to fov before clamping it.
	 */
	private double movedFov = 0f;
	private boolean doubleMov = false;
	private boolean maybeTap = false;
	private boolean barsHidden = false;
	private CallBackRender call;
	public Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Each 20 ms tick raises pan by fov/width: 120/1080 is about 0.11 degrees, so roughly
			// 5.6 degrees per second. Tilt is eased toward 0 by fov/height per tick and snaps to 0
			// within 0.5 degrees.
			pan -= fov * (-1f) / width;

			if (Math.abs(tilt) < 0.5) {
				tilt = 0f;
			} else if (tilt < 0f) {
				tilt -= fov * (-1f) / height;
			} else if (tilt > 0f) {
				tilt -= fov * (1f) / height;
			}

			while (pan > 360.0f) {
				pan -= 360.0f;
			}
			while (pan < 0.0f) {
				pan += 360.0f;
			}
			if (tilt < -90.0f) {
				tilt = -90.0f;
			}
			if (tilt > 90.0f) {
				tilt = 90.0f;
			}
			

			requestRender();
			// Reposts itself every 20 ms until closeHandler (also called by destroy) removes it.
			handler.postDelayed(this, 20);
		}
	};

	Runnable viewshow = new Runnable() {
		@Override
		public void run() {
			// Hides the bars only once; a later tap clears barsHidden before it can run again.
			if (barsHidden) {
				return;
			}

			barsHidden = true;
			call.execute(false);
		}
	};
	public boolean is = true;
	public boolean auto = false;
	/**
	 * Cleared while a finger is down and set by the loop once movedX and movedY are zero;
	 * setAutoImage moves the view only while it is set.
	 */
	public boolean run = true;
	double pitchOffset = 0;
	double yawOffset = 0;
	double rr = 0;

	public RenderView(Context context) {
		super(context);
		initRender();
	}

	public RenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRender();
	}

	public void initRender() {
		Render renderer = new Render();
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setCall(CallBackRender call) {
		this.call = call;
	}

	public void loadResource(IResourceLoadListener listener) {
		panoBody.loadResource(listener);
	}

	/**
	 * isRendering records whether the loop was already moving, so the lock is notified only when
	 * it may be parked. The direction becomes a constant horizontal speed, because decay is
	 * skipped while play is set.
	 */
	public void play(float direction) {
		boolean isRendering = true;
		if (movedX * movedX + movedY * movedY + movedFov * movedFov <= 0.1) {
			isRendering = false;
		}
		this.movedX = direction;
		movedY = 0;
		movedFov = 0;
		play = true;
		if (controllerListener != null) {
			controllerListener.started(this);
		}
		if (!isRendering) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
	/**
	 * Sets the zoom speed and leaves play mode, so the zoom decays by 0.9 per loop pass.
	 */
	public void playFov(float direction) {
		boolean isRendering = true;
		if (movedX * movedX + movedY * movedY + movedFov * movedFov <= 0.1) {
			isRendering = false;
		}
		movedFov = direction;
		stop();
		if (!isRendering) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
	public void stop() {
		play = false;
		if (controllerListener != null) {
			controllerListener.stopped(this);
		}
	}

	class Render implements Renderer {
		private double lastMovedFov = 0;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// destroy or destroyBody may clear panoBody on the UI thread meanwhile, so the body
			// is read once.
			IBody body = panoBody;
			if (body != null) {
				body.onCreated(gl, config);
			}
			Log.e("onSurfaceCreated", "onSurfaceCreated");
			gl.glDisable(GL10.GL_DITHER);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			glInited = true;
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {

			RenderView.this.width = width;
			RenderView.this.height = height;

			Log.e("onSurfaceChanged", "onSurfaceChanged");
			fov = 120.0f;// 设置视野角度
			gl.glViewport(0, 0, width, height);
			ratio = (float) width / height;
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();


			GLU.gluPerspective(gl, fov, ratio, 0.01f, 10.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);

		}

		@Override
		public void onDrawFrame(GL10 gl) {
			long time = SystemClock.currentThreadTimeMillis();
			// destroy or destroyBody may clear panoBody on the UI thread meanwhile, so the frame
			// keeps the body it read.
			IBody body = panoBody;
			if (body != null) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				// Without a pending zoom only the modelview is reset. Otherwise fov changes by
				// movedFov, is clamped to 70..120 and the projection is rebuilt with the stored
				// ratio.
				if (movedFov == 0.0f || lastMovedFov == movedFov) {
					gl.glMatrixMode(GL10.GL_MODELVIEW);
					gl.glLoadIdentity();
				} else {
					fov += movedFov;
					
					if(fov<70){
						fov=70;
					}
					if(fov>120){
						fov=120;
					}
					
					gl.glMatrixMode(GL10.GL_PROJECTION);
					gl.glLoadIdentity();
					GLU.gluPerspective(gl, fov, ratio, 0.01f, 10.0f);

					gl.glMatrixMode(GL10.GL_MODELVIEW);
				}
				GLU.gluLookAt(gl, 0, 0, 0, 0, 0, 0, 0, 1, 0);
				
				// The push and pop keep the tilt and pan rotations confined to this frame.
				gl.glPushMatrix();
				
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				
				gl.glLoadIdentity();
				
				// 绕X、Y 轴旋转
				gl.glRotatef(tilt, 1, 0, 0);
				gl.glRotatef(pan, 0, 1, 0);
				
				body.render(gl);
				gl.glPopMatrix();
			}
			// Measured even when no body is set, so the loop's sleep cap keeps adapting.
			renderTime = SystemClock.currentThreadTimeMillis() - time;
		}
	}

	/**
	 * running is cleared before notifyAll so that the woken loop exits instead of parking again.
	 * The auto-pan callback is removed and the body is released; with renderThread null, later
	 * surfaceCreated calls start nothing.
	 */
	public void destroy() {
		running = false;
		closeHandler();
		if (renderThread != null) {
			try {
				synchronized (lock) {
					lock.notifyAll();
				}
				renderThread.interrupt();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		renderThread = null;
		if (panoBody != null) {
			panoBody.destroy();
			panoBody = null;
		}
	}

	public void destroyBody() {
		if (panoBody != null) {
			panoBody.destroy();
			panoBody = null;
		}
	}
	
	public void setPanoBody(IBody panoBody){
		this.panoBody = panoBody;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Touches are swallowed until onSurfaceCreated has set glInited, because width and height
		// are not yet known.
		if(!glInited){
			return true;
		}
		// get pointer location
		float x = e.getX();
		float y = e.getY();

		switch (e.getAction()) {
		// 按下
		case MotionEvent.ACTION_DOWN:
			// A finger cancels any pending or running auto pan.
			closeHandler();

			// save position
			initX = x;
			initY = y;
			downed = true;
			// maybeTap marks a possible tap; any move over 5 px or a second finger clears it.
			maybeTap = true;
			// Stops setAutoImage from overwriting the view while the user drags.
			run = false;
			break;

		case MotionEvent.ACTION_UP:
			// In auto mode no auto pan is scheduled after the finger lifts.
			if (auto) {
			} else {
				openHandler();
			}

			downed = false;
			lastDistance = 0;
			if (doubleMov) {
				doubleMov = false;
			}

			// In play mode lifting the finger ends play; otherwise the parked loop is woken so the
			// last drag delta coasts and decays.
			if (play) {
				stop();
			} else {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
			// A tap while barsHidden is set calls execute(true), then viewshow calls execute(false)
			// after 5 s and sets barsHidden again.
			if (maybeTap && barsHidden) {
				barsHidden = false;
				call.execute(true);
				handler.postDelayed(viewshow, 5000);
			}
			break;
		// 移动
		case MotionEvent.ACTION_MOVE:
			run = false;
			closeHandler();

			if (e.getPointerCount() == 2) {
				float x1 = e.getX(0);
				float x2 = e.getX(1);
				float y1 = e.getY(0);
				float y2 = e.getY(1);
				doubleMov = true;
				double distance = ((x2 - x1) * (x2 - x1) + (y2 - y1)
						* (y2 - y1));
				distance = Math.sqrt(distance);
				maybeTap = false;
				if (lastDistance == 0) {

				} else {
					// Spreading the fingers makes movedFov negative and narrows fov to zoom in:
					// going from 200 to 250 px gives -10 degrees.
					movedFov = (lastDistance - distance) / 5.0;
					requestRender();
				}
				lastDistance = distance;
				break;
			}
			// After a pinch, single-finger moves are ignored until the finger lifts, so the
			// remaining finger does not jump the view.
			if (doubleMov) {
				break;
			}
			// setup
			movedX = x - initX;
			movedY = y - initY;
			pan -= movedX * fov / width;
			tilt -= movedY * fov / height;
			initX = x;
			initY = y;

			if (Math.abs(movedX) > 5 || Math.abs(movedY) > 5) {
				maybeTap = false;
			}

			while (pan > 360.0f) {
				pan -= 360.0f;
			}
			while (pan < 0.0f) {
				pan += 360.0f;
			}
			if (tilt < -90.0f) {
				tilt = -90.0f;
			}
			if (tilt > 90.0f) {
				tilt = 90.0f;
			}
			requestRender();
		}
		return true;
	}

	public void openHandler() {
		// Auto pan begins 3 s after this call and then repeats itself.
		handler.postDelayed(runnable, 3000);
	}

	public void closeHandler() {
		handler.removeCallbacks(runnable);
	}
	
	public void openHandler2() {
		handler.postDelayed(viewshow, 5000);
	}

	public void closeHandler2() {
		handler.removeCallbacks(viewshow);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		Log.e("RenderView", "surfaceCreated");
		running = true;
		// A Java thread starts only once, so each start takes a new one on the same loop; after
		// destroy the field is null and nothing starts.
		if (renderThread == null) {
		} else if (!renderThread.isAlive()) {
			renderThread = new Thread(renderLoop);
			renderThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		Log.e("RenderView", "surfaceDestroyed");
		running = false;
		// Wakes a parked thread so it sees running is false and leaves the loop.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public ControllerListener getControllerListener() {
		return controllerListener;
	}

	public void setControllerListener(ControllerListener controllerListener) {
		this.controllerListener = controllerListener;
	}

	public interface ControllerListener {
		void started(RenderView view);

		void stopped(RenderView view);
	}

	
	/**
	 * Set on the GL thread in onSurfaceCreated and read on the UI thread in onTouchEvent.
	 */
	private boolean glInited=false;
	
	public void setAutoImage(double pitch, double yaw, double roll) {
		// In auto mode pan and tilt follow the sensor through the stored offsets; otherwise the
		// offsets are refreshed so auto mode resumes from the current view. With pan 30 and yaw
		// 100, yawOffset becomes 70; a later yaw of 110 gives pan 40.
		if (!downed && auto && run){
			pan =(float) (yaw-yawOffset);
			// pitchOffset minus pitch, so a rising pitch lowers tilt.
			tilt = (float) (pitchOffset-pitch);
			
			while (pan > 360.0f) {
				pan -= 360.0f;
			}
			while (pan < 0.0f) {
				pan += 360.0f;
			}
			if (tilt < -90.0f) {
				tilt = -90.0f;
			}
			if (tilt > 90.0f) {
				tilt = 90.0f;
			}

			requestRender();
			return;
		}
		// remember the offset between sensor and view orientation
		yawOffset = yaw-pan;
		// With tilt 10 and pitch 5, pitchOffset becomes 15, and a later pitch of 0 in auto mode
		// gives tilt 15.
		pitchOffset = tilt+pitch;
	}

}
