/*
 * Plays a tour of panoramas: it loads the tour's panorama list from the local database or from the
 * server, renders one panorama at a time as a sphere in the render view, and lets the user step
 * through them, pick one from a thumbnail gallery, or steer the view with the rotation-vector
 * sensor. Array is shared by the gallery adapter, the prev/next buttons and gallery clicks, and
 * position marks the entry on screen. Each switch builds a new SphereBody plus a
 * ResourceLoadListener that drives the loading text. Eight PlayButtons offer edit, sync, share,
 * mail, code, delete and public/private actions, and checkTour picks which are visible. Network
 * tasks report back through playHandler messages 0 (play), 1 (checkTour) and 2 (no-network
 * dialog).
 */
package com.weltaria.photo4nex.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltaria.photo4nex.AbstractActivity;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.entity.PanoNet;
import com.weltaria.photo4nex.entity.TourView;
import com.weltaria.photo4nex.my.CallBackRender;
import com.weltaria.photo4nex.my.CodeShareActivity;
import com.weltaria.photo4nex.my.CreatTourActivity;
import com.weltaria.photo4nex.my.EditPanoActivity;
import com.weltaria.photo4nex.my.ShareActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.AsyncImageLoader;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.utils.IResult;
import com.weltaria.photo4nex.utils.NetworkWeakAsyncTask;
import com.weltaria.photo4nex.utils.PanoUtils;
import com.weltaria.photo4nex.utils.SDCardUtil;
import com.weltaria.photo4nex.view.PlayButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The suppression covers playHandler, an anonymous Handler subclass that holds a reference to this
 * activity.
 */
@SuppressLint("HandlerLeak")
public class TourPlayActivity extends AbstractActivity {
	private Button left;
	/**
	 * Draws the current panorama; every panorama switch hands it a new body and listener.
	 */
	RenderView renderView;
	ProgressBar progress;
	/**
	 * Public so ResourceLoadListener can write progress percentages and the failure text into it.
	 */
	public TextView loading;
	private ImageButton priview;
	private ImageButton prepano;
	private ImageButton nextpano;
	private ImageButton gyroscope;
	private ImageButton openmore;
	// 全景名称
	private TextView panoName;
	private TextView tourName;
	private LinearLayout buttonbar;
	/**
	 * Title bar, shown and hidden together with buttonbar and panoName by the render callback.
	 */
	public RelativeLayout relativeLayout;

	/**
	 * The button panel and the thumbnail strip (galine) are exclusive: opening one closes the
	 * other.
	 */
	public HorizontalScrollView playmore;
	public Gallery gallery;// 画廊
	private LinearLayout galine;
	// 菜单按钮
	private PlayButton pbtn1;
	private PlayButton pbtn2;
	private PlayButton pbtn3;
	private PlayButton pbtn4;
	private PlayButton pbtn5;
	private PlayButton pbtn6;
	private PlayButton pbtn7;
	private PlayButton pbtn8;

	// 导游页面
	private TourView tour;
	/**
	 * Thumbnail URL of the panorama on screen; the mail action attaches the cached file for it and
	 * does nothing while this is still null.
	 */
	private String url;
	private String name;
	// 是否是已下载漫游
	private boolean islocal;
	// 存储td路径
	private String path;
	/**
	 * Comma-terminated list of local panorama ids built by getFileDirfordb, e.g. "a,b,"; it is
	 * passed to the panorama editor as "panolist".
	 */
	private String panoList = "";
	// 漫游数据集
	private List<PanoNet> Array = new ArrayList<PanoNet>();
	// 适配器
	private ImageAdapter myAdapter;
	/**
	 * One service instance shared by every network task below.
	 */
	private AccountService accountService = new AccountService();
	// 当前的图片
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Order matters here: the views must be bound before the listeners use them,
		// mSensorManager must be set before MyRenderer's constructor reads it, and initMore must
		// run before checkTour touches the PlayButtons.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tour_play);
		tour = (TourView) getIntent().getSerializableExtra("tour");
		islocal = getIntent().getBooleanExtra("local", false);
		left = (Button) findViewById(R.id.left);
		openmore = (ImageButton) findViewById(R.id.openmore);
		priview = (ImageButton) findViewById(R.id.preview);
		prepano = (ImageButton) findViewById(R.id.prepano2);
		nextpano = (ImageButton) findViewById(R.id.nextpano2);
		loading = (TextView) findViewById(R.id.playdownload);
		progress = (ProgressBar) findViewById(R.id.loadingImage);
		gyroscope = (ImageButton) findViewById(R.id.gyroscope);
		panoName = (TextView) findViewById(R.id.tourname);
		tourName = (TextView) findViewById(R.id.panoname);
		renderView = (RenderView) findViewById(R.id.renderView);
		relativeLayout = (RelativeLayout) findViewById(R.id.title_bar);
		buttonbar = (LinearLayout) findViewById(R.id.bottom_bar);
		playmore = (HorizontalScrollView) findViewById(R.id.playmore);
		gallery = (Gallery) findViewById(R.id.gallery);
		galine = (LinearLayout) findViewById(R.id.galine);
		renderView.setCall(call);
		// The sensor manager is obtained first because the MyRenderer constructor looks up its
		// rotation-vector sensor through it.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mRenderer = new MyRenderer();
		// Static handle returned by getinstance; it points at the most recently created instance.
		instance = this;
		initMore();
		renderView.openHandler2();

