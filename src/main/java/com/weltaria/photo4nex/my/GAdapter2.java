/*
 * Feeds a GridView with one cell per TourView, showing the tour's face image, name and pano count.
 * Cells are reused through a ViewHolder kept in the view tag. Each cell's ImageView is also tagged
 * with the tour uuid, so the asynchronous image callback can find the right cell in gview even
 * after scrolling has rebound it.
 */
package com.weltaria.photo4nex.my;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.entity.TourView;
import com.weltaria.photo4nex.utils.AsyncImageLoader;

import java.util.List;

public class GAdapter2 extends BaseAdapter {
	private Context context;
	private List<TourView> tours;
	/**
	 * The image callback searches this grid by uuid tag, so it must be the GridView this adapter
	 * feeds.
	 */
	public GridView gview;
	private LayoutInflater inflater;
	private AsyncImageLoader asyncImageLoader;

	public GAdapter2(Context context, List<TourView> tours,
			GridView gview) {
		this.context = context;
		this.tours = tours;
		this.gview = gview;
		inflater = LayoutInflater.from(context);
		asyncImageLoader = new AsyncImageLoader(context);
	}

	@Override
	public int getCount() {

		return tours.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the TourView, so callers that want the tour must
		// index the list themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_layout, parent,
					false);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.tourName);
			holder.count = (TextView) convertView.findViewById(R.id.tourCount);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
			// a load callback may have set the image source for the tour shown before
			holder.image.setImageDrawable(null);
		}
		final String uuid = tours.get(position).getUuid();
		// Retagging a reused cell with the new uuid means a late callback for its previous tour
		// can no longer find it through findViewWithTag.
		holder.image.setTag(uuid);
		Drawable cachedImage = asyncImageLoader.loadDrawableNet(tours
				.get(position).getTourFacePano(),
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// Looks the view up by uuid instead of capturing holder, because the
						// holder may show another tour by the time the image arrives; with no
						// matching view the image is dropped.
						ImageView imgview = (ImageView) gview
								.findViewWithTag(uuid);
						if (imgview != null)
							imgview.setImageDrawable(imageDrawable);
					}
				});
		// A null return from the loader shows the placeholder thumbnail as the background.
		if (cachedImage == null)
			holder.image.setBackgroundResource(R.drawable.roam_thumbnail);
		else
			holder.image.setBackgroundDrawable(cachedImage);

		holder.name.setText(tours.get(position).getTourName());
		holder.count.setText(context
				.getString(R.string.tour_panocount, tours.get(position).getPanoCount()));

		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView name;
		TextView count;
	}
}
