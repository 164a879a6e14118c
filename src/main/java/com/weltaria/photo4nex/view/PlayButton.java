/*
 * Compound button that inflates the play_button layout into itself and passes image and text calls
 * on to the inner ImageView and TextView.
 */
package com.weltaria.photo4nex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltaria.photo4nex.R;

/**
 * 分享或播放按钮
 * @ClassName: PlayButton
 */
public class PlayButton extends LinearLayout {
	private ImageView mButtonImage = null;
	private TextView mButtonText = null;
	
	public PlayButton(Context context) {
		super(context);
	}
	
	public PlayButton(Context context, AttributeSet attrs) {
		// Only this constructor inflates the children; the other one leaves both fields null.
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as the root, the inflated views become children of this layout, so
		// findViewById finds them.
		mInflater.inflate(R.layout.play_button, this);
		mButtonImage = (ImageView) findViewById(R.id.myimg2);
		mButtonText = (TextView) findViewById(R.id.mytext2);
	}
	
	/**
	 * Overrides LinearLayout's version, so the background goes on the inner image, not on this
	 * layout.
	 */
	public void setBackgroundResource(int resID) {
		mButtonImage.setBackgroundResource(resID);
	}
	
	public void setText(int resourceID) {
		mButtonText.setText(resourceID);
	}
	
	public void setTextColor(int color) {
		mButtonText.setTextColor(color);
	}
	
	public void setText(String text) {
		mButtonText.setText(text);
	}
	
	public CharSequence getText() {
		return mButtonText.getText();
	}

	
}
