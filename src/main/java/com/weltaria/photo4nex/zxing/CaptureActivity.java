/*
 * Opens the back camera on resume, shows its preview on the layout's surface and decodes single
 * preview frames as QR codes until one is read. The text found goes to ActivateTask, which asks
 * AccountService to activate it with the account's ID and user key, updates the app's lens state
 * on success and always finishes the screen. Camera and surface arrive in either order, so both
 * onResume and surfaceCreated call startPreview, which proceeds only once both are present.
 */
package com.weltaria.photo4nex.zxing;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.weltaria.photo4nex.AbstractActivity;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.entity.CodeLens;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.IResult;
import com.weltaria.photo4nex.utils.NetworkWeakAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans a lens code's QR code with the back camera and activates it for the account. Preview
 * frames are asked for one at a time; a frame without a code asks for the next. A code found is
 * sent to the server, and the screen closes with the answer.
 */
public class CaptureActivity extends AbstractActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private AccountService accountService = new AccountService();
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	/**
	 * One reader serves every frame; onPreviewFrame resets it after each attempt.
	 */
	private QRCodeReader reader = new QRCodeReader();

	/**
	 * On success the account gets a lens of type "1", which opens the camera tab, and the user row
	 * is saved.
	 */
	class ActivateTask extends NetworkWeakAsyncTask<Object, Void, Void, CaptureActivity> {

		public ActivateTask(CaptureActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(CaptureActivity target, Object... params) {
			// The code is the only parameter: the QR text passed by onPreviewFrame.
			String code = (String) params[0];
			try {
				IResult result = accountService.activate(code, app.getAccountID(), app.getUserKey());
				if (result.getRetState() == 1) {
					// Replaces the whole lens list with this one lens.
					List<CodeLens> list = new ArrayList<CodeLens>();
					CodeLens lens = new CodeLens();
					lens.setLensType("1");
					list.add(lens);
					app.setCameraLensList(list);
					app.setLens(true);
					target.saveAccount(true);
					target.toast(getString(R.string.user_activation_sucess));
				} else {
					target.toast(getString(R.string.user_activation_failed) + "\n" + result.getMessage());
				}
			} catch (Exception e) {
				target.toast(getString(R.string.nonetwork));
			}
			// Reached on success, on refusal and on a network failure alike.
			target.finish();
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxing);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceView.getHolder().addCallback(this);
		// Needed for a camera preview before Android 3.0; ignored since.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		Button cancel = (Button) findViewById(R.id.btn_cancel_scan);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open() with no argument opens the first back-facing camera; onPause releases it
		// again.
		camera = Camera.open();
		// The screen is portrait and the back camera's sensor landscape.
		camera.setDisplayOrientation(90);
		// Set before the preview starts so that the first frame is delivered; a one-shot callback
		// fires once and must be renewed.
		camera.setOneShotPreviewCallback(this);
		startPreview();
	}

	@Override
	protected void onPause() {
		camera.stopPreview();
		camera.release();
		// Cleared so a later startPreview does nothing until onResume opens a camera again.
		camera = null;
		super.onPause();
	}

	private void startPreview() {
		if (camera != null && surfaceHolder != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so startPreview waits for the next surfaceCreated.
		surfaceHolder = null;
	}

	/**
	 * Decodes the frame (the camera's default NV21, whose first width x height bytes are the
	 * luminance) as a QR code.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop is the whole frame, not mirrored: a 640 x 480 preview gives a luminance source
		// over its first 307200 bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// No new frame is requested after a hit, so scanning stops while the activation runs.
			new ActivateTask(this).execute(result.getText());
		} catch (ReaderException e) {
			// ReaderException covers a code not found as well as checksum and format failures;
			// each of them asks for the next frame.
			camera.setOneShotPreviewCallback(this);
		} finally {
			reader.reset();
		}
	}
}
