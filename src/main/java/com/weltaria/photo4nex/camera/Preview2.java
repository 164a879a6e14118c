/*
 * Only the camera() hook differs, so every surface callback reaches PanoCamera2's instance instead
 * of PanoCamera's.
 */
package com.weltaria.photo4nex.camera;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The camera preview of the single-shot capture screen, showing PanoCamera2.
 */
public class Preview2 extends Preview {

	public Preview2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	PanoCamera camera() {
		return PanoCamera2.instance();
	}
}
