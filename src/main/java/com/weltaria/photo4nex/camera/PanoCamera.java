/*
 * Shares one camera between the capture screen and its preview surface through a static instance.
 * open and release bracket the camera, and setPreviewDisplay supplies the surface; the preview
 * starts whenever both are present, in whichever order they arrive. takePicture asks for a JPEG,
 * and its callback numbers and saves the shot, restarts the preview and then reports to the screen
 * through shotSaved. shotNumber and shotSaved are the hooks a subclass replaces to change the
 * numbering and what follows a save.
 */
package com.weltaria.photo4nex.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.weltaria.photo4nex.CameraActivity;
import com.weltaria.photo4nex.entity.Constants;
import com.weltaria.photo4nex.utils.SDCardUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The back camera of the four-shot capture screen (CameraActivity). Each shot is written to
 * Photo4nex/FishEyeImages/Photo_<time>_<n>.jpg, n being the screen's picount, and the first of
 * a session also to a small Photo4nex/Thumbs/Photo_<time>.jpg; <time> is the first shot's
 * getTime() as yyyy-MM-dd_HH-mm-ss, the names the screen builds again when it saves or discards.
 */
public class PanoCamera {
	/**
	 * Created on the first call and kept for the life of the process; PanoCamera2 keeps an
	 * instance of its own.
	 */
	private static PanoCamera m_instance;
	private Camera camera;
	private SurfaceHolder holder;
	private WindowManager windowManager;
	/**
	 * True from takePicture until its picture arrives; further calls are ignored meanwhile.
	 */
	private boolean pending = false;
	/**
	 * Set only on shot 1, so later shots reuse it and every file of a session carries the same
	 * timestamp.
	 */
	private Date time;

	PanoCamera() {
	}

	public static PanoCamera instance() {
		if (m_instance == null) {
			m_instance = new PanoCamera();
		}
		return m_instance;
	}

	/**
	 * Read when the camera opens, to turn the preview to the screen's rotation.
	 */
	public void setWindowManager(WindowManager windowManager) {
		this.windowManager = windowManager;
	}

	/**
	 * The shots stay in the app folder, outside the media store, so the resolver is not needed.
	 */
	public void setContentResolver(ContentResolver contentResolver) {
	}

	public void open() {
		camera = Camera.open();
		// The back camera's sensor is mounted landscape (90 degrees from a portrait screen).
		int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
		// Display rotations 0..3 map to 90, 0, 270 and 180. For example, rotation 3 (270) gives
		// (90 - 270 + 360) % 360 = 180; adding 360 keeps the value from going negative.
		camera.setDisplayOrientation((90 - degrees + 360) % 360);
		// If the surface already exists the preview starts now; otherwise it waits for
		// setPreviewDisplay.
		startPreview();
	}

	public void release() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Cleared even without a camera, so a shot cut off by release does not block the next
		// takePicture.
		pending = false;
	}

	public void takePicture() {
		// Without a camera the call does nothing, and while a shot is in flight a further call is
		// dropped, not queued.
		if (camera == null || pending) {
			return;
		}
		pending = true;
		camera.takePicture(null, null, jpegCallback);
	}

	/**
	 * The time of the session's first shot; null before any shot.
	 */
	public Date getTime() {
		return time;
	}

	/**
	 * Called by the preview when its surface is created (a holder) or destroyed (null).
	 */
	void setPreviewDisplay(SurfaceHolder holder) {
		this.holder = holder;
		startPreview();
	}

	private void startPreview() {
		if (camera != null && holder != null) {
			try {
				// A failed surface hookup is only printed, and the preview is started anyway.
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.startPreview();
		}
	}

	/**
	 * The number of the shot being taken, 1 for the first of a session.
	 */
	int shotNumber() {
		// The camera keeps no count of its own; the number comes from the screen's picount.
		return CameraActivity.instance().picount;
	}

	/**
	 * Tells the screen a shot is saved; after the fourth it is closed, and its onDestroy saves the
	 * pano row.
	 */
	void shotSaved() {
		CameraActivity activity = CameraActivity.instance();
		// picount is read after the screen's takePicture has run, so the close test sees whatever
		// that call changed.
		activity.takePicture();
		activity.boolc = true;
		activity.progress.setVisibility(View.GONE);
		if (activity.picount > 4) {
			activity.onClose();
			activity.finish();
		}
	}

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			// Read once, so the file name and the thumbnail decision use the same number.
			int number = shotNumber();
			if (number == 1) {
				time = new Date();
			}
			// The pattern uses dashes and an underscore instead of colons, so names stay valid as
			// file names and sort in time order.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			String name = "Photo_" + sdf.format(time);
			SDCardUtil.writeFile(Constants.FILE_PROJECT + "/FishEyeImages", name + "_" + number
					+ ".jpg", new ByteArrayInputStream(data));
			if (number == 1) {
				SDCardUtil.writeFile(Constants.FILE_PROJECT + "/Thumbs", name + ".jpg",
						new ByteArrayInputStream(thumbnail(data)));
			}
			// Cleared before shotSaved, so the screen may ask for the next shot from inside that
			// call.
			pending = false;
			// Taking a picture stops the preview.
			camera.startPreview();
			shotSaved();
		}
	};

	/**
	 * The shot at an eighth of its width and height. Data that doesn't decode as an image is
	 * returned as it is, so the thumbnail is then a copy of the shot.
	 */
	private static byte[] thumbnail(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 8;
		// inSampleSize 8 shrinks each side eightfold while decoding, so 4000x3000 becomes 500x375
		// and the full image is never held as a bitmap.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			return data;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The pixels are freed at once, since only the compressed bytes are returned.
		bitmap.recycle();
		return out.toByteArray();
	}
}
