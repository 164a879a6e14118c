/*
 * Walks the lens activation flow under Robolectric: after signing in, the User tab's chickac
 * button yields the intent that starts CaptureActivity, whose camera is read by reflection.
 * picture() draws an NV21 preview with or without a QR code, and frame() hands it to the one-shot
 * callback the screen registered. A blank frame must leave the screen scanning; a coded frame must
 * close it and show the refusal toast carrying the server's message, with no lens recorded.
 * Afterwards the chooser's camera4 button must start nothing, and a second capture screen must
 * finish on cancel alone.
 */
package com.weltaria.photo4nex.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.RadioButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weltaria.photo4nex.Host;
import com.weltaria.photo4nex.JtApplication;
import com.weltaria.photo4nex.MainTab;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.UserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Activating a lens by its QR code, from the User tab, with Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/** The camera delivers one preview frame to the callback the screen asked for (used once). */
	private static void frame(Camera camera, byte[] nv21) {
		// The shadow keeps the registered callback in a private field, read by reflection because
		// the test has to invoke it itself.
		Camera.PreviewCallback callback = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
		// Clearing before the call copies one-shot behaviour and keeps any callback the screen
		// registers again inside onPreviewFrame for the next frame.
		camera.setOneShotPreviewCallback(null);
		if (callback != null) {
			callback.onPreviewFrame(nv21, camera);
		}
		// Runs whatever the callback posted to the main looper before the caller checks the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A preview frame (NV21) at the camera's preview size showing the QR code of text, or nothing. */
	private static byte[] picture(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 is a full-size Y plane followed by interleaved V/U samples at half width and half
		// height, so a 640x480 preview needs 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// 128 in the chroma bytes means no colour; the loop below overwrites only the Y plane.
		java.util.Arrays.fill(nv21, (byte) 128);
		BitMatrix code = text == null ? null
				: new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules become luma 0 and everything else 255, so a null text gives a plain
				// white frame.
				nv21[y * size.width + x] = (byte) (code != null && code.get(x, y) ? 0 : 255);
			}
		}
		return nv21;
	}

	@Test
	public void scannedCodeReachesTheServerWhoseRefusalShowsAndTheCameraStaysLocked() throws Exception {
		Host.server();
		Host.install();
		Host.signIn("scanner");
		JtApplication app = (JtApplication) RuntimeEnvironment.getApplication();
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		((RadioButton) main.findViewById(R.id.radio_button4)).performClick();
		// The User tab runs inside MainTab's LocalActivityManager, so its views are reached
		// through the current child activity.
		UserActivity user = (UserActivity) main.getLocalActivityManager().getCurrentActivity();
		user.findViewById(R.id.chickac).performClick();
		// The scan intent is recorded on main, the parent, and is reused below to open the capture
		// screen a second time.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<CaptureActivity> scan = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		Camera camera = ReflectionHelpers.getField(scan.get(), "camera");

		frame(camera, picture(camera, null)); // no code in sight: it keeps scanning
		assertFalse(scan.get().isFinishing());
		assertNull(ShadowToast.getLatestToast());

		frame(camera, picture(camera, "LENS-2024-0001"));
		// Decoding and the server call are asynchronous, so the finish and the toast are each
		// waited for.
		Host.settle(() -> scan.get().isFinishing());
		Host.settle(() -> ShadowToast.getLatestToast() != null);
		// The toast is the user_activation_failed string, a newline, then the server's Msg for
		// lenscode_activate.
		assertEquals(app.getString(R.string.user_activation_failed) + "\nThis lens code cannot be activated",
				ShadowToast.getTextOfLatestToast());
		// The application's lens list stays "0" after a refused code.
		assertEquals("0", app.getCameraLensList());
		scan.pause().stop().destroy();

		((RadioButton) main.findViewById(R.id.radio_button3)).performClick();
		Activity chooser = main.getLocalActivityManager().getCurrentActivity();
		chooser.findViewById(R.id.camera4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The camera4 button starts no activity here and only shows play_nologgin.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(app.getString(R.string.play_nologgin), ShadowToast.getTextOfLatestToast());

		CaptureActivity again = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		// Cancel alone must finish the screen, without any frame being scanned.
		again.findViewById(R.id.btn_cancel_scan).performClick();
		assertTrue(again.isFinishing());
	}
}
