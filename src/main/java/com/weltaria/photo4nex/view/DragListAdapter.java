/*
 * Binds a list of PanoNet items to rows of the pano_item layout, showing name, thumbnail, shoot
 * time and upload status. Recycled rows keep their child views in a ViewHolder stored as the row's
 * tag. Thumbnails load through AsyncImageLoader, and the callback looks up the target ImageView in
 * the ListView by the URL tag. exchange reorders the backing list in place and refreshes the list;
 * MyDragListView calls it while a row is dragged.
 */
package com.weltaria.photo4nex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.entity.PanoNet;
import com.weltaria.photo4nex.utils.AsyncImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 全景球列表视图适配器
 * @ClassName: DragListAdapter
 */
public class DragListAdapter extends BaseAdapter {

	// 上下文对象
	private Context mContext;
	
	/**
	 * Kept so the thumbnail callback can search the list's rows for the ImageView tagged with the
	 * loaded URL.
	 */
	private ListView listview;
	//列表视图符加载类
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Stored as passed in, so exchange reorders the caller's list too.
	 */
	private List<PanoNet> PanoViews;
	/**
	 * Scratch fields overwritten on every getView call; they hold no state between rows.
	 */
	private PanoNet panoview;
	private ViewHolder viewCache;
	/**
	 * Current four-digit year, computed once in the constructor and compared with the start of
	 * each shoot time.
	 */
	private String date;

	/**
	 * Caches a row's four child views so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		private TextView panoname;
		private ImageView panoimage;
		private TextView panotime;
		private TextView panoup;
	}

	public DragListAdapter(Context context, ListView listView, List<PanoNet> PanoViews) {
		this.mContext = context;
		this.listview = listView;
		this.PanoViews = PanoViews;
		asyncImageLoader = new AsyncImageLoader(context);
		SimpleDateFormat tempDate = new SimpleDateFormat("yyyy");
		date = tempDate.format(new java.util.Date());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// 引入全景球视图组件
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.pano_item, null);
			// The holder is attached to the row with setTag, so a later recycle of this row gets
			// it back from getTag.
			viewCache = new ViewHolder();
			// 初始化组件中的控件
			viewCache.panoname = (TextView) convertView
					.findViewById(R.id.panoname);
			viewCache.panoimage = (ImageView) convertView
					.findViewById(R.id.panoimage);
			viewCache.panotime = (TextView) convertView
					.findViewById(R.id.panotime);
			viewCache.panoup = (TextView) convertView
					.findViewById(R.id.panoupload);
			convertView.setTag(viewCache);
		} else {
			// 视图组件非空时重用
			viewCache = (ViewHolder) convertView.getTag();
			// 重置组件的属性
			resetViewHolder(viewCache);
		}
		// 获取列表项相关信息
		panoview = PanoViews.get(position);
		// 设置全景球名称
		viewCache.panoname.setText(panoview.getPanoName());
		// The URL tag is what findViewWithTag matches in the callback; a recycled row gets the new
		// row's URL here, so a late result for an old URL finds no view.
		viewCache.panoimage.setTag(panoview.getThumbnail());
		//使用Asynchronously load thumbnails
		Drawable cacheImage = asyncImageLoader.loadDrawableNet(panoview.getThumbnail(),
				new AsyncImageLoader.ImageCallback() {
					//缩略图异步加载回调
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// 获取图像视图组件
						ImageView imageViewByTag = (ImageView) listview
								.findViewWithTag(imageUrl);
						// 设置缩略图
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		// A null result shows the placeholder thumbnail until the callback, if it runs, sets the
		// loaded image.
		if (cacheImage == null) {
			viewCache.panoimage.setImageResource(R.drawable.pano_thumbnail);
		} else {
			viewCache.panoimage.setImageDrawable(cacheImage);
		}
		//设置全景球的拍摄时间
		if (panoview.getShootTime().substring(0, 4).equals(date)) {
			// When the first four characters match the current year, substring(5) drops the year
			// and the one character after it.
			viewCache.panotime.setText(panoview.getShootTime().substring(5));
		} else {
			viewCache.panotime.setText(panoview.getShootTime());
		}
		//同步编辑状态
		if (panoview.getUploaded() == -1) {
			// Codes -1, 1 or 2, and 3 pick one of three strings; any other value keeps the text
			// set by resetViewHolder or the layout.
			viewCache.panoup.setText(mContext.getString(R.string.pano_faile));
		} else if (panoview.getUploaded() == 2 || panoview.getUploaded() == 1) {
			viewCache.panoup.setText(mContext.getString(R.string.pano_sync));
		} else if (panoview.getUploaded() == 3) {
			viewCache.panoup.setText(mContext.getString(R.string.pano_yes));
		}
		
		return convertView;
	}

	/**
	 * Clears a recycled row before it is rebound, so no text or image from its previous item
	 * remains.
	 */
	protected void resetViewHolder(ViewHolder viewCache) {
		viewCache.panoname.setText(null);
		viewCache.panoimage.setImageDrawable(null);
		viewCache.panotime.setText(null);
		// Status text falls back to pano_yes, which is what shows for status codes getView does
		// not match.
		viewCache.panoup.setText(mContext.getString(R.string.pano_yes));
	}
	
	/**
	 * 拖动列表条目
	 * @param dragIndex 拖动源位置
	 * @param dropIndex 目标位置
	 */
	public void exchange(int dragIndex, int dropIndex) {
		//获取拖动对象
		PanoNet dragObject = PanoViews.get(dragIndex);
		//删除源位置对象
		PanoViews.remove(dragIndex);
		//添加至目标位置
		PanoViews.add(dropIndex, dragObject);
		// Example: [A, B, C] with exchange(0, 2) removes A to give [B, C], then inserts at 2 to
		// give [B, C, A]; the notify makes the list redraw in that order.
		this.notifyDataSetChanged();
	}

	// 获取PanoViews的大小，也就是列表条目（全景球id）的个数
	public int getCount() {
		// The row count comes straight from the backing list, so it follows every exchange.
		return PanoViews.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	

}
