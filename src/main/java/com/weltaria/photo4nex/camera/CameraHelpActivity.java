/*
 * Shows a help page that plays an entry animation when it opens and closes itself on the first tap
 * it receives.
 */
package com.weltaria.photo4nex.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.weltaria.photo4nex.R;

/**
 * How to take the four shots: the chelper1 page, brought in by the camera_help animation. A tap
 * anywhere closes it.
 */
public class CameraHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root is kept so that the animation and the tap listener go on the page itself rather
		// than on the window's frame.
		View view = getLayoutInflater().inflate(R.layout.chelper1, null);
		setContentView(view);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.camera_help));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
