/*
 * Shows published panoramas in a pull-to-refresh list and tours in a pull-to-refresh grid, with
 * two buttons switching which one is visible. GetPanolist and GetTourTask fetch pages from
 * AccountService, parse the JSON with Gson, append to or overwrite dataArray or Tours, and store
 * each page through PanoUtils; when a request throws, they fall back to that stored page. Every
 * change to those two lists is made while holding the activity's lock. Each task then posts a
 * message to handler, which copies the lists for the adapters on the UI thread and ends the
 * refresh animation. CURRENTPAGE and tourCurr hold the next page to append, and the append paths
 * advance them.
 */
package com.weltaria.photo4nex;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltaria.photo4nex.entity.PanoNet;
import com.weltaria.photo4nex.entity.TourView;
import com.weltaria.photo4nex.my.GAdapter2;
import com.weltaria.photo4nex.play.PicPlayActivity;
import com.weltaria.photo4nex.play.TourPlayActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.AsyncImageLoader;
import com.weltaria.photo4nex.utils.IResult;
import com.weltaria.photo4nex.utils.NetworkWeakAsyncTask;
import com.weltaria.photo4nex.utils.PanoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class PubActivity extends AbstractActivity {
	private AccountService accountService = new AccountService();
	public int init = 0;
	/**
	 * Rows asked for per page on every panorama list request.
	 */
	private int PanolistNum = 10;
	/**
	 * Next panorama page to append, starting at 1; getData(int) and saveData(String) raise it by
	 * one after adding a page, so once the stored page 1 loads in onCreate it is 2.
	 */
	private int CURRENTPAGE = 1;	
	/**
	 * Next tour page for a pull-up; each appended tour page advances it, and the fallback path for
	 * page 1 moves it from 1 to 2.
	 */
	private int tourCurr=1;
	public PullToRefreshListView list;
	private PanoNetAdapter adapter;
	public List<PanoNet> dataArray = new ArrayList<PanoNet>();
	public List<TourView> Tours = new ArrayList<TourView>();
	// The tours the grid shows: a copy of Tours taken on the UI thread when the grid is notified.
	private List<TourView> shownTours = new ArrayList<TourView>();
	private Button btnPic;
	private Button btnRoma;
	private AsyncImageLoader asyncImageLoader;
	public PullToRefreshGridView mPullRefreshGridView;
	private GridView gview;
	private GAdapter2 tourAdapter;
	/**
	 * Brings task results to the UI thread: what 0 refreshes the panorama list and what 1 the tour
	 * grid, and each also ends its view's refresh animation.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adapter.notifyDataSetChanged();
				list.onRefreshComplete();// 完成刷新
				break;
			case 1:
				// Copying under the same lock the tasks hold while changing Tours keeps the grid
				// from seeing a half-written list.
				synchronized (PubActivity.this) {
					shownTours.clear();
					shownTours.addAll(Tours);
				}
				tourAdapter.notifyDataSetChanged();
				mPullRefreshGridView.onRefreshComplete();// 完成刷新
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pub);
		list = (PullToRefreshListView) findViewById(R.id.locallist);
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gview2);
		btnPic = (Button) findViewById(R.id.picture);
		btnRoma = (Button) findViewById(R.id.roma);	
		gview = mPullRefreshGridView.getRefreshableView();
		// The list is shown first; the grid stays hidden until the tour button is pressed.
		gview.setVisibility(View.GONE);
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
				// true marks a refresh: page 1 is fetched and, if rows already exist, written over
				// the front of the list instead of appended.
				new GetPanolist(PubActivity.this)
						.execute(true);
			}
		});
		list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {			
				// Reaching the last row appends page CURRENTPAGE.
				new GetPanolist(PubActivity.this)
						.execute(false);
			}
		});		
		btnPic.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnPic.setBackgroundResource(R.drawable.sub_bar_btn_left_sel);
				btnRoma.setBackgroundResource(R.drawable.sub_bar_btn_right_nor);
				// Padding is set again after the background changes, in pixels converted from dp,
				// because a new background resource can bring its own padding.
				btnPic.setPadding(dip2px(15), dip2px(5), dip2px(15),dip2px(5));
				btnRoma.setPadding(dip2px(15), dip2px(5), dip2px(15),dip2px(5));
				list.setVisibility(View.VISIBLE);
				gview.setVisibility(View.GONE);	
			}
		});
		btnRoma.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnPic.setBackgroundResource(R.drawable.sub_bar_btn_left_nor);
				btnRoma.setBackgroundResource(R.drawable.sub_bar_btn_right_sel);
				btnPic.setPadding(dip2px(15), dip2px(5), dip2px(15),dip2px(5));
				btnRoma.setPadding(dip2px(15), dip2px(5), dip2px(15),dip2px(5));
				list.setVisibility(View.GONE);
				gview.setVisibility(View.VISIBLE);
				// Tours load lazily: the first switch to the grid fetches page 1, and later
				// switches reuse what is already loaded.
				if(Tours.size()==0)new GetTourTask(PubActivity.this).execute("1");
			}
		});
		gview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(PubActivity.this, TourPlayActivity.class);
				// Indexes shownTours, the copy the adapter draws, so the position matches the
				// tapped cell.
				i.putExtra("tour", shownTours.get(position));
				i.putExtra("local", false);
				PubActivity.this.startActivity(i);
			}		
		});
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>(){
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				new GetTourTask(PubActivity.this)
				.execute("1");
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// Pull-up asks for page tourCurr, which is appended.
				new GetTourTask(PubActivity.this)
				.execute(String.valueOf(tourCurr));
			}			
		});
		adapter = new PanoNetAdapter(PubActivity.this, dataArray, list);
		tourAdapter = new GAdapter2(PubActivity.this, shownTours, gview);
		list.setAdapter(adapter);
		gview.setAdapter(tourAdapter);	
		// Loads the stored page 1 synchronously so the list has rows before the network answers;
		// when it exists, CURRENTPAGE becomes 2 and the refresh below overwrites those rows rather
		// than duplicating them.
		getData(1);
		adapter.notifyDataSetChanged();
		new GetPanolist(PubActivity.this)
		.execute(true);
	}

	/**
	 * Binds the rows snapshot to pano_item3 rows, loads thumbnails asynchronously and opens
	 * PicPlayActivity on tap.
	 */
	class PanoNetAdapter extends BaseAdapter {
		private PanoNet panoview;
		ViewHolder viewCache;
		private Context mContext;
		private PullToRefreshListView listview;
		LayoutInflater layoutInflater;
		private String date;

		public PanoNetAdapter(Context context, List<PanoNet> PanoViews,
				PullToRefreshListView list) {
			this.mContext = context;
			this.listview = list;
			layoutInflater = LayoutInflater.from(context);
			asyncImageLoader=new AsyncImageLoader(context);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			// Current year as four digits, compared against the start of each shoot time.
			date = sdf.format(new Date());
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.pano_item3, null);
				viewCache = new ViewHolder();
				viewCache.panoimage = (ImageView) convertView.findViewById(R.id.panoimage);
				viewCache.panoname = (TextView) convertView.findViewById(R.id.panoname);
				viewCache.panouser = (TextView) convertView.findViewById(R.id.panoauthor);
				viewCache.panotime = (TextView) convertView.findViewById(R.id.panotime);
				convertView.setTag(viewCache);
			} else {
				viewCache = (ViewHolder) convertView.getTag();
				// Recycled rows have their text cleared before they are bound again.
				resetViewHolder(viewCache);
			}
			panoview = rows.get(position);				
	        	viewCache.panoname.setText(panoview.getPanoName());
	        	viewCache.panouser.setText(panoview.getAuthorName());
	        	// Tagging the image view with its URL lets the callback find the view that still
	        	// shows that URL; a recycled view now tagged with another URL is not found, so a
	        	// late image never lands on the wrong row.
	        	viewCache.panoimage.setTag(panoview.getThumbnail());
	            Drawable cachedImage = asyncImageLoader.loadDrawableNet(panoview.getThumbnail(), new AsyncImageLoader.ImageCallback() {
	                @Override
	                public void imageLoaded(Drawable imageDrawable, String imageUrl) {
	                    ImageView imageViewByTag = (ImageView)listview.findViewWithTag(imageUrl);
	                    if (imageViewByTag != null && imageDrawable != null) {
	                    	imageViewByTag.setImageDrawable(imageDrawable);
	                    }
	                }
	            });
	            // A null return means the image is not ready yet; the placeholder shows until the
	            // callback sets it.
	            if (cachedImage == null) {
	            	viewCache.panoimage.setImageResource(R.drawable.pano_thumbnail);
	            }else{
	               	viewCache.panoimage.setImageDrawable(cachedImage);
	            }
			// Shoot times from the current year lose their first five characters, the year and the
			// separator after it, and other years show in full; this needs a shoot time of at
			// least five characters.
			if(panoview.getShootTime().substring(0, 4).equals(date)){
				viewCache.panotime.setText(panoview.getShootTime().substring(5));
			}else{
				viewCache.panotime.setText(panoview.getShootTime());
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(PubActivity.this, PicPlayActivity.class);
					// pos and max pass the row's index and the snapshot's size at the moment of
					// the tap.
					i.putExtra("pano", rows.get(position));
					i.putExtra("pos", position);
					i.putExtra("max", rows.size());
					i.putExtra("local", false);
					PubActivity.this.startActivity(i);		
				}
			});
			return convertView;
		}
		
		protected void resetViewHolder(ViewHolder viewHolder) {
			viewCache.panoname.setText(null);
			viewCache.panouser.setText(null);
			viewCache.panotime.setText(null);
		}

		// The list tasks change dataArray on their own thread and notify on the UI thread; the list
		// shows the rows copied then, or it would throw for a change it was not told of.
		private List<PanoNet> rows = new ArrayList<PanoNet>();

		@Override
		public void notifyDataSetChanged() {
			synchronized (PubActivity.this) {
				rows = new ArrayList<PanoNet>(dataArray);
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}
	
	/**
	 * Holds the four views of one row so a recycled row skips findViewById.
	 */
	static class ViewHolder{
		private ImageView panoimage;
		private TextView panoname;
		private TextView panouser;
		private TextView panotime;
	}
	
	/**
	 * Fetches one tour page; obj[0] is the page number as a string.
	 */
	class GetTourTask extends
	NetworkWeakAsyncTask<Object, Void, Void, PubActivity> {
		public GetTourTask(PubActivity target) {
			super(target);
		}
		@Override
		protected Void doTask(PubActivity target, Object... obj) {
			String num = (String) obj[0];
			try {
				IResult result = accountService.getTourlist(app.getAccountID(), app.getUserKey(), num);
				if (result.getRetState() == 1) {
					// Page 1 with tours already loaded overwrites from the front and is saved as
					// page 1 without moving tourCurr; every other case appends, saves under
					// tourCurr and advances it.
					if (Tours.size() != 0 && num.equals("1")){
						saveDataTour(result.getJsonArray(), true); //刷新
					}else{
						saveDataTour(result.getJsonArray()); 		//更多						
					}
				} else {
					result.getRetState();
					target.toast(result.getMessage());
				}
			} catch (Exception e) {
				// Any failure, a network or a parse error, falls back to the stored copy of the
				// requested page.
				getTourData(num);
			}	
			// Sent on success and failure alike, so the grid always finishes its refresh
			// animation.
			Message mes = new Message();
			mes.what = 1;
			handler.sendMessage(mes);
			return null;
		}
	}
	
	class GetPanolist extends NetworkWeakAsyncTask<Object, Void, Void, PubActivity> {
		public GetPanolist(PubActivity target) {
			super(target);
		}
		@Override
		protected Void doTask(PubActivity target, Object... obj) {
			Boolean refresh = (Boolean) obj[0];		
			try {
				IResult result;
				// A refresh always asks for page 1. Otherwise the page to fetch is CURRENTPAGE,
				// which saveData(String) and getData(int) advance, after a page has been appended.
				if(refresh){
					result = accountService.getPanolist(app.getAccountID(), 1, PanolistNum);
				}
				else{
					result = accountService.getPanolist(app.getAccountID(), CURRENTPAGE,
									PanolistNum);				
				}			
				if (result.getRetState() == 1) {
					// Replace mode applies only when rows already exist; a refresh into an empty
					// list appends page 1 and advances CURRENTPAGE like a load-more. Example: with
					// 20 rows loaded and a refresh returning 10, rows 0 to 9 are replaced, rows 10
					// to 19 stay, and CURRENTPAGE stays at 3.
					if (refresh && dataArray.size()!=0){
						saveData(result.getJsonArray(), true); //刷新
					}else{
						saveData(result.getJsonArray()); //更多
					}
				} else {
					result.getRetState();
					target.toast(result.getMessage());
				}
			} catch (Exception e) {
				// On failure the stored data is used instead: a refresh of a non-empty list
				// re-reads page 1 over the front, and otherwise page CURRENTPAGE is appended.
				if(refresh && dataArray.size()!=0){
					getData(CURRENTPAGE, true);
				}else{
					getData(CURRENTPAGE);
				}							
			}
			
			// Posted on every path, so the list always ends its refresh animation.
			Message mes = new Message();
			mes.what = 0;
			handler.sendMessage(mes);
			return null;
		}
	}
	
	/**
	 * Converts dp to pixels at the screen density, and adding 0.5 makes the cast round to the
	 * nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5 = 23.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Appends the stored page id and advances CURRENTPAGE; when PanoUtils returns null, neither
	 * changes.
	 */
	public synchronized void getData(int id) {
		List<PanoNet> son = PanoUtils.getObjectInfo(PubActivity.this,String.valueOf(id));
		if (son != null) {
			for (int i = 0; i < son.size(); i++) {
				dataArray.add(son.get(i));
			}
			son.clear();
			CURRENTPAGE++;
		}
	}
	/**
	 * Reads stored page 1 whatever id is passed and writes it over the front of dataArray,
	 * appending any extra entries; CURRENTPAGE is not touched.
	 */
	public synchronized void getData(int id, boolean replace) {
		List<PanoNet> son = PanoUtils.getObjectInfo(PubActivity.this,
				"1");
		if (son != null) {
			for (int i = 0; i < son.size(); i++) {
				if(i<dataArray.size()){
					dataArray.set(i, son.get(i));
				}else{
					dataArray.add(son.get(i));
				}
			}
			son.clear();
		}
	}
	
	/**
	 * Page "1" writes the stored tours over the front of Tours and moves tourCurr to 2 only if it
	 * is still 1; any other page is appended and advances tourCurr. A null result changes nothing.
	 */
	public synchronized void getTourData(String id) {
		List<TourView> son = PanoUtils.getObjectInfoTour(PubActivity.this,id);		
		if (son != null && id.equals("1")) {							//刷新
			for (int i = 0; i < son.size(); i++) {
				if(i<Tours.size()){
					Tours.set(i, son.get(i));
				}else{
					Tours.add(son.get(i));
				}
			}
			son.clear();
			if(tourCurr==1) tourCurr=2;
		}else if (son != null) { 											//更多
			for (int i = 0; i < son.size(); i++) {
				Tours.add(son.get(i));
			}
			son.clear();
			tourCurr=tourCurr+1;
		}
	}
	
	/**
	 * Appends a fetched tour page, stores it under tourCurr, then advances tourCurr; a null JSON
	 * string does nothing.
	 */
	public synchronized void saveDataTour(String JsonArray) throws JSONException {
		if(JsonArray!=null){
			Gson gson = new Gson();
			List<TourView> son = gson.fromJson(JsonArray,	new TypeToken<List<TourView>>() {}.getType());		
			for (int i = 0; i < son.size(); i++) {
				Tours.add(son.get(i));
			}
			PanoUtils.saveObjectTour(PubActivity.this,
					String.valueOf(tourCurr), son);
			son.clear();
			tourCurr=tourCurr+1;
		}
	}
	
	/**
	 * Writes a fetched page 1 over the front of Tours and stores it as page 1; entries past the
	 * new page's length keep their old values.
	 */
	public synchronized void saveDataTour(String JsonArray, boolean replace) throws JSONException {		
		Gson gson = new Gson();
		List<TourView> son = gson.fromJson(JsonArray,	new TypeToken<List<TourView>>() {}.getType());
		for (int i = 0; i < son.size(); i++) {
			if(i<Tours.size()){
				Tours.set(i, son.get(i));
			}else{
				Tours.add(son.get(i));
			}
		}
		PanoUtils.saveObjectTour(PubActivity.this,
				"1", son);
		son.clear();			
	}
	
	/**
	 * Appends a fetched page, stores it under CURRENTPAGE and only then advances it, so the stored
	 * key matches the page that was requested.
	 */
	public synchronized void saveData(String JsonArray) throws JSONException {
		Gson gson = new Gson();
		List<PanoNet> son = gson.fromJson(JsonArray,	new TypeToken<List<PanoNet>>() {}.getType());
		for (int i = 0; i < son.size(); i++) {
			dataArray.add(son.get(i));
		}
		PanoUtils.saveObject(PubActivity.this,
				String.valueOf(CURRENTPAGE), son);
		son.clear();
		CURRENTPAGE++;
	}
	
	/**
	 * Overwrites dataArray from index 0 with a fresh page 1 and stores it as page 1; rows past its
	 * length stay and CURRENTPAGE does not change.
	 */
	public synchronized void saveData(String JsonArray, boolean replace) throws JSONException {		
		Gson gson = new Gson();
		List<PanoNet> son = gson.fromJson(JsonArray,	new TypeToken<List<PanoNet>>() {}.getType());
		for (int i = 0; i < son.size(); i++) {
			if(i<dataArray.size()){
				dataArray.set(i, son.get(i));
			}else{
				dataArray.add(son.get(i));
			}
		}
		PanoUtils.saveObject(PubActivity.this,
				"1", son);
		son.clear();			
	}
}
