/*
 * Forwards its surface lifecycle to the camera returned by camera(). The camera starts previewing
 * once both it and the surface exist, and stops holding a surface that is gone. Subclasses pick
 * the camera by overriding camera().
 */
package com.weltaria.photo4nex.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera preview of the four-shot capture screen: hands its surface to PanoCamera once the
 * surface exists, and takes it back when the surface goes.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// Needed for a camera preview before Android 3.0; ignored since.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * The camera this preview shows.
	 */
	PanoCamera camera() {
		return PanoCamera.instance();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera().setPreviewDisplay(holder);
	}

	/**
	 * Size changes are not passed on; the preview keeps running on the same surface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera().setPreviewDisplay(null);
	}
}
