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

/**
 * Grid of tours showing each tour's cover, name and panorama count, plus a marker for tours whose
 * Uploaded is 0.
 */
public class GAdapter extends BaseAdapter {

	private Context context;
	private AsyncImageLoader asyncImageLoader;
	private List<TourView> tours;
	private LayoutInflater inflater;

	public GridView gview;

	public GAdapter(Context c, List<TourView> tours, GridView gview) {
		context = c;
		this.tours = tours;
		this.gview = gview;
		inflater = LayoutInflater.from(c);
		asyncImageLoader = new AsyncImageLoader(c);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return tours.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the TourView.
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	class ViewHolder {

		ImageView isup;
		TextView  name;
		TextView count;
		ImageView image;
	}

	// builds the grid cell for one tour
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			 holder = new ViewHolder();
			 convertView = inflater.inflate(R.layout.list_item_layout, parent,
					false);
			 holder.image = (ImageView) convertView.findViewById(R.id.image);
			 holder.isup = (ImageView) convertView.findViewById(R.id.up);
			 holder.name = (TextView) convertView.findViewById(R.id.tourName);
			 holder.count = (TextView) convertView.findViewById(R.id.tourCount);
			 convertView.setTag(holder);
		 } else {
			 holder = (ViewHolder)convertView.getTag();
			 resetViewHolder(holder);
		 }
			// Tags the cell with the tour uuid, not the image URL, so the callback looks the cell
			// up by the uuid of the tour it loaded, even if the list has changed since.
			final String uuid = tours.get(position).getUuid();
			holder.image.setTag(uuid);
			Drawable cachedImage = asyncImageLoader.loadDrawableNet(
					tours.get(position).getTourFacePano(), new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) gview
									.findViewWithTag(uuid);
							if (imageViewByTag != null) {
								 imageViewByTag
										.setImageDrawable(imageDrawable);
							}
						}
					});
			if (cachedImage == null) {
				// Cover images go to the background, not the image source.
				holder.image.setBackgroundResource(R.drawable.roam_thumbnail);
			} else {
				holder.image.setBackgroundDrawable(cachedImage);
			}
		 
		 holder.name.setText(tours.get(position).getTourName());
		 holder.count.setText(context.getString(R.string.tour_panocount, tours.get(position).getPanoCount()));
		 if(tours.get(position).getUploaded()==0){
			 holder.isup.setVisibility(View.VISIBLE);
		 }
			return convertView;
	}
	/**
	 * getView always rewrites name, count and the image's background; the image source a load
	 * callback may have set, and isup, are cleared here.
	 */
	private void resetViewHolder(ViewHolder holder) {
		holder.isup.setVisibility(View.GONE);
		holder.image.setImageDrawable(null);
	}

}
