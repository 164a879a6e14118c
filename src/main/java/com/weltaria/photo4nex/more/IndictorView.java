/*
 * Draws a horizontal row of dots near the bottom of the view, the selected one red and the rest
 * light gray. init(count, width) must be called before drawing, and setCurentCircleNumber picks
 * the selected dot by 1-based index. draw recreates its paints each time and then invalidates, so
 * the view keeps redrawing and picks up selection changes.
 */
package com.weltaria.photo4nex.more;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class IndictorView extends View {
	/**
	 * 数字圆点的半径
	 */
	private int radius = 6;
	/**
	 * 数字圆点之间的间距
	 */
	private int padding = 50;
	/**
	 * 圆点的个数
	 */
	private int circleNumber;
	/**
	 * 当前选中圆点
	 */
	private int curentCircleNumber = 1;
	/**
	 * 整个控件的宽度
	 */
	private float motionWidth;
	/**
	 * 当前圆点的画笔
	 */
	private Paint fontPaint;
	/**
	 * Paint for the unselected dots. Both paints stay null until the first draw.
	 */
	private Paint backPaint;

	private void init() {
		this.fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.fontPaint.setStyle(Paint.Style.FILL);
		this.fontPaint.setColor(Color.RED);
		this.backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.backPaint.setStyle(Paint.Style.FILL);
		this.backPaint.setColor(Color.LTGRAY);
	}

	/**
	 * A circleNumber of 0 draws no dots. motionWidth sets the horizontal span from which the dot
	 * positions are computed.
	 */
	public void init(int circleNumber, float motionWidth) {
		this.circleNumber = circleNumber;
		this.motionWidth = motionWidth;
	}


	public IndictorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndictorView(Context context) {
		super(context);
	}


	@Override
	public void draw(Canvas canvas) {
		init();
		// The dot centre y is the view height minus the top padding minus the dot diameter.
		int temp = (getHeight() - getPaddingTop() - radius * 2);

		for (int i = 1; i <= circleNumber; i++) {
			if (this.curentCircleNumber == i) {
				// With the default radius and padding, dot i sits at (motionWidth - (12*(n-i) +
				// 50*(n-i-1)))/2 + 10, so neighbouring dots are 31 px apart. For n=5 and width
				// 1080, dot 1 is at 451 and dot 5 is at 575.
				canvas.drawCircle(((motionWidth - (radius * 2 * (circleNumber - i) + padding * (circleNumber - i - 1))) / 2)+10, temp, radius, fontPaint);
			} else {
				if (canvas==null) {
					Log.i("mwh", "canvas");
				}else if (backPaint==null) {
					Log.i("mwh", "backPaint");
				}
				canvas.drawCircle(((motionWidth - (radius * 2 * (circleNumber - i) + padding * (circleNumber - i - 1))) / 2)+10, temp, radius, backPaint);
			}			
		}
		super.draw(canvas);
		this.invalidate();  
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// With the defaults and 5 dots, temp is 5 - 12 = -7, so the wanted width is 60 - 28 +
			// 1 = 33, plus horizontal padding.
			float temp = circleNumber - 2 * radius;
			result = (int) (getPaddingLeft() + getPaddingRight() + circleNumber
					* 2 * radius + temp * (circleNumber - 1) + 1);
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	/**
	 * 测量控件高度
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// With radius 6, the wanted height is 25, plus vertical padding.
			result = 4 * radius + getPaddingTop() + getPaddingBottom() + 1;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	/**
	 * An index outside 1..circleNumber leaves every dot gray.
	 */
	public void setCurentCircleNumber(int i) {
		this.curentCircleNumber = i;
	}

}
