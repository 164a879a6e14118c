/*
 * Extends ListView so a row can be dragged to a new place by pressing on or left of its thumbnail.
 * On ACTION_DOWN it snapshots the row into a bitmap and floats it in a separate window added
 * through WindowManager. Move events then shift that window, find the row under the finger, ask
 * the DragListAdapter to move the item there, and scroll the list near its top and bottom thirds.
 * UP or CANCEL removes the window. The finger offset and screen offset found on DOWN are reused by
 * every later move, and the adapter must be a DragListAdapter.
 */
package com.weltaria.photo4nex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.weltaria.photo4nex.R;

/**
 * 自定义List视图组件类
 * @ClassName: MyDragListView
 */
public class MyDragListView extends ListView{
	//名称 WINDOW_MANAGER
	private WindowManager mWindowManager;
	//布局参数
	private WindowManager.LayoutParams mLayoutParams;
	//拖动图像视图组件
	private ImageView dragImageView;
	//拖动源位置
	private int dragSrcPosition;
	//当前位置
	private int dragPosition;
	/**
	 * Index where the dragged item sits in the adapter right now; each exchange in update moves it
	 * on, so the next move starts from there.
	 */
	private int ItemIndex;
	//拖动
	private int dragPoint;
	//拖动偏移量
	private int dragOffset;
	//向上卷轴
	private int upScollBounce;
	/**
	 * Lower scroll threshold, two thirds of the list height, set on ACTION_DOWN.
	 */
	private int downScrollBounce;
	//步频存当前
	private int current_step;
	//步频
	private static final int step = -1;
	
	public MyDragListView(Context context) {
		super(context);
	}
	
