/*
 * Turns an ImageView's drawn image by a stored angle about the view centre; setDegree stores the
 * angle and redraws.
 */
package com.weltaria.photo4nex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is drawn turned about the view's centre. The background is not turned.
 */
public class RotateImageView extends ImageView {
	private int degree;

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Degrees clockwise; any value, negative or past 360, turns the image as the canvas does.
	 */
	public void setDegree(int degree) {
		this.degree = degree;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The rotation is undone after the image is drawn, so whatever is drawn on this canvas
		// after onDraw is not turned.
		canvas.save();
		canvas.rotate(degree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