		left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 更多
		openmore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the panel calls openHandler2 and opening it calls closeHandler2. Opening
				// also collapses the thumbnail strip and resets its icon.
				if (playmore.getVisibility() == View.VISIBLE) {
					playmore.setVisibility(View.GONE);
					openmore.setImageResource(R.drawable.operating_nor);
					renderView.openHandler2();
				} else {
					if (galine.getVisibility() == View.VISIBLE) {
						galine.setVisibility(View.GONE);
						priview.setImageResource(R.drawable.open_gallery);
					}
					playmore.setVisibility(View.VISIBLE);
					openmore.setImageResource(R.drawable.operating_sel);
					renderView.closeHandler2();
				}
			}
		});
		// 陀螺仪效果
		gyroscope.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Flips renderView.auto and pairs each state with a different handler call and
				// icon, so each tap toggles between the two modes.
				if (renderView.auto) {
					renderView.auto = false;
					renderView.openHandler();
					gyroscope.setImageResource(R.drawable.gyro_nor);
				} else {
					renderView.auto = true;
					renderView.closeHandler();
					gyroscope.setImageResource(R.drawable.gyro_sel);
				}
			}
		});
		// 展开缩略图
		priview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (galine.getVisibility() == View.VISIBLE) {
					galine.setVisibility(View.GONE);
					priview.setImageResource(R.drawable.open_gallery);
					renderView.openHandler2();
				} else {
					if (playmore.getVisibility() == View.VISIBLE) {
						playmore.setVisibility(View.GONE);
						openmore.setImageResource(R.drawable.operating_nor);
					}
					galine.setVisibility(View.VISIBLE);
					priview.setImageResource(R.drawable.close_gallery);
					renderView.closeHandler2();
				}
			}
		});
		// 上张全景
		prepano.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With zero or one panorama there is nothing to step to, so the tap is ignored.
				if (Array.size() > 1) {
					setCurrentPic(true);
				}

			}
		});
		// 下张全景
		nextpano.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Array.size() > 1) {
					setCurrentPic(false);
				}

			}
		});
		// 预览小图
		gallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Same loading steps as setCurrentPic, but the index comes straight from the
				// gallery, so no wrap-around is needed. The notify call moves the white highlight
				// to the new index.
				position = index;
				myAdapter.notifyDataSetChanged();
				url = Array.get(position).getThumbnail();
				name = Array.get(position).getPanoName();
				// Shows name plus 1-based index, e.g. the third of five panoramas reads "name
				// 3/5".
				panoName.setText(name + " " + (index + 1) + "/" + Array.size());
				IBody panoBody = new SphereBody(renderView,
						TourPlayActivity.this,
						Array.get(position).getPanoPathSmall());
				renderView.setPanoBody(panoBody);
				renderView.loadResource(new ResourceLoadListener(
						TourPlayActivity.this));

			}
		});
		// Tour type 0 shows the bare name; any other type uses the name built from house type and
		// area.
		if (tour.getTourType() == 0) {
			tourName.setText(tour.getTourName());
		} else {
			tourName.setText(getTourHName());
		}

		// The adapter keeps the same list object as Array, so entries added later appear after
		// notifyDataSetChanged.
		myAdapter = new ImageAdapter(TourPlayActivity.this, Array);
		gallery.setAdapter(myAdapter);
		// A local tour (extra "local") is in the database and loads synchronously. Otherwise the
		// panoramas come from the server by TourSN. The count call is only sent for a nonzero tour
		// id.
		if (islocal) {
			getFileDirfordb();
			if (tour.getTourID() != 0) {
				new TourCount(TourPlayActivity.this)
						.execute(tour.getTourID() + "");
			}
		} else {
			new TourInfo(TourPlayActivity.this).execute();
		}
		// For local tours, Array is already filled at this point, because getFileDirfordb is
		// synchronous, so checkTour sees the real panorama count.
		checkTour(tour);
		renderView.openHandler();
	}

	/**
	 * Returns the last instance assigned in onCreate, or null before any has been created.
	 */
	public static TourPlayActivity getinstance() {
		return instance;
	}

	private static TourPlayActivity instance;

	/**
	 * Requires houseType to have at least three comma-separated parts; fewer throw
	 * ArrayIndexOutOfBoundsException. Example: name "A", houseType "3,2,1", area 90 gives "A,3" +
	 * shi + "2" + ting + "1" + wei + ",90㎡".
	 */
	private String getTourHName() {
		String na = tour.getTourName() + ",";
		String[] s = tour.getHouseType().split(",");
		na += s[0] + getString(R.string.shi) + s[1] + getString(R.string.ting)
				+ s[2] + getString(R.string.wei) + ",";
		na += tour.getHouseArea() + "㎡";
		return na;
	}

	// 读取本地的全景数据
	public void getFileDirfordb() {
		// Array is cleared, but panoList is not, so a second call appends the ids again.
		Array.clear();
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());

		// 通过tour获取漫游的id
		Cursor c = helper.queryBindUuid(tour.getUuid());
		Cursor c2 = null;
		try {
			// Each bind row for the tour's uuid names one PanoID. The matching pano row supplies
			// name, thumbnail, small image path and local id.
			while (c.moveToNext()) {
				// 通过id获取全景数据
				String iid = c.getString(c.getColumnIndex("PanoID"));
				c2 = helper.queryforPanoid(iid);
				// A bound id with no pano row is skipped without adding anything.
				if (c2.moveToFirst()) {
					String name = c2.getString(c2.getColumnIndex("PanoName"));
					String url = c2.getString(c2.getColumnIndex("Thumbnail"));
					String url2 = c2
							.getString(c2.getColumnIndex("PanoPathSmall"));
					String id = c2.getString(c2.getColumnIndex("LocalPanoID"));
					Array.add(new PanoNet(id, url, url2, name));
					panoList += id + ",";
				}
				c2.close();
			}
			c.close();
		} catch (Exception e) {
		} finally {
			helper.close();
		}
		// With no panoramas, loading stops, four controls are disabled, and a full-screen empty
		// view is laid over the layout. Tapping its image or text opens the panorama editor for
		// this tour and closes this screen.
		if (Array.size() == 0) {
			loading.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			PanoUtils.setImageButtonEnabled(TourPlayActivity.this, false,
					gyroscope, R.drawable.gyro_nor);
			PanoUtils.setImageButtonEnabled(TourPlayActivity.this, false,
					priview, R.drawable.show_nor);
			PanoUtils.setImageButtonEnabled(TourPlayActivity.this, false,
					prepano, R.drawable.prev_btn_nor);
			PanoUtils.setImageButtonEnabled(TourPlayActivity.this, false,
					nextpano, R.drawable.next_btn_nor);
			LayoutParams lp = new LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			View view = LayoutInflater.from(TourPlayActivity.this).inflate(
					R.layout.null_list, null);
			ImageView image = (ImageView) view.findViewById(R.id.null_image);
			TextView text = (TextView) view.findViewById(R.id.null_text);
			image.setImageResource(R.drawable.no_date_roam);
			text.setText(getString(R.string.no_pano2));
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(TourPlayActivity.this,
							EditPanoActivity.class);
					i.putExtra("uuid", tour.getUuid());
					i.putExtra("tourid", tour.getTourID() + "");
					i.putExtra("panolist", panoList);
					startActivity(i);
					finish();
				}
			});
			text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(TourPlayActivity.this,
							EditPanoActivity.class);
					i.putExtra("uuid", tour.getUuid());
					i.putExtra("tourid", tour.getTourID() + "");
					i.putExtra("panolist", panoList);
					startActivity(i);
					finish();

				}
			});
			// addContentView stacks the empty view on top of the existing layout instead of
			// replacing it.
			addContentView(view, lp);
		} else {
			play();
		}
	}

	// 全景展示
	private void play() {
		// Shows entry 0 but leaves position as it is. Exceptions are swallowed, so an empty Array
		// just does nothing here.
		try {
			url = Array.get(0).getThumbnail();
			IBody panoBody = new SphereBody(renderView,
					TourPlayActivity.this, Array.get(0).getPanoPathSmall());
			renderView.setPanoBody(panoBody);
			renderView.loadResource(new ResourceLoadListener(
					TourPlayActivity.this));
			panoName.setText(Array.get(0).getPanoName() + " 1/" + Array.size());
			myAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Gallery adapter over the shared panorama list; each cell is a thumbnail, and the cell at
	 * position gets a white frame.
	 */
	class ImageAdapter extends BaseAdapter {
		Context context;
		List<PanoNet> data;

		public ImageAdapter(TourPlayActivity activity, List<PanoNet> data) {
			this.context = activity;
			this.data = data;
			// Sets the activity's asyncImageLoader field, which getView then uses for every
			// thumbnail.
			asyncImageLoader = new AsyncImageLoader(context);
		}

		public int getCount() {
			return data.size();
		}

		/**
		 * Returns the index itself rather than the PanoNet at that index.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is ignored, so a fresh ImageView is built on every call.
		 */
		public View getView(final int index, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(context);

			// The thumbnail URL is used as the view's tag so the async callback can find the cell
			// again. If that cell is no longer in the gallery, findViewWithTag returns null and
			// the image is dropped.
			imageView.setTag(data.get(index).getThumbnail());

			// 为结果赋值
			Drawable cachedImage = asyncImageLoader.loadDrawableNet(data
					.get(index).getThumbnail(),
					new AsyncImageLoader.ImageCallback() {

						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) gallery
									.findViewWithTag(data.get(index)
											.getThumbnail());
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});

			// A null return means the image is not cached yet; the placeholder shows until the
			// callback fills the view in.
			if (cachedImage == null) {
				imageView.setImageResource(R.drawable.roam_thumbnail);
			} else {
				imageView.setImageDrawable(cachedImage);
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Each cell is 300 by 150 pixels, and FIT_XY stretches the image to exactly that box.
			imageView.setLayoutParams(new Gallery.LayoutParams(300, 150));
			// The current entry gets 4-pixel padding over a white background, which appears as a
			// white frame; the other cells get no background.
			if (index == position) {
				imageView.setPadding(4, 4, 4, 4);
				imageView.setBackgroundResource(R.color.white);
			} else {
				imageView.setBackgroundResource(0);
			}

			return imageView;
		}

	}

	/**
	 * Set by ImageAdapter's constructor; it stays null until the adapter exists.
	 */
	private AsyncImageLoader asyncImageLoader;// 加载方式

	/**
	 * The render view calls execute(true) to show the bars and execute(false) to hide them. Hiding
	 * also collapses both pop-up panels and resets their icons, so none is left open behind hidden
	 * bars.
	 */
	private CallBackRender call = new CallBackRender() {

		@Override
		public void execute(boolean isShow) {
			if (isShow == true) {
				relativeLayout.setVisibility(View.VISIBLE);
				buttonbar.setVisibility(View.VISIBLE);
				panoName.setVisibility(View.VISIBLE);
			} else {
				relativeLayout.setVisibility(View.GONE);
				buttonbar.setVisibility(View.GONE);
				playmore.setVisibility(View.GONE);
				openmore.setImageResource(R.drawable.operating_nor);
				galine.setVisibility(View.GONE);
				priview.setImageResource(R.drawable.open_gallery);
				panoName.setVisibility(View.GONE);
			}
		}

		@Override
		public void execute() {
		}
	};

	/**
	 * Steps with wrap-around. With 3 entries, previous from 0 gives 2, and next from 2 gives 0.
	 * Then it loads the new panorama and moves the gallery highlight.
	 */
	private void setCurrentPic(boolean isPrevious) {
		if (isPrevious) {
			if (position == 0) {
				position = Array.size() - 1;
			} else {
				position--;
			}
		} else {
			if (position == Array.size() - 1) {
				position = 0;
			} else {
				position++;
			}
		}
		url = Array.get(position).getThumbnail();
		name = Array.get(position).getPanoName();
		panoName.setText(name + " " + (position + 1) + "/" + Array.size());
		IBody panoBody = new SphereBody(renderView,
				TourPlayActivity.this, Array.get(position).getPanoPathSmall());
		renderView.setPanoBody(panoBody);
		renderView.loadResource(new ResourceLoadListener(TourPlayActivity.this));
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Static, and holds the activity only weakly, so a pending load does not keep a finished
	 * activity reachable.
	 */
	static class ResourceLoadListener implements IResourceLoadListener {

		private WeakReference<TourPlayActivity> target;

		public ResourceLoadListener(TourPlayActivity activity) {
			this.target = new WeakReference<TourPlayActivity>(activity);
			// Every new load turns the loading text and spinner back on, because a listener is
			// created for each switch.
			activity.loading.setVisibility(View.VISIBLE);
			activity.progress.setVisibility(View.VISIBLE);
		}

		/**
		 * On success it hides both indicators and requests a redraw through a Handler bound to the
		 * looper of the calling thread. On failure it hides only the spinner (INVISIBLE keeps its
		 * space) and replaces the text with the failure message.
		 */
		@Override
		public void compled(IBody body, boolean isSuccess) {
			final TourPlayActivity activity = target.get();
			if (isSuccess) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						activity.loading.setVisibility(View.GONE);
						activity.progress.setVisibility(View.GONE);
						activity.renderView.requestRender();
					}
				});
			} else {
				activity.progress.setVisibility(View.INVISIBLE);
				activity.loading.setText(activity
						.getString(R.string.play_downloadfailed));
			}
		}

		/**
		 * Denominator for the percentage until setTotalSize supplies the real size.
		 */
		int TOTAL_SIZE = 512000;

		private int lastPer = 0;

		@Override
		public void setTotalSize(int size) {
			this.TOTAL_SIZE = size;
		}

		/**
		 * Posts the update through the activity's handler. The percent is integer math, e.g.
		 * 256000 loaded of 512000 shows "50%". Because size * 100 is an int product, it overflows
		 * once size exceeds 21474836.
		 */
		@Override
		public void setLoadedSize(final int size) {
			final TourPlayActivity activity = target.get();
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					activity.loading.setText((size * 100 / TOTAL_SIZE) + "%");
				}
			});
		}

		/**
		 * Always reports active, whatever the weak reference holds.
		 */
		@Override
		public boolean isActive() {
			TourPlayActivity activity = target.get();
			return true;
		}

	}

	// 导游快捷功能操作
	void initMore() {
		// Binds and labels buttons 1 to 7 and sets every click action. Button 8 is labelled later
		// in checkTour because its label depends on IsPublic.
		pbtn1 = (PlayButton) findViewById(R.id.pbutton1);
		pbtn2 = (PlayButton) findViewById(R.id.pbutton2);
		pbtn3 = (PlayButton) findViewById(R.id.pbutton3);
		pbtn4 = (PlayButton) findViewById(R.id.pbutton4);
		pbtn5 = (PlayButton) findViewById(R.id.pbutton5);
		pbtn6 = (PlayButton) findViewById(R.id.pbutton6);
		pbtn7 = (PlayButton) findViewById(R.id.pbutton7);
		pbtn8 = (PlayButton) findViewById(R.id.pbutton8);
		pbtn1.setBackgroundResource(R.drawable.infoedit_duo);
		pbtn1.setText(getString(R.string.play_edit2));
		pbtn2.setBackgroundResource(R.drawable.roam_duo);
		pbtn2.setText(getString(R.string.paly_roamedit));
		pbtn3.setBackgroundResource(R.drawable.syncweb_duo);
		pbtn3.setText(getString(R.string.play_syncwebtour));
		pbtn4.setBackgroundResource(R.drawable.share_duo);
		pbtn4.setText(getString(R.string.play_share));
		pbtn5.setBackgroundResource(R.drawable.email_duo);
		pbtn5.setText(getString(R.string.play_emailshare));
		pbtn6.setBackgroundResource(R.drawable.code_duo);
		pbtn6.setText(getString(R.string.play_code));
		pbtn7.setBackgroundResource(R.drawable.delete_duo);
		pbtn7.setText(getString(R.string.delete));

		// 修改导游信息
		pbtn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TourPlayActivity.this,
						CreatTourActivity.class);
				i.putExtra("uuid", tour.getUuid());
				// Request code 1 is the one onActivityResult checks for the new name and public
				// flag.
				startActivityForResult(i, 1);
			}
		});
		// 编辑全景
		pbtn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TourPlayActivity.this,
						EditPanoActivity.class);
				i.putExtra("uuid", tour.getUuid());
				i.putExtra("tourid", tour.getTourID() + "");
				i.putExtra("panolist", panoList);
				startActivity(i);
				// This screen is finished after launching the editor, so returning from the editor
				// does not come back here.
				finish();
			}
		});
		// 在线同步
		pbtn3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uploads this tour; on success, message 1 re-runs checkTour against the updated
				// upload state.
				new SyncTask(TourPlayActivity.this).execute();
			}
		});
		// 分享到SNS
		pbtn4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ShareSDK is initialised on every tap, right before ShareActivity is started with
				// name, thumbnail URL and HTML5 link.
				ShareSDK.initSDK(TourPlayActivity.this);
				Intent i = new Intent(TourPlayActivity.this, ShareActivity.class);
				String thumburl = PanoUtils.getThumburl(tour.getTourFacePano());
				i.putExtra("name", tour.getTourName());
				i.putExtra("url", thumburl);
				i.putExtra("sn", tour.getHtml5Link());
				startActivity(i);
			}
		});
		// 邮件分享
		pbtn5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Attaches the cached file of the current thumbnail url. Public tours get the link
				// only. Private tours also get the password in quotes. message/rfc822 limits the
				// chooser to mail apps. Nothing is sent while no panorama has been shown.
				if (url == null) {
					return;
				}
				// Attachment path derived from the current thumbnail URL by SDCardUtil.
				File file = new File(SDCardUtil.getImageName2(url));
				Intent intent = new Intent(Intent.ACTION_SEND);
				String eamil = getString(R.string.more_tellfriendsemailbody2);
				if (tour.getIsPublic() == 1) {
					eamil += tour.getHtml5Link();
				} else {
					eamil += tour.getHtml5Link()
							+ getString(R.string.more_mima) + "\""
							+ tour.getSharePwd() + "\"";
				}
				eamil += getString(R.string.code_downloadurl);
				intent.putExtra(
						Intent.EXTRA_SUBJECT,
						getString(R.string.play_sharetour)
								+ tour.getTourName());
				intent.putExtra(Intent.EXTRA_TEXT, eamil);

				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				intent.setType("message/rfc822");
				startActivity(intent);
			}
		});
		// 二维码
		pbtn6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TourPlayActivity.this,
						CodeShareActivity.class);
				i.putExtra("pano", false);
				i.putExtra("panosn", tour.getTourSN());
				i.putExtra("flash", tour.getFlashLink());
				i.putExtra("html5", tour.getHtml5Link());
				// The password extra is added only for private tours (IsPublic 0).
				if (tour.getIsPublic() == 0) {
					i.putExtra("mima", tour.getSharePwd());
				}
				startActivity(i);

			}
		});
		// 删除
		pbtn7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				creteDialog();
			}
		});
		// 公有私有
		pbtn8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Sends the opposite of the current flag: a public tour (1) sends "0", any other
				// value sends "1".
				if (tour.getIsPublic() == 1) {
					new SyncTourTask(TourPlayActivity.this).execute(
							tour.getTourID() + "", tour.getTourName(), "0");
				} else {
					new SyncTourTask(TourPlayActivity.this).execute(
							tour.getTourID() + "", tour.getTourName(), "1");
				}

			}
		});

	}

	// 根据漫游类型确定功能按钮
	private void checkTour(TourView tour) {
		// Shows all eight buttons, then hides them by case. Network tour: only 4, 5 and 6 stay.
		// Local tour without panoramas: 1, 2, 7 and 8 stay. Local tour with panoramas: not
		// uploaded hides 4, 5 and 6, uploaded hides 3, and private also hides 4. Example: local,
		// uploaded, private leaves 1, 2, 5, 6, 7 and 8.
		pbtn1.setVisibility(View.VISIBLE);

		pbtn2.setVisibility(View.VISIBLE);
		pbtn3.setVisibility(View.VISIBLE);
		pbtn4.setVisibility(View.VISIBLE);
		pbtn5.setVisibility(View.VISIBLE);
		pbtn6.setVisibility(View.VISIBLE);
		pbtn7.setVisibility(View.VISIBLE);
		pbtn8.setVisibility(View.VISIBLE);
		// 网络漫游
		if (islocal == false) {
			pbtn1.setVisibility(View.GONE);
			pbtn2.setVisibility(View.GONE);
			pbtn3.setVisibility(View.GONE);
			pbtn7.setVisibility(View.GONE);
			pbtn8.setVisibility(View.GONE);
		} else {
			// 本地漫游无全景
			if (Array.size() == 0) {
				pbtn3.setVisibility(View.GONE);
				pbtn4.setVisibility(View.GONE);
				pbtn5.setVisibility(View.GONE);
				pbtn6.setVisibility(View.GONE);
				// 本地漫游有全景
			} else {
				// 未上传漫游
				if (tour.getUploaded() == 0) {
					pbtn4.setVisibility(View.GONE);
					pbtn5.setVisibility(View.GONE);
					pbtn6.setVisibility(View.GONE);
					// 上传过漫游
				} else if (tour.getUploaded() != 0) {
					pbtn3.setVisibility(View.GONE);
				}
				// 私有
				if (tour.getIsPublic() == 0) {
					pbtn4.setVisibility(View.GONE);
				}
			}
		}
		// 公有私有
		if (tour.getIsPublic() == 1) {
			// Button 8 is labelled with the state a tap would switch to: public tours show the
			// private label and icon, others the public ones.
			pbtn8.setBackgroundResource(R.drawable.private_duo);
			pbtn8.setText(getString(R.string.play_private));
		} else {
			pbtn8.setBackgroundResource(R.drawable.public_duo);
			pbtn8.setText(getString(R.string.play_public));
		}
	}

	/**
	 * Reads the tour row for this uuid into a map keyed with the names written here, "IsPubic"
	 * included. If there is no row, the map comes back empty.
	 */
	private Map getTourinfo(String uuid) {
		Map params = new HashMap();
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		Cursor c = helper.queryTourForuuid(uuid);

		if (c.moveToFirst()) {
			params.put("TourName", c.getString(c.getColumnIndex("tourName")));
			params.put("TourType",
					c.getInt(c.getColumnIndex("tourType")) + "");
			params.put("TourDetail",
					c.getString(c.getColumnIndex("tourDetail")));
			params.put("HouseName",
					c.getString(c.getColumnIndex("houseName")));
			params.put("HouseType",
					c.getString(c.getColumnIndex("houseType")));
			params.put("AccountID",
					c.getString(c.getColumnIndex("AccountID")));
			params.put("IsPubic",
					c.getInt(c.getColumnIndex("IsPublic")) + "");
			params.put("LocalTourID", uuid);

		}
		c.close();
		helper.close();
		return params;
	}

	// 删除该漫游
	private void deleteTour() {
		// Removes the tour row and its bind rows, both keyed by uuid; the pano rows themselves are
		// not touched here.
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		helper.getReadableDatabase();
		helper.deleteTour(tour.getUuid());
		helper.deleteTourinBind(tour.getUuid());
		helper.close();
	}

	// 设置值
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result of the edit screen (request 1) with data applies. A missing "ispublic"
		// extra defaults to 0, so the tour becomes private, and checkTour then refreshes the
		// buttons.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK
				&& data != null) {
			String name = data.getStringExtra("name");
			int ispublic = data.getIntExtra("ispublic", 0);
			tourName.setText(name);
			tour.setIsPublic(ispublic);
			checkTour(tour);
		}
	}

	/**
	 * If the source file does not exist, nothing is copied and no toast appears. The success toast
	 * shows the path field, not newPath.
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) {
				InputStream inStream = new FileInputStream(oldPath);
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				// Copies in 1444-byte chunks until read returns -1.
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread;
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				Toast.makeText(
						TourPlayActivity.this,
						getString(R.string.play_savehascomplete) + "(" + path
								+ ")", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(TourPlayActivity.this,
					getString(R.string.play_saveerror), Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();

		}
	}

	/**
	 * Non-cancelable notice whose only button finishes the activity; it is reached through message
	 * 2 when loading the tour from the server throws. Exceptions while building or showing it are
	 * swallowed.
	 */
	public void dialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.notice))
					.setMessage(getString(R.string.nonetwork))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.btn_true),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			builder.show();
		} catch (Exception e) {
		}

	}

	public void creteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_suretour))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.btn_cancle),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setNegativeButton(getString(R.string.btn_true),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Tour id 0 is deleted locally and the screen closes at once. Any
								// other id is deleted on the server first, and the local rows are
								// removed only after it succeeds.
								if (tour.getTourID() == 0) {
									deleteTour();
									toast(getString(R.string.action_success));
									finish();
								} else {
									// 删除导游操作
									new DeleteTourTask(TourPlayActivity.this)
											.execute(tour.getTourID() + "");
								}
							}
						});
		builder.show();
	}

	/**
	 * Shared by MyRenderer, which registers with it in onResume and unregisters in onStop.
	 */
	private SensorManager mSensorManager;
	private MyRenderer mRenderer;

	@SuppressLint("InlinedApi")
	class MyRenderer implements SensorEventListener {
		/**
		 * 16-entry buffer that getRotationMatrixFromVector fills as a 4x4 matrix. The constructor
		 * sets entries 0, 4, 8 and 12 to 1, which are its contents until the first sensor event.
		 */
		private final float[] mRotationMatrix = new float[16];
		/**
		 * Starts as a 9-entry matrix. After the first event it refers to mRotationMatrix itself,
		 * not a copy.
		 */
		private float[] currentMat = new float[] { 1.0f, 0.0f, 0.0f, 0.0f,
				1.0f, 0.0f, 0.0f, 0.0f, 1.0f };
		/**
		 * Last computed pitch, yaw and roll in degrees, also handed to renderView.setAutoImage.
		 */
		public double p, r, y;
		private Sensor mRotationVectorSensor;

		public MyRenderer() {
			mRotationMatrix[0] = 1;
			mRotationMatrix[4] = 1;
			mRotationMatrix[8] = 1;
			mRotationMatrix[12] = 1;
			mRotationVectorSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		}

		/**
		 * Registers at game rate, so onSensorChanged runs often while the activity is resumed.
		 */
		public void start() {
			mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
		}

		public void stop() {
			mSensorManager.unregisterListener(this);
		}

		/**
		 * Turns the rotation matrix into angles and pushes them to the render view on every event,
		 * whatever the sensor type.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				SensorManager.getRotationMatrixFromVector(mRotationMatrix,
						event.values);
			}
			currentMat = mRotationMatrix;

			// Horizontal orientation
			double rollRad = Math.asin(0 - currentMat[8]);
			// Roll is asin of minus entry 8, converted to degrees. pTemp, its cosine, divides the
			// other entries below.
			double rollDeg = rollRad / Math.PI * 180;
			double pTemp = Math.cos(rollRad);
			double yaw1 = Math.acos(currentMat[0] / pTemp);
			double yawRad = 0;
			// acos only returns values from 0 to π, so the sign of asin(-entry4 / pTemp) picks
			// between yaw1 and 2π - yaw1 to cover the full circle.
			if (Math.asin(0 - currentMat[4] / pTemp) > 0.0) {
				yawRad = yaw1;
			} else {
				yawRad = 2 * Math.PI - yaw1;
			}
			double yawDeg = yawRad / Math.PI * 180;
			double pitch1 = Math.acos(currentMat[10] / pTemp);

			// Worked case for an identity matrix: roll is 0, pTemp is 1, and yaw1 is 0. asin(-0.0)
			// is not above 0.0, so yaw is 2π, i.e. 360°, and y = 180. pitch1 is 0, so p = -90, and
			// r = 0.
			p = (pitch1 / Math.PI * 180) - 90;
			y = yawDeg - 180;
			r = rollDeg;
			renderView.setAutoImage(p, y, r);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		/**
		 * Treats both flat arrays as square matrices of side sqrt(length), row by row. For
		 * example, 9 entries make a 3x3 matrix. It multiplies them and flattens the product back
		 * into an array of the same length.
		 */
		public float[] multMat3(float[] mat1, float[] mat2) {
			float[] mat3 = new float[mat1.length];
			int[] dimsA = new int[2];
			int[] dimsB = new int[2];
			int len = (int) Math.sqrt(mat1.length);
			dimsA[0] = len;
			dimsA[1] = len;
			dimsB[0] = len;
			dimsB[1] = len;
			float[][] matrixA = (float[][]) java.lang.reflect.Array.newInstance(
					float.class, dimsA);
			float[][] matrixB = (float[][]) java.lang.reflect.Array.newInstance(
					float.class, dimsB);
			int index = 0;
			for (int i = 0; i < matrixA.length; i++)
				for (int j = 0; j < matrixA[0].length; j++)
					matrixA[i][j] = mat1[index++];
			index = 0;
			for (int i = 0; i < matrixB.length; i++)
				for (int j = 0; j < matrixB[0].length; j++)
					matrixB[i][j] = mat2[index++];
			float[][] matrixC = multMatrix(matrixA, matrixB);
			index = 0;
			for (int i = 0; i < matrixC.length; i++)
				for (int j = 0; j < matrixC[0].length; j++)
					mat3[index++] = matrixC[i][j];

			return mat3;
		}

		/**
		 * Plain triple-loop product; A's column count must match B's row count. Java
		 * zero-initialises the result, so += accumulates from 0.
		 */
		public float[][] multMatrix(float[][] A, float[][] B) {
			float[][] mC;
			int[] dims = { A.length, B[0].length };
			mC = (float[][]) java.lang.reflect.Array.newInstance(float.class,
					dims);
			for (int i = 0; i < A.length; i++)
				for (int j = 0; j < B[0].length; j++)
					for (int k = 0; k < A[0].length; k++)
						mC[i][j] += A[i][k] * B[k][j];
			return mC;
		}
	}

	@Override
	protected void onStop() {
		// Sensor updates stop whenever the activity is no longer visible and restart in onResume.
		mRenderer.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The render view is destroyed first, then the content is replaced with an empty layout
		// before the superclass teardown.
		renderView.destroy();
		setContentView(R.layout.null_view);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		mRenderer.start();
		super.onResume();
	}

	// 导游公有私有
	class SyncTourTask extends
			NetworkWeakAsyncTask<Object, Void, Void, TourPlayActivity> {

		/**
		 * Sets the tour public or private on the server. The params are tour id, name and the new
		 * flag, all as strings.
		 */
		public SyncTourTask(TourPlayActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(TourPlayActivity target, Object... params) {
			try {
				String tourid = (String) params[0];
				String name = (String) params[1];
				String pub = (String) params[2];
				IResult res = accountService.EditTour2(app.getAccountID(),
						app.getUserKey(), tourid, name, pub);
				// State 1 means success. saveData then flips IsPublic locally and in memory, and
				// message 1 makes checkTour relabel button 8.
				if (res.getRetState() == 1) {
					saveData(res.getData().toString());
					Message msg = new Message();
					msg.what = 1;
					playHandler.sendEmptyMessage(1);
					target.toast(getString(R.string.action_success));
				} else {
					target.toast(res.getMessage());
				}
			} catch (Exception e) {
				// Any exception, network or cast, ends in the no-network toast.
				target.toast(getString(R.string.nonetwork));
			}
			return null;
		}
	}

	// 在线同步
	class SyncTask extends
			NetworkWeakAsyncTask<Object, Void, Void, TourPlayActivity> {

		public SyncTask(TourPlayActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(TourPlayActivity target, Object... params) {
			try {
				Gson gson = new Gson();
				// The whole tour object is serialised with Gson and wrapped in brackets, so the
				// server receives a one-element JSON array such as "[{...}]".
				String data = gson.toJson(tour);
				IResult res = accountService.SyncData(app.getAccountID(),
						app.getUserKey(), "[" + data + "]");
				if (res.getRetState() == 1) {
					// Stores the server's ids and links; message 1 then re-runs checkTour, which
					// now sees the uploaded state.
					syacSave(res.getJsonArray());
					Message msg = new Message();
					msg.what = 1;
					playHandler.sendEmptyMessage(1);
				} else {
					target.toast(res.getMessage());
				}
			} catch (Exception e) {
				target.toast(getString(R.string.nonetwork));
			}
			return null;
		}
	}

	/**
	 * Flips the tour's IsPublic between 1 and 0 in both the database row and the in-memory tour;
	 * any value other than 1 becomes 1.
	 */
	private void saveData(String result) {
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		helper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			if (tour.getIsPublic() == 1) {
				values.put("IsPublic", 0);
				tour.setIsPublic(0);
			} else {
				values.put("IsPublic", 1);
				tour.setIsPublic(1);
			}
			helper.updateTour(values, tour.getUuid());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			helper.close();
		}
	}

	// 解析漫游中的全景并开始展示
	private void savePano(String jsonData) {
		// Appends to Array on the UI thread, which the gallery reads it on, without clearing it,
		// then sends message 0 so play() runs through playHandler.
		Gson gson = new Gson();
		final List<PanoNet> son = gson.fromJson(jsonData,
				new TypeToken<List<PanoNet>>() {}.getType());
		// runOnUiThread and playHandler both queue onto the main thread in order, so the entries
		// are added before message 0 runs play().
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < son.size(); i++) {
					Array.add(son.get(i));
				}
			}
		});
		Message msg = new Message();
		msg.what = 0;
		playHandler.sendEmptyMessage(0);
	}

	// 保存id到本地数据中
	public void syacSave(String jsonData) {
		// For each tour in the JSON array, it updates the local row named by that tour's
		// LocalTourID and stores 3 in Uploaded. It also copies the same fields onto this.tour, so
		// with several entries the last one wins in memory.
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		Gson gson = new Gson();
		List<TourView> son = gson.fromJson(jsonData,
				new TypeToken<List<TourView>>() {}.getType());
		// A null or empty array leaves both the database and tour unchanged.
		if (son != null && son.size() > 0) {
			for (int i = 0; i < son.size(); i++) {
				int tourID = son.get(i).getTourID();
				String tourSN = son.get(i).getTourSN();
				String html5Link = son.get(i).getHtml5Link();
				String sharePwd = son.get(i).getSharePwd();
				ContentValues values = new ContentValues();
				values.put("tourSN", tourSN);
				values.put("tourID", tourID);
				values.put("FlashLink", son.get(i).getFlashLink());
				values.put("Html5Link", html5Link);
				values.put("SharePwd", sharePwd);
				values.put("Uploaded", 3);
				helper.updateTour(values, son.get(i).getLocalTourID());
				tour.setTourID(tourID);
				tour.setTourSN(tourSN);
				tour.setHtml5Link(html5Link);
				tour.setFlashLink(son.get(i).getFlashLink());
				tour.setSharePwd(sharePwd);
				tour.setUploaded(3);
			}
		}

	}

	// 请求漫游中的全景
	class TourInfo extends
			NetworkWeakAsyncTask<Object, Void, Void, TourPlayActivity> {

		/**
		 * Fetches the panoramas of a network tour by its TourSN.
		 */
		public TourInfo(TourPlayActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(TourPlayActivity target, Object... params) {
			try {
				IResult res = accountService.GetTourInfo(app.getAccountID(),
						app.getUserKey(), tour.getTourSN());
				if (res.getRetState() == 1) {
					savePano(res.getJsonArray().toString());
				} else {
					// Only state 0 shows the server message; other failing states end silently.
					switch (res.getRetState()) {
					case 0:
						target.toast(res.getMessage());
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A thrown exception sends message 2, which shows the blocking dialog that closes
				// the screen.
				playHandler.sendEmptyMessage(2);
			}
			return null;
		}
	}

	// 漫游的统计分析
	class TourCount extends
			NetworkWeakAsyncTask<Object, Void, Void, TourPlayActivity> {

		/**
		 * Reports a view of a local tour that has a server id. The result is ignored and errors
		 * are only printed.
		 */
		public TourCount(TourPlayActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(TourPlayActivity target, Object... params) {
			// The single param is the tour id as a string.
			String id = (String) params[0];
			try {
				accountService
						.TourCount(id, app.getAccountID(), app.getUserKey());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Deletes the tour on the server. On success it removes the local rows, shows a toast and
	 * closes the screen; otherwise it shows the server message, or the no-network text if an
	 * exception is thrown.
	 */
	class DeleteTourTask extends
			NetworkWeakAsyncTask<Object, Void, Void, TourPlayActivity> {

		public DeleteTourTask(TourPlayActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(TourPlayActivity target, Object... params) {
			try {
				String id = (String) params[0];
				IResult res = accountService.DeleteTour(app.getAccountID(),
						app.getUserKey(), id);
				if (res.getRetState() == 1) {
					deleteTour();
					toast(getString(R.string.action_success));
					finish();
				} else {
					target.toast(res.getMessage());
				}
			} catch (Exception e) {
				target.toast(getString(R.string.nonetwork));
			}
			return null;
		}
	}

	/**
	 * Created with the thread's looper during construction. Message 0 shows the first panorama, 1
	 * refreshes the buttons and 2 shows the no-network dialog; other values do nothing here.
	 */
	private Handler playHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				play();
				break;
			case 1:
				checkTour(tour);
				break;
			case 2:
				dialog();
				break;
			}
			super.handleMessage(msg);
		}
	};

}
