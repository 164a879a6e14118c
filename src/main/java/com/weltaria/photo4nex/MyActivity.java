/*
 * Shows the signed-in account's panoramas in a pull-to-refresh list and its tours in a
 * pull-to-refresh grid, both read from the local database into dataArray and Tours. The user can
 * import a 2:1 image from the gallery, copy selected panoramas to the camera folder, delete them
 * locally or on the server, and stitch pending ones online. For stitching, the runnable up uploads
 * each pending fisheye set, and down then polls each upload and downloads the result; both run on
 * one worker HandlerThread. Worker threads and network tasks report back by sending numbered
 * messages to the updateview handler, which reloads or redraws the views on the UI thread.
 * GetPanoTask, GetTourTask and SyncTask replace or update local rows with server data, and finish
 * by posting message 5 or 4.
 */
package com.weltaria.photo4nex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapRegionDecoder;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltaria.android.pano.PanoUtils2;
import com.weltaria.photo4nex.entity.PanoNet;
import com.weltaria.photo4nex.entity.TourView;
import com.weltaria.photo4nex.my.CreatTourActivity;
import com.weltaria.photo4nex.my.GAdapter;
import com.weltaria.photo4nex.play.PicPlayActivity;
import com.weltaria.photo4nex.play.TourPlayActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.AsyncImageLoader;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.utils.HttpHelper;
import com.weltaria.photo4nex.utils.IResult;
import com.weltaria.photo4nex.utils.NetworkWeakAsyncTask;
import com.weltaria.photo4nex.utils.PanoUtils;
import com.weltaria.photo4nex.utils.SDCardUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends AbstractActivity {

	public PullToRefreshListView list;
	public PullToRefreshGridView mPullRefreshGridView;
	private GridView gview;
	private Button localleft, bedit, save, delete, btnPic, btnRoma;
	private LinearLayout cusButton, pingnow;
	private TextView picount, pingcount;
	public boolean isedit = false;
	/**
	 * Count of rows ticked in edit mode. The delete and save buttons act only when it is not zero.
	 * It is raised by addSelect, lowered by minSelect, and reset to 0 on entering edit mode.
	 */
	private int selected = 0;
	private Handler myhandler;
	/**
	 * Both runnables are rebuilt on each onlinePh call. canclePh removes them from myhandler's
	 * queue.
	 */
	private Runnable up, down;
	/**
	 * Number of rows with Uploaded == 0 in the last getFileDirfordb query. It drives the stitch
	 * button, and onlinePh copies it into totalcount.
	 */
	private int fishcount = 0;
	private AsyncImageLoader asyncImageLoader;
	private PanoViewAdapter adapter;
	private GAdapter tourAdapter;
	private RelativeLayout bottonbar;
	public Handler update;
	private String DevID;
	public int init = 0;
	public int state;
	private ImageView pingxx;
	/**
	 * isonline is true while a stitching run is active, and blocks edit mode and single delete.
	 * threadStop works as a keep-running flag: the up and down loops go on only while it is true,
	 * and canclePh sets it to false.
	 */
	private boolean isonline = false, threadStop;
	/**
	 * totalcount is the denominator of the "i/total" progress text. statepublic is the IsPublic
	 * preference read when stitching starts; it is sent with each upload and stored on each
	 * uploaded row.
	 */
	private int totalcount, statepublic;
	private String lang;
	/**
	 * Set in onCreate and returned by getinstance. It holds the most recently created instance.
	 */
	private static MyActivity instance;

	private AccountService accountService = new AccountService();
	public List<PanoNet> dataArray = new ArrayList<PanoNet>();
	/**
	 * Runs parallel to dataArray by index. selectadd fills it with one false per row on entering
	 * edit mode, and it is cleared on leaving. getView reads it only while isedit is true.
	 */
	public List<Boolean> iselect = new ArrayList<Boolean>();
	/**
	 * Rows that have a server pano id. up fills it, and down later polls them in the same order.
	 */
	public List<PanoNet> pieceArr = new ArrayList<PanoNet>();
	
	public List<TourView> Tours = new ArrayList<TourView>();
	/**
	 * Tours that are not yet uploaded (Uploaded != 3) and have a panoList. getToursfordb only
	 * appends to it, and SyncTask sends it to the server as JSON.
	 */
	public List<TourView> offTours = new ArrayList<TourView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		instance = this;
		list = (PullToRefreshListView) findViewById(R.id.locallist);
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gview);
		localleft = (Button) findViewById(R.id.localleft);
		bedit = (Button) findViewById(R.id.localright);
		bottonbar = (RelativeLayout) findViewById(R.id.bottom_bar);
		save = (Button) findViewById(R.id.save);
		delete = (Button) findViewById(R.id.delete);
		btnPic = (Button) findViewById(R.id.picture);
		btnRoma = (Button) findViewById(R.id.roma);
		pingxx = (ImageView) findViewById(R.id.pingxx);
		cusButton = (LinearLayout) findViewById(R.id.piliang);
		pingnow = (LinearLayout) findViewById(R.id.pingnow);
		picount = (TextView) findViewById(R.id.picount);
		pingcount = (TextView) findViewById(R.id.pingcount);
		gview=mPullRefreshGridView.getRefreshableView();

		TelephonyManager tm = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
		DevID = tm.getDeviceId();
		lang = Locale.getDefault().getLanguage();
		
		// Loads both lists from the database, which also fills offTours. The sync check at the end
		// of onCreate reads it.
		initView();

		// The handler is created on the UI thread, so every message that worker threads and tasks
		// send to it is handled on the main looper.
		update = new updateview();

		pingxx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				canclePh();
			}
		});

		localleft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The label marks the active tab: btnPic and onResume set "load", and btnRoma sets
				// "create". "load" opens the gallery picker with request 1; anything else opens
				// tour creation with request 2. onActivityResult handles both.
				if (localleft.getText().equals(getString(R.string.load))) {
					toast(getString(R.string.my_getpano));
					// 跳转的界面为系统自带的相册
					Intent i = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, 1);

				}else{
					Intent i = new Intent(MyActivity.this, CreatTourActivity.class);
					startActivityForResult(i, 2);
				}
			}
		});

		// 查看本地的编辑或者取消按钮.

		bedit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The broadcast action is MainTab's class name. The "display" extra is 1 when
				// leaving edit mode and 0 when entering it.
				Intent intent = new Intent();
				intent.setAction(MainTab.class.getName());
				if (isedit) {
					intent.putExtra("display", 1);
					sendBroadcast(intent);
					bedit.setText(getString(R.string.edit));
					isedit = false;
					adapter.notifyDataSetChanged();
					bottonbar.setVisibility(View.GONE);
					iselect.clear();
					localleft.setVisibility(View.VISIBLE);
				} else {
					// 未在线拼接时才能编辑
					if (!isonline) {
						intent.putExtra("display", 0);
						sendBroadcast(intent);
						bedit.setText(getString(R.string.btn_cancle));
						isedit = true;
						// iselect was cleared when edit mode was last left, so after this call
						// index i of iselect matches row i of dataArray.
						selectadd();
						adapter.notifyDataSetChanged();
						bottonbar.setVisibility(View.VISIBLE);
						selected = 0;
						localleft.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		// 删除数据.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the selected rows as the single delete does, then leaves edit mode.
				if (selected != 0) {
					// Indices stay valid during the loop. A local delete only queues message 0,
					// and the list reload runs on this same UI thread after the click handler
					// returns.
					for (int i = 0; i < iselect.size(); i++) {
						if (iselect.get(i) == true) {
							deletePano(i);
						}
					}
					// With isedit still true, the click runs the leave-edit branch: it restores
					// the buttons, clears iselect and redraws.
					bedit.performClick();
				}
			}

		});
		// 保存本地数据到相册文件夹里面.
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selected != 0) {
					for (int i = 0; i < iselect.size(); i++) {
						if (iselect.get(i) == true) {
							// Source and target come from the thumbnail path.
							// ".../Photo4nex/Thumbs/a.jpg" means a copy from
							// ".../Photo4nex/Images/a.jpg" to ".../DCIM/Camera/a.jpg"; an http
							// thumbnail (a stitched or synced pano) means its downloaded copy.
							String url = dataArray.get(i).getThumbnail();
							// 对源文件路径进行了转化
							String path = url.startsWith("http") ? SDCardUtil.getImageName2(url) : url
									.replace("Thumbs", "Images");
							String path2 = path.replace("/Photo4nex/Images/",
									"/DCIM/Camera/");
							copyFile(path, path2);
						}
					}
					// 发送广播让系统重新扫描相册目录.
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://"
									+ Environment.getExternalStorageDirectory() + "/DCIM")));
					
					// Leaves edit mode with the same steps as the edit button, but sends message 0
					// to reload the list from the database instead of only redrawing it.
					Intent intent = new Intent();
					intent.setAction(MainTab.class.getName());
					intent.putExtra("display", 1);
					sendBroadcast(intent);
					bedit.setText(getString(R.string.edit));
					isedit = false;
					bottonbar.setVisibility(View.GONE);
					iselect.clear();
					localleft.setVisibility(View.VISIBLE);
					update.sendEmptyMessage(0);

				}
			}
		});

		// 点线上拼接.
		cusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences sp = getSharedPreferences(
						"com.weltaria.photo4nex", Context.MODE_PRIVATE);
				// Defaults to 0 when the preference was never saved.
				statepublic = sp.getInt("IsPublic", 0);

				// 检查网络
				if (isConnect(MyActivity.this) == 1) {

					// Fixed for the whole run. For example, with 3 pending rows the progress reads
					// "1/3", "2/3", "3/3" while down works through pieceArr.
					totalcount = fishcount;
					onlinePh();

				} else {
					Toast.makeText(MyActivity.this, R.string.nonetwork, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// 点击图片时的点击方法
		btnPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks the picture tab as selected, then sets the padding again after each
				// background change.
				btnPic.setBackgroundResource(R.drawable.sub_bar_btn_left_sel);
				btnRoma.setBackgroundResource(R.drawable.sub_bar_btn_right_nor);
				btnPic.setPadding(dip2px(15), dip2px(5), dip2px(15), dip2px(5));
				btnRoma.setPadding(dip2px(15), dip2px(5), dip2px(15), dip2px(5));
				list.setVisibility(View.VISIBLE);
				mPullRefreshGridView.setVisibility(View.GONE);
				localleft.setText(getString(R.string.load));
			}
		});
		// 点击漫游时的方法
		btnRoma.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnPic.setBackgroundResource(R.drawable.sub_bar_btn_left_nor);
				btnRoma.setBackgroundResource(R.drawable.sub_bar_btn_right_sel);
				btnPic.setPadding(dip2px(15), dip2px(5), dip2px(15), dip2px(5));
				btnRoma.setPadding(dip2px(15), dip2px(5), dip2px(15), dip2px(5));
				list.setVisibility(View.GONE);
				mPullRefreshGridView.setVisibility(View.VISIBLE);
				gview.setVisibility(View.VISIBLE);
				localleft.setText(getString(R.string.create));
			}
		});
		// 播放本地的漫游.
		gview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position arg2 is used directly as an index into Tours. The "local"
				// flag goes to the player along with the tour.
				Intent i=new Intent(MyActivity.this, TourPlayActivity.class);
				i.putExtra("tour", Tours.get(arg2));
				i.putExtra("local", true);
				startActivity(i);
			}
		});
		
		//  下拉刷新

		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The task replaces the account's pano rows with the server list and always
				// finishes with message 5, which reloads the list and ends the pull animation.
				new GetPanoTask(MyActivity.this).execute(true);
			}
		});
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Always finishes with message 4, which reloads Tours and ends the grid's pull
				// animation.
				new GetTourTask(MyActivity.this).execute(true);
			}
		});

		
		// 第一次进来的时候对离线的漫游进行同步
		if(app.isOnline()){
			if(offTours.size()!=0){
				new SyncTask(this).execute();
			}
		}
	}

	/**
	 * Must run before any adapter is used: both lists are filled from the database before the
	 * adapters are bound to them.
	 */
	private void initView() {
		// 从数据库读取数据并设置adapter
		getFileDirfordb(false);
		getToursfordb();

		adapter = new PanoViewAdapter(this, dataArray, list);
		tourAdapter = new GAdapter(this, Tours, gview);
		list.setAdapter(adapter);
		gview.setAdapter(tourAdapter);

		// Each view gets its own inflated empty placeholder, shown while its list has no rows.
		View view =LayoutInflater.from(this).inflate(R.layout.null_list, null);
        ImageView image = (ImageView) view.findViewById(R.id.null_image);
        TextView text = (TextView) view.findViewById(R.id.null_text);
        image.setImageResource(R.drawable.no_date_local);
        text.setText(getString(R.string.no_pano));
        
        View view2 =LayoutInflater.from(this).inflate(R.layout.null_list, null);
        ImageView image2 = (ImageView) view2.findViewById(R.id.null_image);
        TextView text2 = (TextView) view2.findViewById(R.id.null_text);
        image2.setImageResource(R.drawable.no_date_roam);
        text2.setText(getString(R.string.no_roma));
        
        list.setEmptyView(view);
        gview.setEmptyView(view2);
		
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 这一块相册的
		if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
			SharedPreferences sp = getSharedPreferences(
					"com.weltaria.photo4nex", Context.MODE_PRIVATE);
			// Running counter that names imports as "pano N+1". It is written back only after a
			// successful import.
			int number = sp.getInt("pano", 0);
			SimpleDateFormat sdf2 = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			String time = sdf2.format(new Date(System
					.currentTimeMillis()));

			// The timestamp becomes a file-safe name: spaces turn into "_" and colons into "-", so
			// the "HH:mm:ss" part becomes "HH-mm-ss".
			String name = "Photo_"
					+ time.replace(" ", "_").replace("/", "-")
							.replace(":", "-");
			String panoname = getString(R.string.pano) + (number + 1);

			// 读取图片宽高,判断是否为2:1的全景图
			try {

				BitmapRegionDecoder brd = BitmapRegionDecoder
						.newInstance(picturePath, false);
				// Only an exact 2:1 ratio counts as a panorama. For example, 4000x2000 gives 2.0
				// and passes, while 4000x2001 gives about 1.999 and is rejected.
				if ((float) brd.getWidth() / (float) brd.getHeight() == 2f) {

					SDCardUtil.panoToSdcard(picturePath, name, time,
							panoname, app.getAccountID(), this);
					
					brd.recycle();
					
					// 保存全景图的计数
					SharedPreferences.Editor ed = sp.edit();
					ed.putInt("pano", number + 1);
					ed.commit();
					toast(getString(R.string.action_success));
					// 刷新本地的界面.
					update.sendEmptyMessage(6);
				} else {
					// The decoder is released only in the success branch.
					toast(getString(R.string.my_nopano));
				}

			} catch (Exception e) {

				e.printStackTrace();
				toast(getString(R.string.my_daofaile));
			}
		}else if(requestCode==2){
			// Request 2 reloads the tours whatever the result code was.
			getToursfordb();
			tourAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 得到该项目的时间.

	private String getTime(String time) {
		// Needs at least 10 characters. Only colons in the first ten are replaced, so "yyyy:MM:dd
		// HH:mm:ss" becomes "yyyy/MM/dd HH:mm:ss".
		String t = time.substring(0, 10);
		String t2 = time.substring(10, time.length());
		t = t.replace(":", "/");
		return t + t2;
	}

	// 初始化
	private void selectadd() {
		for (int i = 0; i < dataArray.size(); i++) {
			iselect.add(false);
		}
	}

	// 检测网络.

	public int isConnect(Context context) {
		// Returns 1 when an active network reports connected. It returns 0 when there is none,
		// when the service is missing, or when any exception is thrown.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// 判断当前网络是否已经连接
					return 1;
				}
			}
		} catch (Exception e) {
			Log.v("error", e.toString());
		}
		return 0;
	}

	// 取消线上拼接.

	private void canclePh() {
		// Clearing threadStop makes a running up or down loop stop at its next check.
		// removeCallbacks only drops runs still waiting in the queue, not one already running.
		threadStop = false;
		isonline = false;
		// Safe to call from the worker thread too, because UI work goes through the update
		// handler. down calls it on a polling timeout.
		update.sendEmptyMessage(3);
		// 注销完成时回调
		myhandler.removeCallbacks(up);
		myhandler.removeCallbacks(down);
	}

	// 线上拼接全景图

	public void onlinePh() {

		// Shows the progress bar. pieceArr is emptied so a new run polls only the pieces it
		// uploads itself.
		pingnow.setVisibility(View.VISIBLE);
		threadStop = true;
		isonline = true;
		pieceArr.clear();

		// Each start creates a new HandlerThread and quits the one before. up and down share its
		// looper, so they run one after the other, never at the same time.
		if (myhandler != null) {
			// Quitting the old looper discards any up or down still queued there.
			myhandler.getLooper().quit();
		}
		HandlerThread thread = new HandlerThread("MyThread");
		thread.start();
		myhandler = new Handler(thread.getLooper());

		// 下拼
		down = new Runnable() {
			public void run() {

				HttpHelper helper2 = new HttpHelper();
				// Never overlaps with up: both share one looper, so by the time down runs, up has
				// returned and pieceArr is complete.
				for (int i = 0; i < pieceArr.size(); i++) {
					if (!threadStop) {
						break;
					}
					// arg1 is the 1-based piece number that message 2 shows against totalcount.
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = i + 1;
					update.sendMessage(msg);
					boolean downfor = true;
					String Result=null;
					HashMap<String, String> params2 = new HashMap<String, String>();
					PanoNet newP = pieceArr.get(i);
					String panoid = newP.getLocalPanoID();
					params2.put("action", "panoprogresspano");
					params2.put("panoid", panoid);

					// Poll budget. Each "0" reply sleeps 5 s and decrements it. After 60 replies
					// it is 0, so the 61st "0" calls canclePh; the next pass then breaks on
					// threadStop, with downfor still true.
					int time = 60;
					while (true) {
						try {
							if (!threadStop) {
								break;
							}
							Result = helper2.postProgress(params2);
							String s = PanoUtils.getProFromJson(Result);

							// "0" means still stitching and "1" means finished and ready to
							// download. "2", "3", "4", "-1" and any other value end the wait for
							// this piece without downloading, and its row is marked failed (-1).
							if (s.equals("0")) {
								// 仍在拼接,等待后再次查询
								if (time == 0) {
									canclePh();

									toast(getString(R.string.my_outtime));
								}
								Thread.sleep(5000);
								time--;
								continue;
							} else if (s.equals("1")) {
								// 拼接完成,下载结果
							} else if (s.equals("2")) {
								downfor = false;
								break;
							} else if (s.equals("3")) {
								downfor = false;
								break;
							} else if (s.equals("4")) {
								downfor = false;
								break;
							} else if (s.equals("-1")) {
								downfor = false;
								break;
							} else {
								downfor = false;
								break;
							}
							// Checked again after a "1" reply so that a cancel during the request
							// skips the download.
							if (!threadStop) {
								break;
							}
							if (downfor) {
								// Takes the thumbnail URL and the image URL from the same reply,
								// then saves the streamed image with the reply stored beside it.
								String turl = PanoUtils.getTurlFromJson(Result);
								InputStream is = PanoUtils
										.getImageStream(PanoUtils.getUrlFromJson(Result));
								SDCardUtil.panoToSdcard(is, newP.getThumbnail(),
										MyActivity.this, turl, Result);
								// 改变类型为3 列表类型.
								newP.setUploaded(3);
								// Tells the image loader the thumbnail changed. The fisheye
								// sources are removed only after the stitched image is saved.
								asyncImageLoader.setChangeUrl(newP.getThumbnail());

								
								update.sendEmptyMessage(1);

								toast(getString(R.string.local_stitchsuccess));
								SDCardUtil.deleteFishEye(newP.getThumbnail());
								System.gc();
								break;
							}
							break;
						} catch (JSONException e) {
							e.printStackTrace();
							break;
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						} catch (UnsupportedEncodingException e) {

							e.printStackTrace();
							break;

						} catch (Exception e) {
							e.printStackTrace();
							break;
						}

					}
					// Only a non-"0", non-"1" status reaches here with downfor false, and that
					// marks the row as failed in the database.
					if (!downfor) {
						changeType(newP.getThumbnail());
					}
				}
				// Runs after the last piece or after a cancel: it clears the online flag, hides
				// the progress bar and reloads the list from the database.
				isonline = false;
				update.sendEmptyMessage(3);
				update.sendEmptyMessage(0);

			}
		};

		// up walks a copy of the list taken here, since the UI thread reloads dataArray (on a
		// refresh or a resume) while the uploads run.
		final List<PanoNet> panos = new ArrayList<PanoNet>(dataArray);
		// 上拼接的过程
		up = new Runnable() {

			public void run() {

				// Shadows the field on purpose, so this loop only ever reads the snapshot.
				List<PanoNet> dataArray = panos;
				PanoUtils2 panoUtils2;
				String Result=null;
				// True until down has been posted. It makes sure down is posted at most once per
				// run.
				boolean downstart = true;
				// Walks the copy from last to first and handles only rows with Uploaded == 0. A
				// row that already has a LocalPanoID skips the upload and goes straight to
				// pieceArr to be polled.
				for (int n = dataArray.size() - 1; n >= 0; n--) {
					if (!threadStop) {
						break;
					}
					// Rows in any other state (-1, 1, 2, 3) are skipped, so failed rows are not
					// retried by a new run.
					if (dataArray.get(n).getUploaded() == 0) {

						if (dataArray.get(n).getLocalPanoID() == null) {

							String name = dataArray.get(n).getPanoName();

							String url = dataArray.get(n).getThumbnail();

							String x = dataArray.get(n).getGisX();
							String y = dataArray.get(n).getGisY();
							// Missing coordinates are sent as "0","0". Only x is tested for null.
							if (x == null) {
								x = "0";
								y = "0";
							}
							// Fisheye file names are built from the thumbnail path.
							// ".../Thumbs/a.jpg" gives ".../FishEyeImages/a_1.jpg" for a single
							// shot, or a_1 to a_4 for four shots. The path must contain ".jpg".
							String url2 = url.replace("Thumbs",
									"FishEyeImages");
							String s = url2.substring(0,
									url2.indexOf(".jpg"))
									+ "_";
							String[] urls;
							if (dataArray.get(n).getSingle() == 1) {
								urls = new String[1];
								urls[0] = s + "1.jpg";
							} else {
								urls = new String[4];
								urls[0] = s + "1.jpg";
								urls[1] = s + "2.jpg";
								urls[2] = s + "3.jpg";
								urls[3] = s + "4.jpg";
							}
							int lens = 1;
							String uuid = dataArray.get(n).getGuid();

							try {
								panoUtils2 = new PanoUtils2(MyActivity.this);
								// Blocking upload on this worker thread. The reply holds the
								// server pano id that down later polls with.
								Result = panoUtils2.getPano(
										urls,
										uuid,
										lens,
										DevID,
										lang,
										name,
										"PanoShoot",
										"1.0.0",
										x,
										y,
										app.getAccountID() + "",
										app.getUserKey(),
										app.getPanoLogoType() + "",
										app.getPanoLogoUrl(),
										statepublic);
								String panoid = PanoUtils.getPanoidFromJson(Result);
								// The id is set on the shared row object, and update() writes it
								// and the server URLs into the database row keyed by the thumbnail
								// path.
								dataArray.get(n).setLocalPanoID(panoid);
								// 更新数据库的内容.
								update(url, Result, statepublic);
								pieceArr.add(dataArray.get(n));

							} catch (Exception e) {

								// 如果进了catch快速的停止进程.
								e.printStackTrace();
								isonline = false;
								if (downstart) {
								update.sendEmptyMessage(3);		
								}
								toast(getString(R.string.local_stitchfailed));
								return;
							}
						} else {
							pieceArr.add(dataArray.get(n));
						}
						// A cancel that arrives while the first piece is handled hides the
						// progress bar here, because down will never be posted to do it.
						if (downstart && !threadStop) {
							isonline = false;
							update.sendEmptyMessage(3);
						}
						// Posting from inside up queues down behind this running up, so down
						// starts only after every upload is done.
						if (downstart && isonline) {
							myhandler.post(down);
							downstart = false;
						}
					}
				}
			}
		};
		// 开始上传
		myhandler.post(up);
	}

	// 改变类型为失败
	private void changeType(String url) {
		// The row is matched by its Thumbnail path. getView shows the failed text for Uploaded -1.
		DatabaseHelper helper = new DatabaseHelper(
				getApplicationContext());
		helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// 表示失败
		values.put("Uploaded", "-1");
		helper.update(values, "Thumbnail=?", new String[] { url });
		helper.close();

	}

	// 获取照片域名，panoid,缩图.
	private void update(String url, String result, int ispublic) {

		// All five values stay null unless the reply has an "o" object. A missing key throws,
		// which leaves that value and every later one null.
		String panoid = null, thumbnailUrl = null, pano4kT2kUrl = null,
				pano2kT1kUrl = null, infoUrl = null;

		try {
			JSONObject jt = new JSONObject(result).getJSONObject("o");
			if (jt != null) {
				
				panoid = jt.getString("panoid");
				thumbnailUrl = jt.getString("thumbnailUrl");
				pano4kT2kUrl = jt.getString("pano4kT2kUrl");
				pano2kT1kUrl = jt.getString("pano2kT1kUrl");
				infoUrl = jt.getString("infoUrl");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		DatabaseHelper helper = new DatabaseHelper(
				getApplicationContext());
		helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("LocalPanoID", panoid);
		values.put("ThumbnailUrl", thumbnailUrl);
		values.put("PanoPath", pano4kT2kUrl);
		// 小图
		values.put("PanoPathSmall", pano2kT1kUrl);
		values.put("Infourl", infoUrl);
		values.put("IsPublic", ispublic);
		// The write happens even after a parse failure, so the row may get null values for the
		// fields that were not read.
		helper.update(values, "Thumbnail=?", new String[] { url });
		helper.close();
	}

	public static MyActivity getinstance() {
		// Null until the first onCreate.
		return instance;
	}

	@SuppressLint("HandlerLeak")
	class updateview extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 删除 重新添加了库后执行此方法
			case 0:
				// Clears and refills dataArray in place. The adapter holds the same list object,
				// so notifying is enough to redraw.
				getFileDirfordb(false);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			// 刷新列表
			case 1:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			// 更新拼接的进度
			case 2:
				// Example: arg1 2 with totalcount 5 shows "2/5".
				pingcount.setText(getString(R.string.my_nowprocess, ""+msg.arg1+"/"+totalcount));
				break;
			// 隐藏拼接进度条
			case 3:
				pingnow.setVisibility(View.GONE);
				break;
			case 4:
				getToursfordb();
				tourAdapter.notifyDataSetChanged();
				mPullRefreshGridView.onRefreshComplete();
				break;
			case 5:
				// Exceptions from the reload are ignored so the refresh animation handling does
				// not crash the UI thread.
				try {
					getFileDirfordb(false);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					if (list != null) {
						list.onRefreshComplete();
					}
				} catch (Exception e) {

				}
				break;
			case 6:
				getFileDirfordb(true);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Child views of one pano_item row, stored as the row view's tag so a recycled row skips the
	 * findViewById calls.
	 */
	static class ViewHolder {
		private TextView panoname;
		private ImageView panoimage;
		private TextView panotime;
		private TextView panoup;
		private Button delete_pano;
		private ImageView select;
	}
	// ListView adapter
	// 这个是显示本地的是adapter.
	class PanoViewAdapter extends BaseAdapter {

		private Context mContext;

		private PullToRefreshListView listview;

		private List<PanoNet> PanoViews;
		private PanoNet panoview;
		LayoutInflater layoutInflater;
		private ViewHolder viewCache;
		/**
		 * Press and release coordinates are shared by every row. Each ACTION_DOWN overwrites x and
		 * y before the matching ACTION_UP reads them.
		 */
		float x = 0, y, ux, uy;
		/**
		 * The current year as "yyyy", taken once when the adapter is built.
		 */
		private String date;

		public PanoViewAdapter(Context context, List<PanoNet> PanoViews,
				PullToRefreshListView pullToRefreshListView) {
			this.mContext = context;
			this.PanoViews = PanoViews;
			this.listview = pullToRefreshListView;
			layoutInflater = LayoutInflater.from(context);
			// The adapter creates the activity-wide image loader that down also uses.
			asyncImageLoader = new AsyncImageLoader(context);
			// 得到当前的年份.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			date = sdf.format(new Date());

		}

		@Override
		public int getCount() {
			return PanoViews.size();
		}

		@Override
		public Object getItem(int arg0) {
			return 0;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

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
				viewCache.delete_pano = (Button) convertView
						.findViewById(R.id.delete_btn);
				viewCache.select = (ImageView) convertView.findViewById(R.id.select);

				convertView.setTag(viewCache);

			} else {
				viewCache = (ViewHolder) convertView.getTag();
				// A recycled row is cleared first so no text, image or delete button is left over
				// from its last position.
				resetViewHolder(viewCache);
			}

			panoview = PanoViews.get(position);

			viewCache.panoname.setText(panoview.getPanoName());
			// Reading iselect only when isedit is true matters, because iselect is empty outside
			// edit mode.
			viewCache.select.setVisibility(isedit && iselect.get(position) ? View.VISIBLE : View.GONE);

			// The URL tag lets the async callback find this image view later. If the row is
			// recycled first, its tag changes and the old result no longer lands on it.
			viewCache.panoimage.setTag(panoview.getThumbnail());

			// 根据上传状态显示文字.
			if (panoview.getUploaded() == -1) {
				viewCache.panoup.setText(getString(R.string.pano_faile));
			} else if (panoview.getUploaded() == 2
					|| panoview.getUploaded() == 1) {
				viewCache.panoup.setText(getString(R.string.pano_sync));
			} else if (panoview.getUploaded() == 3) {
				viewCache.panoup.setText(getString(R.string.pano_yes));
			}

			// A non-null return is shown at once. Otherwise the placeholder is shown, and the
			// callback sets the image on whichever view still carries this URL as its tag.
			Drawable cachedImage = asyncImageLoader.loadDrawableNet(panoview.getThumbnail(),
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) listview
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			if (cachedImage == null) {
				viewCache.panoimage.setImageResource(R.drawable.pano_thumbnail);
			} else {
				viewCache.panoimage.setImageDrawable(cachedImage);
			}

			// 改变为显示方式
			if (panoview.getShootTime().substring(0, 4).equals(date)) {
				viewCache.panotime.setText(panoview.getShootTime().substring(5));
			} else {

				viewCache.panotime.setText(panoview.getShootTime());
			}

			// 这里对滑动事件处理.

			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ViewHolder holder = (ViewHolder) v.getTag();

					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						x = event.getX();
						y = event.getY();
						// Any new press hides a delete button that is showing.
						if (holder.delete_pano.getVisibility() == View.VISIBLE) {
							holder.delete_pano.setVisibility(View.GONE);

						}
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {

						ux = event.getX();
						uy = event.getY();
						// A horizontal move of more than 20 px between press and release reveals
						// the delete button. A shorter move counts as a tap: in edit mode it selects
						// or unselects the row, otherwise it opens the player, only for Uploaded > 0.
						if (Math.abs(x - ux) > 20) {
							holder.delete_pano.setVisibility(View.VISIBLE);
						} else if (isedit) {
							iselect.set(position, !iselect.get(position));
							if (iselect.get(position)) {
								addSelect();
							} else {
								minSelect();
							}
							notifyDataSetChanged();
						} else {
							// Rows with Uploaded 0 (pending) or -1 (failed) do not open the
							// player.
							if (dataArray.get(position).getUploaded() > 0) {
								Intent i = new Intent(MyActivity.this,
										PicPlayActivity.class);
								i.putExtra("pano", dataArray.get(position));
								i.putExtra("pos", position);
								i.putExtra("local", true);
								startActivity(i);

							}
						}

					}
					return true;

				}
			});

			viewCache.delete_pano.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting is refused while a stitching run is active, because up and down are
					// still using the rows.
					if (isonline) {
						toast(getString(R.string.play_isstitch));

					} else {
						creteDialog(position);
					}
				}
			});

			return convertView;

		}

		protected void resetViewHolder(ViewHolder viewHolder) {
			viewCache.panoname.setText(null);
			viewCache.panoimage.setImageDrawable(null);
			viewCache.panotime.setText(null);
			viewCache.panoup.setText(getString(R.string.pano_no));
			viewCache.delete_pano.setVisibility(View.GONE);
		}

	}

	// 点击删除按钮时弹出对话框
	public void creteDialog(final int pos) {

		// The dialog cannot be dismissed with back. The positive button is labeled as cancel and
		// only dismisses; the negative one confirms the delete.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Add the buttons
		builder.setMessage(getString(R.string.delete_surepano))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.btn_cancle), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setNegativeButton(getString(R.string.btn_true), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deletePano(pos);
					}
				});
		// 建立一个对话框
		builder.show();
	}

	// Deletes the pano of row pos: the dialog's OK and the edit mode's delete.
	private void deletePano(int pos) {
		// Server panoramas (Uploaded 3) are deleted remotely first, keyed by PanoID. Any other row
		// is removed locally at once, keyed by its LocalPanoID and thumbnail.
		if (dataArray.get(pos).getUploaded() == 3) {
			new DeletePanoTask(MyActivity.this).execute(dataArray
					.get(pos).getPanoID(), dataArray.get(pos)
					.getThumbnail());
		} else {

			DatabaseHelper helper = new DatabaseHelper(
					MyActivity.this);
			helper.getWritableDatabase();
			// 删除相应的漫游中的项目.
			helper.deleteBindForPanoid(dataArray.get(pos)
					.getLocalPanoID());
			helper.close();
			PanoUtils.deleteItem(dataArray.get(pos).getThumbnail(),
					MyActivity.this);

			toast(getString(R.string.action_success));
			// The list is reloaded through the handler, so callers on the UI thread can finish
			// their loop before dataArray changes.
			update.sendEmptyMessage(0);
		}
	}

	// 删除服务器已经有的.

	class DeletePanoTask extends NetworkWeakAsyncTask<Object, Void, Void, MyActivity> {

		public DeletePanoTask(MyActivity activity) {
			super(activity);
		}

		@Override
		protected Void doTask(MyActivity target, Object... params) {
			// params holds the server PanoID and the thumbnail path, in that order.
			String id = (String) params[0];
			String url = (String) params[1];
			try {
				IResult result = accountService.DeletePano(app.getAccountID(),
						app.getUserKey(), id);
				// Local cleanup happens only when the server reports success (1). Any other state
				// shows the server's message, and any exception shows the no-network toast.
				if (result.getRetState() == 1) {
					DatabaseHelper helper = new DatabaseHelper(target);
					helper.getWritableDatabase();
					helper.deleteBindForPanoid(id);
					helper.close();

					PanoUtils.deleteItem(url, target);
					update.sendEmptyMessage(0);
					toast(getString(R.string.action_success));
				} else {
					if (result.getRetState() == -1) {

					}
					target.toast(result.getMessage());
				}

			} catch (Exception e) {
				target.toast(getString(R.string.nonetwork));
			}
			return null;
		}

	}

	class GetPanoTask extends NetworkWeakAsyncTask<Object, Void, Void, MyActivity> {

		public GetPanoTask(MyActivity activity) {
			super(activity);
		}

		@Override
		protected Void doTask(MyActivity target, Object... params) {
			try {
				IResult result = accountService.getMyPanolist(app.getAccountID(),
						app.getUserKey());
				if (result.getRetState() == 1) {
					// Replaces the account's local pano rows with the server list.
					saveDataPano(result.getJsonArray());
				} else {
					if (result.getRetState() == -1) {

					}
					target.toast(result.getMessage());
				}
			} catch (Exception e) {
			}
			// Sent even after a failure or exception, so the pull-to-refresh animation always
			// stops.
			update.sendEmptyMessage(5);
			return null;
		}

	}
	class GetTourTask extends NetworkWeakAsyncTask<Object, Void, Void, MyActivity> {

		public GetTourTask(MyActivity activity) {
			super(activity);
		}

		@Override
		protected Void doTask(MyActivity target, Object... params) {
			try {
				IResult result = accountService.getMyTourlist(app.getAccountID(),
						app.getUserKey());
				if (result.getRetState() == 1) {
					saveDataTour(result.getJsonArray());
				} else {
					if (result.getRetState() == -1) {
	                   
					}
					target.toast(result.getMessage());
				}
			} catch (Exception e) {
			}
				// Sent whatever the outcome, so the grid refresh always ends.
				update.sendEmptyMessage(4);
			return null;
		}

	}

	public void addSelect() {
		selected++;
	}

	public void minSelect() {
		selected--;
	}

	public int dip2px(float dpValue) {
		// Rounds to the nearest pixel. At density 1.5, 15 dp gives 15*1.5+0.5 = 23.0, which is 23
		// px, and 5 dp gives 8 px.
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	protected void onStart() {
		super.onStart();


	}

	@Override
	public void onResume() {
		
		// A pending camera flag switches back to the picture tab, and is cleared so this runs
		// once.
		if (app.isOnline() && app.isCamera()) {
			app.setCamera(false);
			btnPic.setBackgroundResource(R.drawable.sub_bar_btn_left_sel);
			btnRoma.setBackgroundResource(R.drawable.sub_bar_btn_right_nor);
			btnPic.setPadding(dip2px(15), dip2px(5), dip2px(15), dip2px(5));
			btnRoma.setPadding(dip2px(15), dip2px(5), dip2px(15), dip2px(5));
			list.setVisibility(View.VISIBLE);
			mPullRefreshGridView.setVisibility(View.GONE);
			localleft.setText(getString(R.string.load));
		}
		// Only the visible tab is reloaded from the database.
		if(list.getVisibility() == View.VISIBLE){
			getFileDirfordb(false);
			adapter.notifyDataSetChanged();
		}
		if(gview.getVisibility() == View.VISIBLE){
			getToursfordb();
			tourAdapter.notifyDataSetChanged();
		}		
		// A pending refresh flag fetches both lists from the server once. Each task reloads its
		// view when it finishes.
		if (app.isOnline() && app.isReflash()) {
			app.setReflash(false);
			new GetPanoTask(this).execute(true);
			new GetTourTask(this).execute(true);
		}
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
		dataArray.clear();
		iselect.clear();
		// The adapter holds the same list object as dataArray, so this clear repeats the first
		// one.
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
			// A missing source file does nothing and shows no toast.
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				// Copies in 1444-byte chunks until read returns -1. bytesum only totals the bytes
				// copied.
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; // 字节数 文件大小
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
				// The toast names the destination path. Any exception shows the save-error toast
				// instead.
				Toast.makeText(
						MyActivity.this,
						getString(R.string.play_savehascomplete) + "(" + newPath
								+ ")", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(MyActivity.this, getString(R.string.play_saveerror),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();

		}

	}

	/**
	 * 保存全景数据到本地.
	 * 
	 * @param jsonData
	 * @throws JSONException
	 */
	public void saveDataPano(String jsonData) throws JSONException {
		DatabaseHelper helper = new DatabaseHelper(
				getApplicationContext());

		Gson gson = new Gson();
		List<PanoNet> son = gson.fromJson(jsonData,
				new TypeToken<List<PanoNet>>() {
				}.getType());
		// deletePano is run for the account before any insert, even when the server list is empty.
		helper.deletePano(app.getAccountID());
		if (son != null && son.size() > 0) {
			for (int i = 0; i < son.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("PanoName", son.get(i).getPanoName());
				values.put("FlashLink", son.get(i).getFlashLink());
				values.put("IsVideo", son.get(i).getIsVideo());
				values.put("VideoType", son.get(i).getVideoType());
				values.put("PanoPathSmall", son.get(i).getPanoPathSmall());
				values.put("PanoDetail", son.get(i).getPanoDetail());
				// Both columns get the server thumbnail URL, so these rows have an "http"
				// thumbnail, which the save button handles differently.
				values.put("ThumbnailUrl", son.get(i).getThumbnail());
				values.put("Thumbnail", son.get(i).getThumbnail());
				values.put("PanoType", son.get(i).getPanoType());
				values.put("Uploaded", son.get(i).getUploaded());
				values.put("CollectCount", son.get(i).getCollectCount());
				values.put("ShootTime", son.get(i).getShootTime());
				values.put("IsDisplayLocation", son.get(i).getIsDisplayLocation());
				values.put("IsPublic", son.get(i).getIsPublic());
				values.put("FromWhere", son.get(i).getFromWhere());
				values.put("PhotoUrl", son.get(i).getPanoUrl());
				values.put("IsCollected", son.get(i).getIsCollected());
				values.put("CommentCount", son.get(i).getCommentCount());
				values.put("PanoPath", son.get(i).getPanoPath());
				values.put("GisX", son.get(i).getGisX());
				values.put("GisY", son.get(i).getGisY());
				values.put("PanoSN", son.get(i).getPanoSN());
				values.put("AccountID", son.get(i).getAccountID());
				values.put("RecommendCount", son.get(i).getRecommendCount());
				values.put("ModifyTime", son.get(i).getModifyTime());
				values.put("ShareCount", son.get(i).getShareCount());
				values.put("PanoName", son.get(i).getPanoName());
				values.put("Html5Link", son.get(i).getHtml5Link());
				values.put("PanoID", son.get(i).getPanoID());
				values.put("PanoUrl", son.get(i).getPanoUrl());
				values.put("Address", son.get(i).getAddress());
				values.put("CreateTime", son.get(i).getCreateTime());
				values.put("AuthorName", son.get(i).getAuthorName());
				values.put("LocalPanoID", son.get(i).getLocalPanoID());
				values.put("SharePwd", son.get(i).getSharePwd());
				// Overrides the Uploaded value put earlier, so every server row is stored as 3
				// (done).
				values.put("Uploaded", "3");
				helper.insert(values);
			}
			son.clear();
		}
		helper.close();
	}

	public void saveDataTour(String jsonData) throws JSONException {
		DatabaseHelper helper = new DatabaseHelper(
				getApplicationContext());

		Gson gson = new Gson();
		List<TourView> son = gson.fromJson(jsonData,
				new TypeToken<List<TourView>>() {
				}.getType());
         
		//数据处理时注意漫游的表的内容.
		helper.deleteTour(app.getAccountID());
		if (son != null && son.size() > 0) {
			for (int i = 0; i < son.size(); i++) {
				helper.deleteBindForTour(son.get(i).getLocalTourID());

				ContentValues values = new ContentValues();
				values.put("tourID", son.get(i).getTourID());
				values.put("tourSN", son.get(i).getTourSN());
				values.put("LocalTourID", son.get(i).getLocalTourID());
				values.put("tourName", son.get(i).getTourName());
				values.put("tourType", son.get(i).getTourType());
				values.put("tourDetail", son.get(i).getTourDetail());
				values.put("houseID", son.get(i).getHouseID());
				values.put("houseName", son.get(i).getHouseName());
				values.put("houseArea", son.get(i).getHouseArea());
				values.put("houseType", son.get(i).getHouseType());
				values.put("AccountID", son.get(i).getAccountID());
				values.put("AgentID", son.get(i).getAgentID());
				values.put("AgentName", son.get(i).getAgentName());
				values.put("AgentPhone", son.get(i).getAgentPhone());
				values.put("tourFacePano", son.get(i).getTourFacePano());
				values.put("FlashLink", son.get(i).getFlashLink());
				values.put("Html5Link", son.get(i).getHtml5Link());
				values.put("panoCount", son.get(i).getPanoCount());
				values.put("CreateTime", son.get(i).getCreateTime());
				values.put("ModifyTime", son.get(i).getModifyTime());
				values.put("CommentCount", son.get(i).getCommentCount());
				values.put("CollectCount", son.get(i).getCollectCount());
				values.put("ShareCount", son.get(i).getShareCount());
				values.put("ViewCount", son.get(i).getViewCount());
				values.put("RecommendCount", son.get(i).getRecommendCount());
				values.put("IsPublic", son.get(i).getIsPublic());
				values.put("IsCollected", son.get(i).getIsCollected());
				values.put("IsRecommend", son.get(i).getIsRecommend());
				values.put("Uploaded", "3");
				// The uuid column gets the LocalTourID. getToursfordb reads it back into both
				// LocalTourID and Uuid.
				values.put("uuid", son.get(i).getLocalTourID());
				values.put("SharePwd", son.get(i).getSharePwd());
				values.put("FromWhere", son.get(i).getFromWhere());
				values.put("panoList", son.get(i).getPanoList());
				helper.insertTours(values);
				String lis= son.get(i).getPanoList();
				if(lis!=null){
					// One bind row per comma-separated entry. For example, panoList "a,b,c"
					// inserts three rows for this tour.
					String[] s= lis.split(",");
					for(int j=0; j< s.length;j++){
					ContentValues value = new ContentValues();
					value.put("TourUUID", son.get(i).getLocalTourID());
					value.put("PanoID", s[j]);
					helper.insertBind(value);	
					}
				}
			}
			son.clear();
		}
		helper.close();
	}
	
	//同步漫游队列结果
	public void syacSave(String jsonData){
		DatabaseHelper helper = new DatabaseHelper(
				getApplicationContext());
		Gson gson = new Gson();
		List<TourView> son = gson.fromJson(jsonData,
				new TypeToken<List<TourView>>() {
				}.getType());
		// Updates only existing tours, matched by LocalTourID, with the server ids and links, and
		// marks them uploaded (3).
		if (son != null && son.size() > 0) {
			for (int i = 0; i < son.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("tourSN", son.get(i).getTourSN());
				values.put("tourID", son.get(i).getTourID());
				values.put("FlashLink", son.get(i).getFlashLink());
				values.put("Html5Link", son.get(i).getHtml5Link());
				values.put("Uploaded",3);
				helper.updateTour(values,son.get(i).getLocalTourID());
			}
			son.clear();
		}
		helper.close();
		
	}

	// 从数据库查询漫游项目

	public void getToursfordb() {
		// Tours is refilled in place, so GAdapter, which holds it, only needs a notify.
		Tours.clear();
		DatabaseHelper helper = new DatabaseHelper(
				getApplicationContext());

		Cursor c = helper.queryTours(app.getAccountID());
		while (c.moveToNext()) {

			TourView tt = new TourView();
			// tourID
			int tourID = c.getInt(c.getColumnIndex("tourID"));
			tt.setTourID(tourID);

			// tourSN
			String tourSN = c.getString(c.getColumnIndex("tourSN"));
			tt.setTourSN(tourSN);

			// tourName
			String tourName = c.getString(c.getColumnIndex("tourName"));
			tt.setTourName(tourName);

			// LocalTourID
			String uuid = c.getString(c.getColumnIndex("uuid"));
			tt.setLocalTourID(uuid);
			tt.setUuid(uuid);
			
			// tourType
			int tourType = c.getInt(c.getColumnIndex("tourType"));
			tt.setTourType(tourType);

			// tourDetail
			String tourDetail = c.getString(c.getColumnIndex("tourDetail"));
			tt.setTourDetail(tourDetail);

			// houseName
			String houseName = c.getString(c.getColumnIndex("houseName"));
			tt.setHouseName(houseName);

			// houseArea
			String houseArea = c.getString(c.getColumnIndex("houseArea"));
			tt.setHouseArea(houseArea);

			// houseType
			String houseType = c.getString(c.getColumnIndex("houseType"));
			tt.setHouseType(houseType);

			// AccountID
			int accountID = c.getInt(c.getColumnIndex("AccountID"));
			tt.setAccountID(accountID);

			// FlashLink;
			String flashLink = c.getString(c.getColumnIndex("FlashLink"));
			tt.setFlashLink(flashLink);

			// Html5Link;
			String html5Link = c.getString(c.getColumnIndex("Html5Link"));
			tt.setHtml5Link(html5Link);

			// SharePwd;
			String sharePwd = c.getString(c.getColumnIndex("SharePwd"));
			tt.setSharePwd(sharePwd);

			// tourFacePano;
			String tourFacePano = c.getString(c.getColumnIndex("tourFacePano"));
			tt.setTourFacePano(tourFacePano);

			// PanoCount
			int panoCount = c.getInt(c.getColumnIndex("PanoCount"));
			tt.setPanoCount(panoCount);
			
			// Uploaded
			int uploaded = c.getInt(c.getColumnIndex("Uploaded"));
			tt.setUploaded(uploaded);
			
			//IsPublic 是否公开
			int isPublic = c.getInt(c.getColumnIndex("IsPublic"));
			tt.setIsPublic(isPublic);

			// panoList
			String panoList = c.getString(c.getColumnIndex("panoList"));
			tt.setPanoList(panoList);
			
			
			Tours.add(tt);
			// Collects tours that are not yet uploaded and have a panoList. Nothing here clears
			// offTours first.
			if (uploaded != 3 && panoList!=null) {
				offTours.add(tt);
				}

		}
		c.close();
		helper.close();
	}

	// 从数据库查询
	public void getFileDirfordb(boolean openFirst) {

		// dataArray is refilled in place and fishcount is recounted from zero on each call.
		dataArray.clear();
		fishcount = 0;
		DatabaseHelper helper = new DatabaseHelper(
				getApplicationContext());

		// 根据ID进行查询
		Cursor c = helper.query(app.getAccountID());
		while (c.moveToNext()) {

			PanoNet pa = new PanoNet();
			// nick
			pa.setAuthorName(app.getNickName());
			// PanoSN
			String panoSN = c.getString(c.getColumnIndex("PanoSN"));
			pa.setPanoSN(panoSN);

			// PanoName
			String panoName = c.getString(c.getColumnIndex("PanoName"));
			pa.setPanoName(panoName);

			// Thumbnail
			String thumbnail = c.getString(c.getColumnIndex("Thumbnail"));
			pa.setThumbnail(thumbnail);

			// PanoPath;
			String panoPath = c.getString(c.getColumnIndex("PanoPath"));
			pa.setPanoPath(panoPath);

			// PanoPathSmall;
			String panoPathSmall = c.getString(c.getColumnIndex("PanoPathSmall"));
			pa.setPanoPathSmall(panoPathSmall);

			// 拍摄时间 jpg的字符串
			String shootTime = c.getString(c.getColumnIndex("ShootTime"));
			pa.setShootTime(shootTime);

			// Guid
			String guid = c.getString(c.getColumnIndex("Guid"));
			pa.setGuid(guid);
			
			// IsPublic
			int isPublic = c.getInt(c.getColumnIndex("IsPublic"));
			pa.setIsPublic(isPublic);

			// PanoID
			String panoID = c.getString(c.getColumnIndex("PanoID"));
			pa.setPanoID(panoID);
			// 本地PanoID
			String localPanoID = c.getString(c.getColumnIndex("LocalPanoID"));
			pa.setLocalPanoID(localPanoID);

			// Html5Link;
			String html5Link = c.getString(c.getColumnIndex("Html5Link"));
			pa.setHtml5Link(html5Link);

			// flash链接.
			String flashLink = c.getString(c.getColumnIndex("FlashLink"));
			pa.setFlashLink(flashLink);

			// SharePwd;
			String sharePwd = c.getString(c.getColumnIndex("SharePwd"));
			pa.setSharePwd(sharePwd);

			// GisX;
			String gisX = c.getString(c.getColumnIndex("GisX"));
			pa.setGisX(gisX);

			// GisY;
			String gisY = c.getString(c.getColumnIndex("GisY"));
			pa.setGisY(gisY);

			// Single
			int single = c.getInt(c.getColumnIndex("Single"));
			pa.setSingle(single);

			// 0为待拼接 -1失败 /1或者2正在进行 3好了。
			int uploaded = Integer.parseInt(c.getString(c
					.getColumnIndex("Uploaded")));
			pa.setUploaded(uploaded);

			if (uploaded == 0) {
				fishcount = fishcount + 1;
			}
			dataArray.add(pa);
		}

		c.close();
		helper.close();

		// The stitch button shows only when some row is pending, with the pending count in its
		// label.
		if (fishcount == 0) {
			cusButton.setVisibility(View.GONE);
		} else {
			cusButton.setVisibility(View.VISIBLE);
			picount.setText(getString(R.string.my_haswaitingforprocessing,fishcount));
		}

		// During a run, the text is left to message 2 instead of being reset to "1/n".
		if (!isonline) {
			pingcount.setText(getString(R.string.my_nowprocess,"1/"+fishcount));
		}

		// openFirst is true only after a gallery import. The first row of the fresh query is opened
		// in the player, so dataArray must not be empty here.
		if (openFirst) {
			Intent i = new Intent(MyActivity.this, PicPlayActivity.class);
			i.putExtra("pano", dataArray.get(0));
			i.putExtra("pos", 0);
			i.putExtra("local", true);
			startActivity(i);
		}
	}
	class SyncTask extends NetworkWeakAsyncTask<Object, Void, Void, MyActivity> {

		public SyncTask(MyActivity activity) {
			super(activity);
		}
		@Override
		protected Void doTask(MyActivity target, Object... params) {
			try {
				Gson gson = new Gson();
				// Sends all of offTours as one JSON array. On success, syacSave writes the
				// returned ids and links back.
				String data=gson.toJson(offTours);
				IResult result = accountService.SyncData(app.getAccountID(),
						app.getUserKey(),data);
				if (result.getRetState() == 1) {
					syacSave(result.getJsonArray());
				} else {
					target.toast(result.getMessage());
				}
			} catch (Exception e) {
				Log.i("mwh", "");
			}
				// Always posted, so the tours are reloaded after a sync attempt even when it
				// failed.
				update.sendEmptyMessage(4);
			return null;
		}

	}

}