	//视图列表初始化分别调用
	public MyDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyDragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 截取事件后处理手势事件
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Coordinates are truncated to int pixels relative to this list.
		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		// Only ACTION_DOWN sets up drag state; every other action goes to ListView's own
		// interception.
		if (action == MotionEvent.ACTION_DOWN) {
			//根据(x,y)坐标获取所点击项的位置
			int position = pointToPosition(x, y);
			dragSrcPosition = position;
			dragPosition = position;
			ItemIndex = position;
			// A touch outside any row starts no drag.
			if (dragPosition == INVALID_POSITION) {
				//参数事件的处理
				return super.onInterceptTouchEvent(ev);
			}
			//获取当前可见区域的视图列表项
			ViewGroup itemView = (ViewGroup) getChildAt(dragPosition - getFirstVisiblePosition());
			//获取列表被点击项(x,y)坐标
			dragPoint = y - itemView.getTop();
			//视图列表和屏幕的Y轴偏移量
			dragOffset = (int) (ev.getRawY() - y);
			//获取全景球缩略图
			View dragger = itemView.findViewById(R.id.panoimage);
			// A drag only starts when x lies left of the thumbnail's right edge.
			if (dragger != null && x < dragger.getRight()) {
				//设置上下卷屏边距
				upScollBounce = getHeight() / 3;
				// With a height of 900 the bounds are 300 and 600.
				downScrollBounce = getHeight() * 2 / 3;
				//设置绘图缓存有效
				itemView.setDrawingCacheEnabled(true);
				//获取绘图缓存
				Bitmap bitmap = Bitmap.createBitmap(itemView.getDrawingCache(true));
				itemView.setDrawingCacheEnabled(false);
				startDrag(bitmap, y);
			}
		}else {
			//参数事件的处理
			return super.onInterceptTouchEvent(ev);
		}
		return false;
	}

	//开始拖动事件
	private void startDrag(Bitmap bitmap, int y) {
		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.gravity = Gravity.TOP;
		mLayoutParams.x = 0;
		// Places the float's top where the row's top is on screen: with the numbers above, 230 -
		// 30 + 100 = 300.
		mLayoutParams.y = y - dragPoint + dragOffset;
		mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Not focusable or touchable, so touches still reach the list below; layout in screen
		// makes y count from the screen top.
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		mLayoutParams.windowAnimations = 0;
 
		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(bitmap);
		//创建窗体的名字在此为  WINDOW_MANAGER
		mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// The window stays until stopDrag removes it.
		mWindowManager.addView(imageView, mLayoutParams);
		dragImageView = imageView;
	}
	
	/**
	 * 事件触发
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		// While a drag is active, every event is used here. UP, or CANCEL when a parent takes the
		// gesture, only removes the floating image.
		if(dragImageView != null && dragPosition != INVALID_POSITION) {
			int action = ev.getAction();
			switch (action) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					int upY = (int) ev.getY();
					// Clearing the float ends drag mode, so later events go back to ListView.
					stopDrag();
				break;
				case MotionEvent.ACTION_MOVE:
					int moveY = (int) ev.getY();
					onDrag(moveY);
				break;
			}
			// Every event is consumed while dragging, so ListView does not scroll or click on its
			// own.
			return true;
		}
		return super.onTouchEvent(ev);
	}
	
	//拖动事件
	private void onDrag(int y) {
		// A negative value means the row's top would lie above the list, so the float is then left
		// where it is.
		int drag_top = y - dragPoint;
		if (dragImageView != null && drag_top >= 0) {
			mLayoutParams.alpha = 0.5F;
			mLayoutParams.y = y - dragPoint + dragOffset;
			mWindowManager.updateViewLayout(dragImageView, mLayoutParams);
		}
		// Only the vertical position matters; between or outside rows the last found position is
		// kept.
		int tempPosition = pointToPosition(0, y);
		if (tempPosition != INVALID_POSITION) {
			dragPosition = tempPosition;
		}
		// The item is moved before scrolling, so the scroll keeps the row that now holds it in
		// view.
		update(dragPosition);
		doScroll(y);
	}
	
	private void update(int DropPosition) {
		// The cast makes a drag on any other adapter type throw ClassCastException.
		DragListAdapter adapter = (DragListAdapter)this.getAdapter();
		if (DropPosition < adapter.getCount() && dragImageView != null
				&& ItemIndex != DropPosition) {
			// Each call moves the item from its current index to the new row, so a long drag is a
			// series of single moves.
			adapter.exchange(ItemIndex, DropPosition);
			ItemIndex = DropPosition;
		}
	}
	
	/**
	 * Speed grows with distance past a bound. With height 900, y=100 gives (300-100-1)/10 = 19,
	 * and y=800 gives -(800-600-1)/10 = -19.
	 */
	private void doScroll(int y) {
		if (y < upScollBounce) {
			// Integer division makes the first 10 pixels past a bound give a step of 0.
			current_step = (upScollBounce - y - 1) / 10;
		} else if (y > downScrollBounce) {
			current_step = -(y - downScrollBounce - 1) / 10;
		} else {
			current_step = 0;
		}
		View view = getChildAt(dragPosition - getFirstVisiblePosition());
		int top = view.getTop() + current_step;
		// Keeping the row at its top plus the step scrolls the list: a positive step pushes rows
		// down and brings earlier rows into view.
		setSelectionFromTop(dragPosition, top);
	}
	
	//拖动列表项
	private void onDrog(int y) {
		//获取位置
		int tempPosition = pointToPosition(0, y);
		if (tempPosition != INVALID_POSITION) {
			dragPosition = tempPosition;
		}
		if (y < getChildAt(0).getTop()) {
			dragPosition = 0;
		} else if (y > getChildAt(getChildCount() - 1).getTop()) {
			dragPosition = getChildCount() - 1;
		}
		//判断拖动对象是否越界
		if (dragPosition < getAdapter().getCount()) {
			DragListAdapter adapter = (DragListAdapter)this.getAdapter();
			adapter.exchange(dragSrcPosition, dragPosition);
		}
	}
	
	/**
	 * 停止拖动事件
	 */
	private void stopDrag() {
		// The null check makes repeated UP or CANCEL events harmless.
		if (dragImageView != null) {
			//移除视图
			mWindowManager.removeView(dragImageView);
			dragImageView = null;
		}
	}
}
