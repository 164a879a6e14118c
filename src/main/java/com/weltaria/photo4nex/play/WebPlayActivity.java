/*
 * Plays panoramas opened from a link: the intent's data string picks a whole tour or a single
 * pano, and the matching background task fetches its JSON through AccountService. The JSON is
 * parsed into the shared Array list of PanoNet items, and playHandler then runs play() to load the
 * first item into renderView. The gallery and the previous and next buttons change position and
 * load the chosen item's small image. The rotation-vector sensor turns into pitch, yaw and roll
 * degrees for renderView while the activity is between onResume and onStop.
 */
package com.weltaria.photo4nex.play;

import static java.lang.Math.PI;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.cos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltaria.photo4nex.AbstractActivity;
import com.weltaria.photo4nex.MainTab;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.entity.PanoNet;
import com.weltaria.photo4nex.entity.TourView;
import com.weltaria.photo4nex.my.CallBackRender;
import com.weltaria.photo4nex.my.CodeShareActivity;
import com.weltaria.photo4nex.my.ShareActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.AsyncImageLoader;
import com.weltaria.photo4nex.utils.AsyncImageLoader.ImageCallback;
import com.weltaria.photo4nex.utils.IResult;
import com.weltaria.photo4nex.utils.NetworkWeakAsyncTask;
import com.weltaria.photo4nex.utils.PanoUtils;
import com.weltaria.photo4nex.view.PlayButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class WebPlayActivity extends AbstractActivity {

	private String playurl;
	private boolean isTour;
	/**
	 * Passed by reference to ImageAdapter, so items appended by savePano or saveTourData show in
	 * the gallery after notifyDataSetChanged; it is only ever appended to.
	 */
	private List<PanoNet> Array = new ArrayList<PanoNet>();
	private AccountService accountService = new AccountService();
	private MyRenderer mRenderer;
	private SensorManager mSensorManager;
	RenderView renderView;
	public Gallery gallery;
	private LinearLayout galine;
	public RelativeLayout relativeLayout;
	private LinearLayout buttonbar;
	public HorizontalScrollView playmore;
	private String path;
	public TextView loading;
	ProgressBar progress;
	private Button left;
	private ImageButton right;
	private ImageButton priview;
	private ImageButton gyroscope;
	private ImageButton prepano;
	private ImageButton nextpano;
	private ImageButton openmore;
	private TextView panoName;
	private TextView tourName;
	private String tourSN;
	private PlayButton pbtn1;// 編輯
	private PlayButton pbtn2;// 3D編輯
	private PlayButton pbtn3;// 同步網頁
	private PlayButton pbtn4; // 分享
	private PlayButton pbtn5;// 郵件分享
	private PlayButton pbtn6;// 編碼分享
	private PlayButton pbtn7;// 刪除
	private ImageAdapter myAdapter;
	/**
	 * Index into Array of the pano on screen; play() shows index 0, and the gallery highlights the
	 * item at this index.
	 */
	private int position = 0;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Holds the most recently created activity for getinstance(); it is set in onCreate and never
	 * cleared.
	 */
	private static WebPlayActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_play);
		playurl = this.getIntent().getDataString();
		left = (Button) findViewById(R.id.left);
		right = (ImageButton) findViewById(R.id.right);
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
		mSensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		// MyRenderer's constructor reads mSensorManager, so the sensor manager must be fetched on
		// the line before.
		mRenderer = new MyRenderer();
		instance = this;
		initMore();

		left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(WebPlayActivity.this, MainTab.class);
				startActivity(i);
				finish();

			}
		});
		// The more-actions panel and the gallery strip are exclusive: opening one closes the other
		// and resets its icon. closeHandler2 is called whenever a panel opens and openHandler2
		// when it closes.
		openmore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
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

		// The icon follows renderView.auto, so gyro_sel means auto is on and closeHandler has been
		// called.
		gyroscope.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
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

		// Starts in the state the gyroscope toggle sets when auto is off.
		renderView.openHandler();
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

		prepano.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentPic(true);
			}
		});

		nextpano.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentPic(false);
			}
		});

		gallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Redrawing the adapter moves the white highlight to the tapped item, and the
				// label shows a 1-based count such as "Hall 2/5".
				position = arg2;
				myAdapter.notifyDataSetChanged();
				panoName.setText(Array.get(arg2).getPanoName() + " "
						+ (arg2 + 1) + "/" + Array.size());
				IBody panoBody = new SphereBody(renderView,
						WebPlayActivity.this, Array.get(position)
								.getPanoPathSmall());
				renderView.setPanoBody(panoBody);
				renderView.loadResource(new ResourceLoadListener(
						WebPlayActivity.this));
			}
		});
		initView(playurl);
		myAdapter = new ImageAdapter(WebPlayActivity.this, Array);
		gallery.setAdapter(myAdapter);
	}

	public static WebPlayActivity getinstance() {
		return instance;
	}

	private void initView(String playurl) {
		String[] uu = playurl.split("/");
		// "tsn" loads a whole tour and "pid" a single pano. isTour records which one for later use.
		// Any other kind, or a link without an id, starts no request. A link without a name shows
		// none.
		if (uu.length > 4 && uu[3].equals("tsn")) {
			isTour = true;
			tourSN = uu[4];
			new TourInfo(WebPlayActivity.this).execute(tourSN);
		} else if (uu.length > 4 && uu[3].equals("pid")) {
			isTour = false;
			panoName.setVisibility(View.GONE);
			new PanoInfo(WebPlayActivity.this).execute(uu[4]);
		}
		String name;
		try {
			// A segment such as "My%20Tour" decodes to "My Tour"; a missing segment becomes the
			// empty string.
			name = URLDecoder.decode(uu.length > 5 ? uu[5] : "", "UTF-8");
			tourName.setText(name);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches one pano by id. State 1 hands the JSON to savePano, state 0 shows the server message
	 * as a toast, and any other state is dropped without feedback.
	 */
	class PanoInfo extends
			NetworkWeakAsyncTask<Object, Void, Void, WebPlayActivity> {
		public PanoInfo(WebPlayActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(WebPlayActivity target, Object... params) {
			String panoid = (String) params[0];
			IResult result = accountService.GetPanoInfo(app.getAccountID(),
					app.getUserKey(), panoid);
			if (result.getRetState() == 1) {
				savePano(result.getJsonArray().toString());
			} else {
				switch (result.getRetState()) {
				case 0: {
					target.toast(result.getMessage());
				}
					break;
				}
			}
			return null;
		}
	}

	/**
	 * Same flow as PanoInfo, for a tour serial number, with the result passed to saveTourData as a
	 * list.
	 */
	class TourInfo extends
			NetworkWeakAsyncTask<Object, Void, Void, WebPlayActivity> {
		public TourInfo(WebPlayActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(WebPlayActivity target, Object... params) {
			String toursn = (String) params[0];
			IResult result = accountService.GetTourInfo(app.getAccountID(),
					app.getUserKey(), toursn);
			if (result.getRetState() == 1) {
				saveTourData(result.getJsonArray().toString());
			} else {
				switch (result.getRetState()) {
				case 0: {
					target.toast(result.getMessage());
				}
					break;
				}
			}
			return null;
		}
	}

	/**
	 * Shows the first item of Array. If parsing added nothing, get(0) throws and the empty catch
	 * leaves the screen as it was.
	 */
	private void play() {
		try {
			IBody panoBody1 = new SphereBody(renderView,
					WebPlayActivity.this, Array.get(0).getPanoPathSmall());
			renderView.setPanoBody(panoBody1);
			renderView.loadResource(new ResourceLoadListener(
					WebPlayActivity.this));
			panoName.setText(Array.get(0).getPanoName() + " " + 1 + "/"
					+ Array.size());
		} catch (Exception e) {

		}
	}

	/**
	 * Wraps around at both ends: previous from 0 goes to the last item, and next from the last
	 * goes to 0. Does nothing while Array is empty (not loaded yet, or the load failed).
	 */
	private void setCurrentPic(boolean isPrevious) {// true 上一張 false 下一張
		if (Array.isEmpty()) {
			return;
		}
		if (isPrevious) {
			if (position == 0) {
				position = Array.size() - 1;
			} else {
				position--;
			}
		} else {
			if (position == (Array.size() - 1)) {
				position = 0;
			} else {
				position++;
			}
		}
		// The label uses a 1-based index: position 2 of 5 items reads "name 3/5".
		panoName.setText(Array.get(position).getPanoName() + " "
				+ (position + 1) + "/" + Array.size());
		IBody panoBody = new SphereBody(renderView,
				WebPlayActivity.this, Array.get(position).getPanoPathSmall());
		renderView.setPanoBody(panoBody);
		renderView.loadResource(new ResourceLoadListener(WebPlayActivity.this));
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the gallery thumbnails from the same list object as Array; the constructor also sets
	 * the activity's asyncImageLoader field.
	 */
	class ImageAdapter extends BaseAdapter {
		Context context;
		List<PanoNet> data;

		public ImageAdapter(WebPlayActivity gallery1Activity, List<PanoNet> data) {
			context = gallery1Activity;
			this.data = data;
			asyncImageLoader = new AsyncImageLoader(context);
		}

		public int getCount() {
			return data.size();

		}

		/**
		 * Returns the index itself, not the PanoNet at that index.
		 */
		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * A new ImageView is made on every call. It is tagged with the thumbnail URL so the loader
		 * callback can find it in the gallery later; if the view is no longer there,
		 * findViewWithTag returns null and the image is skipped.
		 */
		public View getView(final int position, View arg1, ViewGroup arg2) {
			ImageView imageView = new ImageView(context);
			imageView.setTag(data.get(position).getThumbnail());
			Drawable cachedImage = asyncImageLoader.loadDrawableNet(data.get(position).getThumbnail(),
					new ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) gallery
									.findViewWithTag(data.get(position)
											.getThumbnail());
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			// Without a cached drawable, the placeholder shows until the callback sets the loaded
			// image.
			if (cachedImage == null) {
				imageView.setImageResource(R.drawable.roam_thumbnail);
			} else {
				imageView.setImageDrawable(cachedImage);
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(300, 150));
			// The current item gets 4-pixel padding over a white background, which shows as a
			// white frame; the others have their background cleared.
			if (position == (WebPlayActivity.this.position)) {
				imageView.setPadding(4, 4, 4, 4);
				imageView.setBackgroundResource(R.color.white);
			} else {
				imageView.setBackgroundResource(0);
			}
			return imageView;
		}
	}

	/**
	 * Static and holding only a weak reference, so a pending load does not keep the activity
	 * alive. Creating a listener shows the loading text and progress bar, and compled hides them
	 * again on success.
	 */
	static class ResourceLoadListener implements IResourceLoadListener {

		/**
		 * Used as the divisor for percentages until setTotalSize replaces it.
		 */
		int TOTAL_SIZE = 512 * 1000;
		private int lastPer = 0;
		private WeakReference<WebPlayActivity> target;
		public ResourceLoadListener(WebPlayActivity pp) {
			target = new WeakReference<WebPlayActivity>(pp);
			pp.loading.setVisibility(View.VISIBLE);
			pp.progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void compled(IBody body, boolean success) {
            final WebPlayActivity pp = target.get();
			// On success the hiding and the redraw request are posted through a new Handler. On
			// failure only a toast is shown and the progress views stay visible.
			if (success)
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						pp.loading.setVisibility(View.GONE);
						pp.progress.setVisibility(View.GONE);
						pp.renderView.requestRender();
					}
				});

			else
				pp.toast(pp.getString(R.string.play_downloadfailed));
		}

		@Override
		public void setTotalSize(int totalSize) {
			TOTAL_SIZE = totalSize;
		}

		@Override
		public void setLoadedSize(final int size) {
            final WebPlayActivity pp = target.get();
            pp.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Integer percentage: 256000 loaded of a 512000 total shows "50%".
                    pp.loading.setText(size * 100 / TOTAL_SIZE + "%");
                }
            });
		}

		@Override
		public boolean isActive() {
            WebPlayActivity activity = target.get();
			return true;
		}
	}

	/**
	 * Called by renderView to show or hide the on-screen controls.
	 */
	private CallBackRender call = new CallBackRender() {
		public void execute() {}

		@Override
		public void execute(boolean b) {
			if (b) {//显示
				relativeLayout.setVisibility(View.VISIBLE);
				buttonbar.setVisibility(View.VISIBLE);
				panoName.setVisibility(View.VISIBLE);
			} else {//隐藏
				// Hiding also closes both panels and resets their icons, so the controls come back
				// with the panels closed.
				relativeLayout.setVisibility(View.GONE);
				buttonbar.setVisibility(View.GONE);//添加按钮
				playmore.setVisibility(View.GONE);//添加面板
				openmore.setImageResource(R.drawable.operating_nor);
				galine.setVisibility(View.GONE);// 切换面板
				priview.setImageResource(R.drawable.open_gallery);
				panoName.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Sets up the seven action buttons. Only share (4), email (5) and code (6) act on a click, and
	 * only those three stay visible after this method.
	 */
	void initMore() {
		pbtn1 = (PlayButton) findViewById(R.id.pbutton1);
		pbtn2 = (PlayButton) findViewById(R.id.pbutton2);
		pbtn3 = (PlayButton) findViewById(R.id.pbutton3);
		pbtn4 = (PlayButton) findViewById(R.id.pbutton4);
		pbtn5 = (PlayButton) findViewById(R.id.pbutton5);
		pbtn6 = (PlayButton) findViewById(R.id.pbutton6);
		pbtn7 = (PlayButton) findViewById(R.id.pbutton7);

		pbtn1.setBackgroundResource(R.drawable.infoedit_duo);
		pbtn1.setText(getString(R.string.play_edit2));
		pbtn2.setBackgroundResource(R.drawable.roam_duo);
		pbtn2.setText(getString(R.string.paly_roamedit));
		pbtn3.setBackgroundResource(R.drawable.syncweb_duo);
		pbtn3.setText(getString(R.string.play_syncweb));
		pbtn4.setBackgroundResource(R.drawable.share_duo);
		pbtn4.setText(getString(R.string.play_share));
		pbtn5.setBackgroundResource(R.drawable.email_duo);
		pbtn5.setText(getString(R.string.play_emailshare));
		pbtn6.setBackgroundResource(R.drawable.code_duo);
		pbtn6.setText(getString(R.string.play_code));
		pbtn7.setBackgroundResource(R.drawable.delete_duo);
		pbtn7.setText(getString(R.string.delete));
		pbtn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});
		pbtn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		pbtn3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		pbtn4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The share actions read only Array.get(0), the first pano. They do nothing while
				// nothing has loaded.
				if (Array.isEmpty()) {
					return;
				}
				ShareSDK.initSDK(WebPlayActivity.this);
				Intent i = new Intent(WebPlayActivity.this, ShareActivity.class);
				String thumburl = PanoUtils.getThumburl(Array.get(0).getThumbnail());
				i.putExtra("name", Array.get(0).getPanoName());
				i.putExtra("url", thumburl);
				startActivity(i);
			}
		});
		// Builds an email with the first pano's name in the subject and its thumbnail path
		// attached as a file URI. The "message/rfc822" type limits the chooser to mail apps.
		pbtn5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (Array.isEmpty()) {
					return;
				}
				File file = new File(PanoUtils.getThumburl(Array.get(0).getThumbnail()));
				Intent intent = new Intent(Intent.ACTION_SEND);
				String eamil = getString(R.string.more_tellfriendsemailbody2);
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getString(R.string.play_sharetour) + "-@" + Array.get(0).getPanoName() + "@");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, eamil);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				intent.setType("message/rfc822");
				startActivity(intent);
			}
		});
		pbtn6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (Array.isEmpty()) {
					return;
				}
				Intent i = new Intent(WebPlayActivity.this,	CodeShareActivity.class);
				if (isTour) {
					i.putExtra("flash", Array.get(0).getFlashLink());
					i.putExtra("html5", Array.get(0).getHtml5Link());
				} else {
					i.putExtra("flash", Array.get(0).getFlashLink());
					i.putExtra("html5", Array.get(0).getHtml5Link());
				}
				startActivity(i);
			}
		});
		pbtn7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		// Edit, 3D edit, sync and delete start hidden; checkTour is what shows them again.
		pbtn1.setVisibility(View.GONE);
		pbtn2.setVisibility(View.GONE);
		pbtn3.setVisibility(View.GONE);
		pbtn7.setVisibility(View.GONE);
	}

	/**
	 * Shows all seven buttons, then hides by upload state: uploaded 0 hides the three share
	 * buttons, and any other value hides only sync.
	 */
	private void checkTour(TourView tour) {
		pbtn1.setVisibility(View.VISIBLE);
		pbtn2.setVisibility(View.VISIBLE);
		pbtn3.setVisibility(View.VISIBLE);
		pbtn4.setVisibility(View.VISIBLE);
		pbtn5.setVisibility(View.VISIBLE);
		pbtn6.setVisibility(View.VISIBLE);
		pbtn7.setVisibility(View.VISIBLE);

		if (tour.getUploaded() == 0) {
			pbtn4.setVisibility(View.GONE);
			pbtn5.setVisibility(View.GONE);
			pbtn6.setVisibility(View.GONE);
		} else if (tour.getUploaded() != 0) {
			pbtn3.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies in 1444-byte chunks until read returns -1. A missing source file does nothing, while
	 * any exception shows the save-error toast instead of the completion toast.
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
			File oldfile = new File(oldPath);
			if (oldfile.exists()) {
				InputStream inStream = new FileInputStream(oldPath);
				FileOutputStream outStream = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				int bytesum = 0;
				int byteread = 0;
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread;
					outStream.write(buffer, 0, byteread);
				}
				inStream.close();
				outStream.close();
				Toast.makeText(this,getString(R.string.play_savehascomplete)+"("+path+")", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.play_saveerror),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Turns rotation-vector readings into pitch p, yaw y and roll r in degrees and passes them to
	 * renderView.setAutoImage.
	 */
	class MyRenderer implements SensorEventListener {

		public double p;
		public double r;
		public double y;

		private Sensor mRotationVectorSensor;
		/**
		 * Sixteen floats, so getRotationMatrixFromVector fills it as a 4x4 row-major matrix.
		 */
		private final float[] mRotationMatrix = new float[16];
		private float[] currentMat = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

		public MyRenderer() {

			// find the rotation-vector sensor
			mRotationVectorSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

			// initialize the rotation matrix to identity
			mRotationMatrix[0] = 1;
			mRotationMatrix[4] = 1;
			mRotationMatrix[8] = 1;
			mRotationMatrix[12] = 1;
		}

		/**
		 * Registered in onResume at game rate and unregistered in onStop, so readings arrive only
		 * while the activity is visible.
		 */
		public void start() {
			// enable our sensor when the activity is resumed
			mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
		}

		public void stop() {
			// make sure to turn our sensor off when the activity is stopped
			mSensorManager.unregisterListener(this);
		}

		@SuppressLint("NewApi")
		public void onSensorChanged(SensorEvent event) {

			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				SensorManager.getRotationMatrixFromVector(mRotationMatrix,
						event.values);
			}

			// From the first event on, currentMat refers to the same 16-element array, so the
			// indices below are 4x4 positions: 0 is row 0 col 0, 4 is row 1 col 0, 8 is row 2 col
			// 0 and 10 is row 2 col 2.
			currentMat = mRotationMatrix;

			// Roll comes from asin of the negated row 2 col 0 entry, and its cosine divides the
			// other terms before acos and asin.
			double roll = asin(0 - currentMat[8]);
			double pTemp = cos(roll);
			double yaw = acos(currentMat[0] / pTemp);
			double yTemp = asin(0 - currentMat[4] / pTemp);
			// acos alone gives yaw only in 0 to PI. The sign of the asin term picks the half, so a
			// non-positive value maps yaw to 2*PI - yaw.
			if (!(yTemp > 0)) {
				yaw = 2 * PI - yaw;
			}

			// Worked case with the identity matrix: roll = 0 and pTemp = 1; yaw = acos(1) = 0, the
			// asin term is 0 so yaw becomes 2*PI; this gives p = 0 - 90 = -90, y = 360 - 180 = 180
			// and r = 0.
			p = (acos(currentMat[10] / pTemp)) / PI * 180 - 90;
			y = yaw / PI * 180 - 180;

			r = roll / PI * 180;

			renderView.setAutoImage(p, y, r);

		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		/**
		 * Treats both flat arrays as square row-major matrices: 9 elements make 3x3 and 16 make
		 * 4x4. For a length that is not a square, l is truncated, so trailing elements are left
		 * out and stay 0 in the result.
		 */
		public float[] multMat3(float[] src1, float[] src2) {

			float[] result = new float[src1.length];
			int l = (int) Math.sqrt(src1.length);

			float[][] matrixA = new float[l][l];
			float[][] matrixB = new float[l][l];

			int k = 0;
			for (int i = 0; i < matrixA.length; i++) {
				for (int j = 0; j < matrixA[0].length; j++) {
					matrixA[i][j] = src1[k++];
				}
			}

			k = 0;
			for (int i = 0; i < matrixB.length; i++) {
				for (int j = 0; j < matrixB[0].length; j++) {
					matrixB[i][j] = src2[k++];
				}
			}

			float[][] matrixC = multMatrix(matrixA, matrixB);

			k = 0;
			for (int i = 0; i < matrixC.length; i++) {
				for (int j = 0; j < matrixC[0].length; j++) {
					result[k++] = matrixC[i][j];
				}
			}

			return result;

		}

		/**
		 * Plain triple loop giving rows of A by columns of B; A's column count must equal B's row
		 * count.
		 */
		public float[][] multMatrix(float matrixA[][], float matrixB[][]) {
			float[][] multiplyMatrix = new float[matrixA.length][matrixB[0].length];
			for (int i = 0; i < matrixA.length; i++) {
				for (int j = 0; j < matrixB[0].length; j++) {
					for (int k = 0; k < matrixA[0].length; k++) {
						multiplyMatrix[i][j] += matrixA[i][k] * matrixB[k][j];
					}
				}
			}

			return multiplyMatrix;
		}

	}

	/**
	 * The sensor listener is turned off before the activity stops, pairing with start() in
	 * onResume.
	 */
	@Override
	protected void onStop() {
		mRenderer.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The view (its pano body, render thread and turning by itself) is released before the
		// layout is replaced with null_view.
		renderView.destroy();
		setContentView(R.layout.null_view);
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		mRenderer.start();
		super.onResume();
	}

	/**
	 * Parses one object, appends it, and asks playHandler to run play().
	 */
	private void savePano(String jsonData) {
		Gson gson = new Gson();
		PanoNet son = gson.fromJson(jsonData, PanoNet.class);
		Array.add(son);
		playHandler.sendEmptyMessage(0);
		myAdapter.notifyDataSetChanged();
	}

	private void saveTourData(String jsonData) {
		Gson gson = new Gson();
		// The TypeToken keeps the element type, which Gson needs to build PanoNet items instead of
		// generic maps.
		List<PanoNet> son = gson.fromJson(jsonData,
				new TypeToken<List<PanoNet>>() {
				}.getType()
		);
		for (int i = 0; i < son.size(); i++) {
			Array.add(son.get(i));
		}
		playHandler.sendEmptyMessage(0);
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Created with the activity, so it uses that thread's looper, and play() runs there whichever
	 * thread sent message 0.
	 */
	private Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				play();
			}
				break;
			}
			super.handleMessage(msg);
		}
	};

}
