/*
 * Lists the account's panoramas whose upload state is above 1 and lets the user tap rows to pick
 * them for a tour, with the pick count shown in the title. Each resume reloads the rows from the
 * database. When a "panolist" extra came in, its local IDs are moved to the top in that order and
 * marked as picked. Picks are kept twice: per row in iselect, parallel to dataArray, and as
 * thumbnail strings in selected. The right button sends selected to DrapListActivity along with
 * the tour's uuid and ID. PanoViewAdapter draws each row from dataArray and iselect and flips both
 * when a row is tapped.
 */
package com.weltaria.photo4nex.my;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltaria.photo4nex.AbstractActivity;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.entity.PanoNet;
import com.weltaria.photo4nex.utils.AsyncImageLoader;
import com.weltaria.photo4nex.utils.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditPanoActivity extends AbstractActivity {
	private LinearLayout nosync;
	private PanoViewAdapter adapter;
	public ListView list;
	private Button localleft;
	private Button bedit;
	private TextView title;
	private String uuid;
	private String tourid;
	private String panolist;
	public int init = 0;
	public int state;
	
	public List<PanoNet> dataArray = new ArrayList<PanoNet>();
	/**
	 * Holds one flag per dataArray entry at the same index, so rows and flags must be added, moved
	 * and cleared together.
	 */
	public List<Boolean> iselect = new ArrayList<Boolean>();
	/**
	 * Thumbnails of the picked rows in the order they were picked; DrapListActivity receives this
	 * list as "list".
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	private AsyncImageLoader asyncImageLoader;
	private boolean hasUnsynced = false;
	/**
	 * Next free top slot while arrayOrder moves preselected rows up.
	 */
	private int mark = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		list = (ListView) this.findViewById(R.id.locallist);
		localleft = (Button) findViewById(R.id.localleft);
		bedit = (Button) findViewById(R.id.localright);
		title = (TextView) findViewById(R.id.title);
		nosync = (LinearLayout) findViewById(R.id.notosync);
		adapter = new PanoViewAdapter(this, dataArray,list);
		list.setAdapter(adapter);
		uuid = getIntent().getStringExtra("uuid");
		tourid = getIntent().getStringExtra("tourid");
		panolist = getIntent().getStringExtra("panolist");	
		localleft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bedit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing happens when no rows are picked, so DrapListActivity is only started
				// with a non-empty list.
				if(selected.size()!=0){
					Intent intent = new Intent(EditPanoActivity.this,DrapListActivity.class);
					// Lets a result set further on reach this screen's caller, since this screen
					// finishes.
					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					intent.putStringArrayListExtra("list", selected);
					intent.putExtra("uuid", uuid);
					intent.putExtra("tourid", tourid);
					startActivity(intent);
					finish();
				}
				
			}
		});
	}
	public void getFileDirfordb() {
		dataArray.clear();
		iselect.clear();
		// The picks are rebuilt with the flags: only panolist's entries are picked again.
		selected.clear();
		title.setText(getString(R.string.upload_select));
		DatabaseHelper medatabase = new DatabaseHelper(getApplicationContext());
		try {
			// Only rows with Uploaded above 1 are listed. Any other row only sets hasUnsynced,
			// which shows the nosync notice.
			Cursor c = medatabase.queryPano2(app.getAccountID());
			while (c.moveToNext()) {
				String name = c.getString(c.getColumnIndex("PanoName"));
				String url = c.getString(c.getColumnIndex("Thumbnail"));
				String path = c.getString(c.getColumnIndex("PanoPath"));
				String time = c.getString(c.getColumnIndex("ShootTime"));
				String guid = c.getString(c.getColumnIndex("Guid"));
				String id = c.getString(c.getColumnIndex("LocalPanoID"));
				int upload=c.getInt(c.getColumnIndex("Uploaded"));
				if(upload >1 ){
					dataArray.add(new PanoNet(name, time, url,path,guid,id,upload));
					iselect.add(false);
				}else {
					hasUnsynced = true;
				}
				
			}
			c.close();
		} catch (Exception ex) {
		} finally {
			medatabase.close();
		}
		// Without a panolist extra the database order stays and nothing is preselected.
		if(panolist!=null){
			arrayOrder();
		}
		if(hasUnsynced){
			nosync.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * Moves each row named in panolist to slot mark and sets its flag. Example: rows A(1), B(2),
	 * C(3) with panolist "3,1," split into "3" and "1". C moves from index 2 to 0, giving C, A, B
	 * with flag 0 set. A is then at index 1, which equals mark, so the add and remove leave C, A,
	 * B with flag 1 set. IDs not found are skipped.
	 */
	private void arrayOrder() {
		mark = 0;
		String[] s = panolist.split(",");
		for(int i=0;i<s.length;i++){
			for(int j=0;j<dataArray.size();j++)	{
				if(s[i].equals(dataArray.get(j).getLocalPanoID())){
					// For a row not yet moved, j is at least mark, so the insert shifts that row
					// to j+1, which the next line removes.
					dataArray.add(mark, dataArray.get(j));
					dataArray.remove(j+1);
					// Only the flag at mark is set; after the reload every flag is false, so the
					// moved rows and their flags line up.
					iselect.set(mark, true);
					addSelect(dataArray.get(mark).getThumbnail());
					mark++;
					break;
				}
					
			}
		}
	}
	public void addSelect(String thumbnail){
		selected.add(thumbnail);
		// The title shows the number of picks, not the number of rows.
		title.setText(getString(R.string.local_selectedcount,selected.size()));
	}
	public void minSelect(String thumbnail){
		// Removes the first equal thumbnail string; once none are left, the title falls back to
		// the prompt.
		selected.remove(thumbnail);
		if(selected.size() == 0){
			title.setText(getString(R.string.upload_select));
		}else {
			title.setText(getString(R.string.local_selectedcount,selected.size()));
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		getFileDirfordb();
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops the lists and references so the rows can be collected after the screen goes.
		dataArray.clear();
		iselect.clear();
		adapter.PanoViews.clear();
		adapter = null;
		list = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * 复制单个文件
	 * 
	 * @param oldPath
	 *            String 原文件路径 如：c:/fqf.txt
	 * @param newPath
	 *            String 复制后路径 如：f:/fqf.txt
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			// A missing source file copies nothing and shows no message.
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				// Copies in chunks of 1444 bytes until read returns -1; a failure while opening,
				// reading or writing shows the error toast instead.
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; // 字节数 文件大小
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				Toast.makeText(
						EditPanoActivity.this,
						getString(R.string.play_savehascomplete) + "("
								+ newPath + ")", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(EditPanoActivity.this,
					getString(R.string.play_saveerror), Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		}
	}

	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the lookups.
	 */
	static class ViewHolder {
		private TextView panoup;
		private ImageView panobg;
		private ImageView panoimage;
		private TextView panoname;
		private TextView panotime;
		private ImageView panoselect;
	}

	class PanoViewAdapter extends BaseAdapter {
		private List<PanoNet> PanoViews;
		ViewHolder viewCache;
		private ListView listview;
		LayoutInflater layoutInflater;
		/**
		 * The current year as four digits, fixed when the adapter is built and compared with each
		 * shoot time.
		 */
		private String date;
		public PanoViewAdapter(Context context, List<PanoNet> PanoViews,ListView list) {
			this.PanoViews = PanoViews;
			listview = list;
			this.layoutInflater = LayoutInflater.from(context);
			asyncImageLoader = new AsyncImageLoader(context);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			date=sdf.format(new Date());
		}

		@Override
		public int getCount() {
			return PanoViews.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}
		/**
		 * Touch-down and touch-up X positions, shared by the listeners of all rows.
		 */
		private float x,ux;
		@Override
		public long getItemId(int position) {
			return 0;
		}
		private PanoNet panoview;
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.pano_item, null);
				viewCache = new ViewHolder();
				viewCache.panoname = (TextView) convertView
						.findViewById(R.id.panoname);
				viewCache.panoimage = (ImageView) convertView
						.findViewById(R.id.panoimage);
				viewCache.panotime = (TextView) convertView
						.findViewById(R.id.panotime);
				viewCache.panoup = (TextView) convertView
						.findViewById(R.id.panoupload);
				viewCache.panobg = (ImageView) convertView
						.findViewById(R.id.item_bg);
				viewCache.panoselect = (ImageView) convertView
						.findViewById(R.id.select);
				convertView.setTag(viewCache);
			} else {
				viewCache = (ViewHolder) convertView.getTag();
				// A recycled row still shows the last pano drawn into it, so its fields are
				// cleared before they are set again.
				resetViewHolder(viewCache);
			}
			panoview = PanoViews.get(position);
			viewCache.panoname.setText(panoview.getPanoName());
			// Tagging the image with its URL lets the load callback find the row by tag, and miss
			// it once the row shows another pano.
			viewCache.panoimage.setTag(panoview.getThumbnail());
			Drawable cachedImage = asyncImageLoader.loadDrawableNet(
					panoview.getThumbnail(), new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) listview
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								 imageViewByTag
										.setImageDrawable(imageDrawable);
							}
						}
					});
			// A null result means the image is not cached yet, so the placeholder shows until the
			// callback sets the image.
			if (cachedImage == null) {
				 viewCache.panoimage.setImageResource(R.drawable.pano_thumbnail);
			} else {
				viewCache.panoimage.setImageDrawable(cachedImage);
			}
			// shots from the current year are shown without the year
			if(panoview.getShootTime().substring(0, 4).equals(date)){
				// Drops the first five characters, which are the year and its separator.
				viewCache.panotime.setText(panoview.getShootTime().substring(5));
			}else {
				viewCache.panotime.setText(panoview.getShootTime());
			}
			// States -1, 1, 2 and 3 get their own text; any other state keeps the pano_no text set
			// when a recycled row is reset.
			if (panoview.getUploaded() == -1) {
				viewCache.panoup.setText(getString(R.string.pano_faile));
			} else if (panoview.getUploaded() == 2||panoview.getUploaded() == 1) {
				viewCache.panoup.setText(getString(R.string.pano_sync));
			} else if (panoview.getUploaded() == 3) {
				viewCache.panoup.setText(getString(R.string.pano_yes));
			}
			// Only a picked row sets its marks; an unpicked row relies on resetViewHolder having
			// hidden them.
			if(iselect.get(position)){
				viewCache.panoselect.setVisibility(View.VISIBLE);
				viewCache.panobg.setVisibility(View.VISIBLE);
			}
			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The holder is read from the touched row, so the toggle reaches that row's
					// views; position is the one captured when this listener was set.
					ViewHolder holder = (ViewHolder) v.getTag();
					if(event.getAction() == MotionEvent.ACTION_DOWN)
				        x = event.getX();
				     else if (event.getAction() == MotionEvent.ACTION_UP) {
						ux = event.getX();
						float difx = Math.abs(x -ux);
						// a horizontal move over 20px is a swipe, not a tap
						if(difx>20){
						}else {
							// A tap flips the pick for this position in both iselect and selected,
							// which keeps the two in step.
							if(!iselect.get(position)){
								holder.panoselect.setVisibility(View.VISIBLE);
								holder.panobg.setVisibility(View.VISIBLE);
								iselect.set(position, true);
								addSelect(dataArray.get(position).getThumbnail());
							}else if(iselect.get(position)){
								holder.panoselect.setVisibility(View.GONE);
								holder.panobg.setVisibility(View.GONE);
								iselect.set(position, false);
								minSelect(dataArray.get(position).getThumbnail());
							}
						}
				     }
					// Every event is consumed.
					return true;
				}
			});

			return convertView;
		}

		protected void resetViewHolder(ViewHolder holder) {
			// Works on viewCache, which getView has just set to this same holder.
			viewCache.panoname.setText(null);
			viewCache.panoimage.setImageDrawable(null);
			viewCache.panotime.setText(null);
			viewCache.panoup.setText(getString(R.string.pano_no));
			viewCache.panobg.setVisibility(View.GONE);
			viewCache.panoselect.setVisibility(View.GONE);
		}

	}
}
