/*
 * Draws a two-state switch from three decoded bitmaps and flips it on each click, reporting the
 * new state to one listener. setImageResource must run before measuring and drawing, since both
 * read the bitmaps. setSwitchState changes the state silently, while a click both redraws and
 * notifies.
 */
package com.weltaria.photo4nex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn from three images: the background for the current state and the knob at
 * the right (on) or the left (off). A tap toggles it and tells the listener.
 */
public class MySlipSwitch extends View {
	private Bitmap switchOnBg, switchOffBg, switchKnob;
	private boolean isSwitchOn = false;
	private OnSwitchListener onSwitchListener;

	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Makes a tap end in performClick, which is where the state flips.
		setClickable(true);
	}

	public void setImageResource(int switchOnBkg, int switchOffBkg, int switchKnob) {
		switchOnBg = BitmapFactory.decodeResource(getResources(), switchOnBkg);
		switchOffBg = BitmapFactory.decodeResource(getResources(), switchOffBkg);
		this.switchKnob = BitmapFactory.decodeResource(getResources(), switchKnob);
		// The measured size comes from the on image, so new images need a new layout as well as a
		// redraw.
		requestLayout();
		invalidate();
	}

	/**
	 * Sets the state without telling the listener.
	 */
	public void setSwitchState(boolean switchState) {
		isSwitchOn = switchState;
		invalidate();
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		onSwitchListener = listener;
	}

	@Override
	public boolean performClick() {
		isSwitchOn = !isSwitchOn;
		invalidate();
		if (onSwitchListener != null) {
			// Called after the flip, so the listener receives the state now shown.
			onSwitchListener.onSwitched(isSwitchOn);
		}
		return super.performClick();
	}

	/**
	 * Sized by the background image, so setImageResource must come before the first layout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(switchOnBg.getWidth(), widthMeasureSpec),
				resolveSize(switchOnBg.getHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bg = isSwitchOn ? switchOnBg : switchOffBg;
		canvas.drawBitmap(bg, 0, 0, null);
		// The knob sits flush right when on: a 100 px background and a 40 px knob give left 60.
		int left = isSwitchOn ? bg.getWidth() - switchKnob.getWidth() : 0;
		int top = (bg.getHeight() - switchKnob.getHeight()) / 2;
		canvas.drawBitmap(switchKnob, left, top, null);
	}

	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}
}
