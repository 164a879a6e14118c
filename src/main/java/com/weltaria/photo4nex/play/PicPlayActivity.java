/*
 * Shows one panorama in a RenderView and lets the user step through a list of them, loaded either
 * from the local database or page by page through PanoUtils. The current item is held in pano,
 * with its index in Array at position. Every item change, edit, upload or public/private toggle
 * ends in checkPano, which sets the eight tool buttons by the local, uploaded and public flags and
 * starts a view-count task. Background tasks call back through myHandler, whose message 0 repeats
 * that layout and whose message 1 re-enables the upload button. MyRenderer turns rotation-vector
 * readings into pitch, yaw and roll for the view. ResourceLoadListener keeps navigation disabled
 * while an image loads.
 */
package com.weltaria.photo4nex.play;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.weltaria.photo4nex.AbstractActivity;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.entity.PanoNet;
import com.weltaria.photo4nex.my.CallBackRender;
import com.weltaria.photo4nex.my.CodeShareActivity;
import com.weltaria.photo4nex.my.EditNameActivity;
import com.weltaria.photo4nex.my.ShareActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.AsyncImageLoader;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.utils.IResult;
import com.weltaria.photo4nex.utils.NetworkWeakAsyncTask;
import com.weltaria.photo4nex.utils.PanoUtils;
import com.weltaria.photo4nex.utils.SDCardUtil;
import com.weltaria.photo4nex.view.CustomProgressDialog;
import com.weltaria.photo4nex.view.PlayButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PicPlayActivity extends AbstractActivity {

	/**
	 * The item on screen. It is replaced by setCurrentPic and changed in place by
	 * onActivityResult, update and saveData. Every button handler reads it at click time, not when
	 * the listener was built.
	 */
	private PanoNet pano;//图片信息
	/**
	 * Index of pano within Array. It starts from the "pos" extra, and for local lists
	 * getFileDirfordb moves it to the row whose PanoID matches.
	 */
	private int position;//图片位置
	/**
	 * Item count from the intent, 10 when absent. For network lists it is turned into a page count
	 * in onCreate.
	 */
	private int max;//图片总数
	/**
	 * Defaults to true when the extra is missing. It chooses the data source and hides the editing
	 * buttons for network items.
	 */
	private boolean islocal;//是否是本地图片
	/**
	 * Set when the upload button is clicked. update later writes it to the database row and to
	 * pano, so it must be set before the upload task runs.
	 */
	private int statepublic;//上传是的公私状态
	//控件
	private Button left;
	public LinearLayout buttonbar;
	public TextView qianm,loading;
	public HorizontalScrollView playmore;
	public RelativeLayout relativeLayout;
	private ProgressBar progress;
	private TextView panoName;
	private PlayButton pbtn1,pbtn2,pbtn3,pbtn4,pbtn5,pbtn6,pbtn7,pbtn8;
	private String thumburl;
	private ImageButton openmore,prepano,nextpano,gyroscope;
	private CustomProgressDialog progressDialog = null;
	private RenderView renderView;
	private AccountService accountService = new AccountService();
	/**
	 * The browsing list that setCurrentPic moves through; when empty, neither direction moves.
	 */
	private List<PanoNet> Array = new ArrayList<PanoNet>();;
	private MyRenderer mRenderer;
	private SensorManager mSensorManager;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Set in onCreate and cleared in onDestroy, so getinstance returns null outside that span.
	 */
	private static PicPlayActivity instance ;




	/**
	 * Built during activity construction with the no-argument constructor, so it is bound to the
	 * main looper. Messages sent from the tasks are therefore handled on the UI thread.
	 */
	private Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Re-lays the buttons for the current pano after an upload or a public/private
				// change.
				checkPano(pano);
				break;
			case 1:
				// Re-enables the upload button, which its click handler disabled for the length of
				// the upload.
				pbtn2.setClickable(true);
				break;
			case 2:
				pbtn2.setClickable(true);
				break;
			}

			super.handleMessage(msg);
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before content is set, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic_play);
		// Callers must pass a "pano" extra; it is dereferenced right away to build the sphere.
		pano = (PanoNet) getIntent().getSerializableExtra("pano");
		position = getIntent().getIntExtra("pos", 0);
		max = getIntent().getIntExtra("max", 10);
		islocal = getIntent().getBooleanExtra("local", true);
		left = (Button) findViewById(R.id.left);
		openmore = (ImageButton) findViewById(R.id.openmore);
		prepano = (ImageButton) findViewById(R.id.prepano);
		nextpano = (ImageButton) findViewById(R.id.nextpano);
		loading = (TextView) findViewById(R.id.playdownload);
		progress = (ProgressBar) findViewById(R.id.loadingImage);
		gyroscope = (ImageButton) findViewById(R.id.gyroscope);
		panoName = (TextView) findViewById(R.id.panoname);
		qianm = (TextView) findViewById(R.id.qianm);
		renderView = (RenderView) findViewById(R.id.renderView);
		relativeLayout = (RelativeLayout) findViewById(R.id.title_bar);
		buttonbar = (LinearLayout) findViewById(R.id.bottom_bar);
		playmore = (HorizontalScrollView) findViewById(R.id.playmore);
		// RenderView calls back into call to show or hide the title, button bar and signature.
		renderView.setCall(call);
		// The sphere is built from the small panorama path, and loading starts with loadResource
		// below.
		IBody body = new SphereBody(renderView, PicPlayActivity.this,pano.getPanoPathSmall());
		renderView.setPanoBody(body);

		// Creating the listener shows the progress views and disables navigation until compled
		// reports.
		renderView.loadResource(new ResourceLoadListener(PicPlayActivity.this));

		// Paired with closeHandler2, which the tools toggle calls while the tools bar is open.
		renderView.openHandler2();
		panoName.setText(pano.getPanoName());
		qianm.setText("©2013 "+pano.getAuthorName());

		// mSensorManager must be set before MyRenderer is built, because its constructor looks up
		// the sensor through it.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mRenderer = new MyRenderer();

		instance = this;

		// Must run before checkPano below, which touches the pbtn fields this assigns.
		initMore();

		left.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		openmore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the tools bar and its icon, and swaps openHandler2/closeHandler2 to
				// match.
				if(playmore.getVisibility()==View.VISIBLE){
					playmore.setVisibility(View.GONE);
					openmore.setImageResource(R.drawable.operating_nor);
					renderView.openHandler2();
				}else{
					playmore.setVisibility(View.VISIBLE);
					openmore.setImageResource(R.drawable.operating_sel);
					renderView.closeHandler2();
				}
			}
		});
		gyroscope.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// auto and the handler calls move together: auto true goes with closeHandler and
				// the selected gyro icon, auto false with openHandler, which also runs at the end
				// of onCreate.
				if(renderView.auto){
					renderView.auto = false;
					renderView.openHandler();
					gyroscope.setImageResource(R.drawable.gyro_nor);
				}else{
					renderView.auto = true;
					renderView.closeHandler();
					gyroscope.setImageResource(R.drawable.gyro_sel);
				}
			}
		});
		prepano.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCurrentPic(false);
			}
		});
		nextpano.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCurrentPic(true);
			}
		});
		// Local lists come from the database; network lists are fetched one page at a time on this
		// thread.
		if(islocal){
			getFileDirfordb();
		}else{
			// From here on max counts the pages of 10 that hold the items, numbered from 1. For
			// example, max 35 fetches pages 1 to 4, and the default 10 fetches page 1 only.
			max = (max+9)/10;
			for(int j=1;j<=max;j++){
				// Each page number is passed as a string. A null page is skipped and the others
				// are still appended in order.
				List<PanoNet> son = PanoUtils.getObjectInfo(PicPlayActivity.this,j+"");
				if(son != null){
					for(int i=0;i<son.size();i++){
						Array.add(son.get(i));
					}
					son.clear();
				}
			}
		}
		// Runs after Array is filled, so the layout and the view count use the final pano.
		checkPano(pano);//操作布局
		renderView.openHandler();//打开自动浏览

	}

	/**
	 * 获取当前activity实例
	 * @return
	 */
	public static PicPlayActivity getinstance(){
		return instance;
	}
	/**
	 * 读取所有全景图
	 */
	public void getFileDirfordb(){
		// Cleared first so a repeated call rebuilds the list rather than appending to it.
		Array.clear();
		int num = 0;
		DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
		// Only the rows returned for the current account are listed.
		Cursor cursor = dbh.queryPano(app.getAccountID());
		while (cursor.moveToNext()) {
			PanoNet pp = new PanoNet();
			String panoSN = cursor.getString(cursor.getColumnIndex("PanoSN"));
			pp.setPanoSN(panoSN);
			String panoName = cursor.getString(cursor.getColumnIndex("PanoName"));
			pp.setPanoName(panoName);
			String thumbnail = cursor.getString(cursor.getColumnIndex("Thumbnail"));
			pp.setThumbnail(thumbnail);
			String panoPath = cursor.getString(cursor.getColumnIndex("PanoPath"));
			pp.setPanoPath(panoPath);
			String panoPathSmall = cursor.getString(cursor.getColumnIndex("PanoPathSmall"));
			pp.setPanoPathSmall(panoPathSmall);
			int isPublic = cursor.getInt(cursor.getColumnIndex("IsPublic"));
			pp.setIsPublic(isPublic);
			String panoID = cursor.getString(cursor.getColumnIndex("PanoID"));
			pp.setPanoID(panoID);
			String flashLink = cursor.getString(cursor.getColumnIndex("FlashLink"));
			pp.setFlashLink(flashLink);
			String html5Link = cursor.getString(cursor.getColumnIndex("Html5Link"));
			pp.setHtml5Link(html5Link);
			// position becomes the index of the last row whose PanoID equals the current one; with
			// no match it keeps the "pos" extra. For example, IDs A, B, C with current B give
			// position 1.
			if(panoID!=null){
				if(panoID.equals(pano.getPanoID())){
					position=num;
				}
			}
			String localPanoID = cursor.getString(cursor.getColumnIndex("LocalPanoID"));
			pp.setLocalPanoID(localPanoID);
			String sharePwd =  cursor.getString(cursor.getColumnIndex("SharePwd"));//图片密码
			pp.setSharePwd(sharePwd);
			int uploaded =  cursor.getInt(cursor.getColumnIndex("Uploaded"));//上传状态
			pp.setUploaded(uploaded);
			// Rows are appended in cursor order, so num matches each row's index in Array.
			Array.add(pp);
			num += 1;
		}
		dbh.close();
		cursor.close();
	}
	/**
	 * 下一张全景图片
	 * @param next
	 */
	private void setCurrentPic(boolean next){
		boolean moved = false;
		// Moves forward only below the last index and back only above 0. At an end it shows a
		// toast instead. With a single item, both directions show the first-item toast, because
		// position 0 is tested before the last index.
		if(next&&position<Array.size()-1){
			position += 1;
			pano = Array.get(position);
			moved = true;
		}else if(!next&&position>0){
			position -= 1;
			pano = Array.get(position);
			moved = true;
		}else if(position==0){
			Toast.makeText(PicPlayActivity.this, getString(R.string.play_first), Toast.LENGTH_SHORT).show();
		}else if(position ==  Array.size()-1){
			Toast.makeText(PicPlayActivity.this, getString(R.string.play_last), Toast.LENGTH_SHORT).show();
		}
		// Rebuilds the sphere and reloads it the same way onCreate does, then re-lays the buttons,
		// which also counts a view for the new item.
		if(moved){
			panoName.setText(pano.getPanoName());
			qianm.setText("©2013 "+pano.getAuthorName());
			IBody body = new SphereBody(renderView, PicPlayActivity.this,pano.getPanoPathSmall());
			renderView.setPanoBody(body);
			renderView.loadResource(new ResourceLoadListener(PicPlayActivity.this));
			checkPano(pano);
		}
	}
	/**
	 * 初始化更多工具
	 */
	void initMore(){
		pbtn1 = (PlayButton) findViewById(R.id.pbutton1);
		pbtn2 = (PlayButton) findViewById(R.id.pbutton2);
		pbtn3 = (PlayButton) findViewById(R.id.pbutton3);
		pbtn4 = (PlayButton) findViewById(R.id.pbutton4);
		pbtn5 = (PlayButton) findViewById(R.id.pbutton5);
		pbtn6 = (PlayButton) findViewById(R.id.pbutton6);
		pbtn7 = (PlayButton) findViewById(R.id.pbutton7);
		pbtn8 = (PlayButton) findViewById(R.id.pbutton8);

		// pbtn8 gets no label or background here; checkPano sets them from the public flag.
		pbtn1.setBackgroundResource(R.drawable.infoedit_duo);
		pbtn1.setText(getString(R.string.play_edit2));
		pbtn2.setBackgroundResource(R.drawable.syncweb_duo);
		pbtn2.setText(getString(R.string.play_syncweb));
		pbtn3.setBackgroundResource(R.drawable.share_duo);
		pbtn3.setText(getString(R.string.play_share));
		pbtn4.setBackgroundResource(R.drawable.email_duo);
		pbtn4.setText(getString(R.string.play_emailshare));
		pbtn5.setBackgroundResource(R.drawable.code_duo);
		pbtn5.setText(getString(R.string.play_code));
		pbtn6.setBackgroundResource(R.drawable.save_duo);
		pbtn6.setText(getString(R.string.save));
		pbtn7.setBackgroundResource(R.drawable.delete_duo);
		pbtn7.setText(getString(R.string.delete));

		pbtn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PicPlayActivity.this, EditNameActivity.class);
				intent.putExtra("url", pano.getThumbnail());
				// Request code 1 is the one onActivityResult checks for the new name and public
				// flag.
				startActivityForResult(intent, 1);
			}
		});
		pbtn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stays unclickable until UploadPanoTask sends message 1, which happens on success
				// and failure alike.
				pbtn2.setClickable(false);
				showDialog();
				// A fresh loader for each upload; update uses it to fetch the new thumbnail.
				asyncImageLoader = new AsyncImageLoader(PicPlayActivity.this);
				// The public flag (IsPublic 3 read as the default) is captured here so update() can
				// store the value that was uploaded.
				statepublic = getpublic();
				// The parameter map is built on this thread from the database row whose Thumbnail
				// matches pano's.
				new UploadPanoTask(PicPlayActivity.this).execute(getPanoinfo2(pano.getThumbnail(),statepublic));
			}
		});
		pbtn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The share library is initialised before ShareActivity opens; the "sn" extra
				// carries the HTML5 link.
				ShareSDK.initSDK(PicPlayActivity.this);
				Intent intent = new Intent(PicPlayActivity.this, ShareActivity.class);
				thumburl = PanoUtils.getThumburl(pano.getThumbnail());
				intent.putExtra("name", pano.getPanoName());
				intent.putExtra("sn", pano.getHtml5Link());
				intent.putExtra("url", thumburl);
				startActivity(intent);
			}
		});
		pbtn4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				thumburl = PanoUtils.getThumburl(pano.getThumbnail());
				File file = new File(thumburl);
				Intent email = new Intent(android.content.Intent.ACTION_SEND); 
				String eamil = getString(R.string.more_tellfriendsemailbody);
				// The mail body is the intro text plus the link. When the item is not public
				// (IsPublic other than 1), a password clause follows with the password in double
				// quotes. The download text comes last.
				if(pano.getIsPublic()==1){
					eamil+=pano.getHtml5Link();
				}else{
					eamil+=pano.getHtml5Link()+getString(R.string.more_mima)+"\""+pano.getSharePwd()+"\"";
				}
				eamil+=getString(R.string.code_downloadurl);
				email.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.play_sharetext)+pano.getPanoName());
				email.putExtra(android.content.Intent.EXTRA_TEXT,eamil);
				// The thumbnail file named by getThumburl is attached as a file URI.
				email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)); 
				email.setType("message/rfc822"); 
				startActivity(email);
			}
		});
		pbtn5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PicPlayActivity.this,CodeShareActivity.class);
				intent.putExtra("pano", true);
				intent.putExtra("panosn",pano.getPanoSN());
				intent.putExtra("flash", pano.getFlashLink());
				intent.putExtra("html5", pano.getHtml5Link());
				// The password is passed only for IsPublic 0, so other values such as 3 send none.
				if(pano.getIsPublic()==0){
					intent.putExtra("mima", pano.getSharePwd());
				}
				startActivity(intent);
			}
		});
		pbtn6.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				String url="";
				// A PanoPath with no "http" in it is a local file copied as is. Otherwise the
				// local file name is derived from the thumbnail.
				if(pano.getPanoPath().indexOf("http") == -1){
					url = pano.getPanoPath();
				}else{
					url = SDCardUtil.getImageName2(pano.getThumbnail());
				}
				String url2;
				// The gallery target swaps the "/Photo4nex/Images/" segment for a camera folder,
				// which depends on Build.MODEL. url2 differs from url only where that segment
				// occurs.
				if(Build.MODEL.equals("M9")){
					url2 = url.replace("/Photo4nex/Images/", "/Camera/");
				}else{
					url2 = url.replace("/Photo4nex/Images/", "/DCIM/Camera/");
				}
				copyFile(url, url2);
				// The scan broadcast makes the copied file appear in media listings.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);   
				Uri uri2 = Uri.fromFile(new File(url2));  
				intent.setData(uri2);  
				PicPlayActivity.this.sendBroadcast(intent);
			}
		});
		pbtn7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				creteDialog();
			}
		});
		pbtn8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uploaded 1 flips the flag only locally and re-lays the buttons. Other states ask
				// the server first, passing the new state as the access string: "0" when now
				// public, "1" otherwise.
				if(pano.getUploaded()==1){
					saveData("");
					// The assignment expression evaluates to 0, so this sends what = 0.
					myHandler.sendEmptyMessage(new Message().what = 0);
				}else{
					if(pano.getIsPublic()==1){
						new SyncPanoTask(PicPlayActivity.this).execute(pano.getPanoID(),pano.getPanoName(),"0");
					}else{
						new SyncPanoTask(PicPlayActivity.this).execute(pano.getPanoID(),pano.getPanoName(),"1");
					}
				}
			}
		});
	}
	/**
	 * 检查全景图片信息后，布局
	 * @param pano
	 */
	private void checkPano(PanoNet pano){
		// Every button is shown first, and then the rules below hide some of them.
		pbtn1.setVisibility(View.VISIBLE);
		pbtn2.setVisibility(View.VISIBLE);
		pbtn3.setVisibility(View.VISIBLE);
		pbtn4.setVisibility(View.VISIBLE);
		pbtn5.setVisibility(View.VISIBLE);
		pbtn6.setVisibility(View.VISIBLE);
		pbtn7.setVisibility(View.VISIBLE);
		pbtn8.setVisibility(View.VISIBLE);
		// Network items keep only share, email and code.
		if(!islocal){
			pbtn1.setVisibility(View.GONE);
			pbtn2.setVisibility(View.GONE);
			pbtn6.setVisibility(View.GONE);
			pbtn7.setVisibility(View.GONE);
			pbtn8.setVisibility(View.GONE);
		}else{
			// Uploaded below 3 hides share, email and code, while 3 hides upload; larger values
			// hide neither. A private item also loses share. Example: local, Uploaded 3, IsPublic
			// 0 shows buttons 1, 4, 5, 6, 7 and 8.
			if(pano.getUploaded()<3){
				pbtn3.setVisibility(View.GONE);
				pbtn4.setVisibility(View.GONE);
				pbtn5.setVisibility(View.GONE);
			}else if(pano.getUploaded()==3){
				pbtn2.setVisibility(View.GONE);
			}
			if(pano.getIsPublic()==0){
				pbtn3.setVisibility(View.GONE);
			}
		}
		// pbtn8 offers the opposite of the current state, so a public item shows the private
		// label.
		if(pano.getIsPublic()==1) {
			pbtn8.setBackgroundResource(R.drawable.private_duo);
			pbtn8.setText(getString(R.string.play_private));
		}else{
			pbtn8.setBackgroundResource(R.drawable.public_duo);
			pbtn8.setText(getString(R.string.play_public));
		}
		// Runs on every checkPano call, including the relayouts after edits, uploads and toggles.
		new PanoCount(PicPlayActivity.this).execute(pano.getPanoID());
	}
	/**
	 * 根据原始路径获取panoids
	 * @param url
	 * @return
	 */
	private String getPanoid(String url){
		// Returns the LocalPanoID of the first row matching url, or null when no row matches.
		String panoid = null;
		DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());  
		Cursor cursor = dbh.queryForUrl(url);
		if(cursor.moveToFirst()){
			panoid = cursor.getString(cursor.getColumnIndex("LocalPanoID"));
		}
		return panoid;
	}
	/**
	 * 获取公私状态
	 * @return
	 */
	private int getpublic(){
		int ispublic;
		// A flag of 3 falls back to the stored "IsPublic" preference, 0 when unset; any other
		// value is used as is.
		if(pano.getIsPublic()==3){
			SharedPreferences settings = getSharedPreferences("com.weltaria.photo4nex", MODE_PRIVATE); 
			ispublic = settings.getInt("IsPublic", 0);
		}else{
			ispublic = pano.getIsPublic();
		}
		return ispublic;
	}
	/**
	 * 上传全景参数
	 * @param url
	 * @param ispublic
	 * @return
	 */
	private Map getPanoinfo2(String url,int ispublic){
		// With no matching row, only the account, device and logo fields below are sent.
		Map params = new HashMap();
		DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());  
		Cursor cursor = dbh.queryForUrl(url);
		if(cursor.moveToFirst()){
			params.put("guid",cursor.getString(cursor.getColumnIndex("Guid")));
			params.put("panoname",cursor.getString(cursor.getColumnIndex("PanoName")));
			// A space is appended to the description.
			params.put("panodesc",cursor.getString(cursor.getColumnIndex("PanoDetail"))+" ");
			params.put("IsPublic", ispublic+"");
			String x = cursor.getString(cursor.getColumnIndex("GisX"));
			String y = cursor.getString(cursor.getColumnIndex("GisY"));
			// Only a null GisX zeroes both coordinates; a null GisY paired with a non-null GisX
			// stays null.
			if(x==null){
				x="0";y="0";
			}
			params.put("x",x);
			params.put("y",y);
		}
		cursor.close();
		dbh.close();
		// Account, device, locale and logo fields are added whether or not a row was found.
		params.put("UserKey", app.getUserKey());
		params.put("platform",Build.MODEL);
		params.put("osversion", Build.VERSION.RELEASE);
		params.put("version","1.0");	
		params.put("imageformat","jpg");

		params.put("apptype", "android");
		params.put("lang", Locale.getDefault().getLanguage());
		params.put("PanoLogoType", app.getPanoLogoType()+"");
		params.put("PanoLogoUrl", app.getPanoLogoUrl());
		return params;
	}
	/**
	 * 上传全景图片信息
	 * @param url
	 * @return
	 */
	private Map getPanoinfo(String url){
		// Maps database columns to the server's field names, with LocalPanoID filling two keys.
		// With no row the map is empty.
		Map params = new HashMap();
		DatabaseHelper dbh = new DatabaseHelper(getApplicationContext()); 
		Cursor cursor = dbh.queryForUrl(url);
		if(cursor.moveToFirst()){
			params.put("LocalPanoID",cursor.getString(cursor.getColumnIndex("LocalPanoID")));
			params.put("Address",cursor.getString(cursor.getColumnIndex("Address")));
			params.put("GisX",cursor.getString(cursor.getColumnIndex("GisX")));
			params.put("GisY",cursor.getString(cursor.getColumnIndex("GisY")));
			params.put("PanoName",cursor.getString(cursor.getColumnIndex("PanoName")));
			params.put("PanoDetail",cursor.getString(cursor.getColumnIndex("PanoDetail")));
			params.put("IsPublic",cursor.getString(cursor.getColumnIndex("IsPublic")));
			params.put("IsDisplayLocation",cursor.getString(cursor.getColumnIndex("IsDisplayLocation")));
			params.put("PanoType",cursor.getString(cursor.getColumnIndex("PanoType")));
			params.put("Html5Link",cursor.getString(cursor.getColumnIndex("Html5Link")));
			params.put("Pano4kT2kUrl",cursor.getString(cursor.getColumnIndex("PanoPath")));
			params.put("Pano2kT1kUrl",cursor.getString(cursor.getColumnIndex("PanoPathSmall")));
			params.put("Thumbnail",cursor.getString(cursor.getColumnIndex("ThumbnailUrl")));
			params.put("Infourl",cursor.getString(cursor.getColumnIndex("Infourl")));
			params.put("PanoStoreID",cursor.getString(cursor.getColumnIndex("LocalPanoID")));
			params.put("FromWhere","FromWhere");
			params.put("ShootTime",cursor.getString(cursor.getColumnIndex("ShootTime")));
		}
		cursor.close();
		dbh.close();
		return params;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the edit screen's result with RESULT_OK and data applies; a missing "ispublic"
		// extra reads as 0.
		if(requestCode==1&&resultCode==RESULT_OK&&data!=null){
			String name = data.getStringExtra("name");
			int ispublic = data.getIntExtra("ispublic", 0);
			panoName.setText(name);
			pano.setPanoName(name);
			pano.setIsPublic(ispublic);
			// Re-layout so the button set and the pbtn8 label follow the new public flag.
			checkPano(pano);
		}
	}

	/** 
	 * 复制单个文件 
	 * @param oldPath String 原文件路径 
	 * @param newPath String 复制后路径 
	 */
	public void copyFile(String oldPath, String newPath) { 
		InputStream inStream = null;
		FileOutputStream fs = null;
		try { 
			int bytesum = 0; 
			int byteread = 0; 
			File oldfile = new File(oldPath); 
			// A missing source shows the error toast and writes nothing.
			if (oldfile.exists()) { //文件存在时 
				inStream = new FileInputStream(oldPath); //读入原文件 
				fs = new FileOutputStream(newPath); 
				// Copies in 1444-byte chunks; the final read returns -1 and ends the loop.
				byte[] buffer = new byte[1444]; 
				while ( (byteread = inStream.read(buffer)) != -1) { 
					bytesum += byteread; //字节数 文件大小 
					fs.write(buffer, 0, byteread); 
				} 
				inStream.close(); 
				fs.close();
				Toast.makeText(this, getString(R.string.play_savehascomplete)+"("+newPath+")", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, getString(R.string.play_saveerror), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) { 
			// Any failure during the copy shows the same error toast, and the streams are closed
			// here when they were opened.
			Toast.makeText(this, getString(R.string.play_saveerror), Toast.LENGTH_SHORT).show();
			e.printStackTrace(); 
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (fs != null) {
					fs.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} 
	}

	private void showDialog(){
		// The dialog is created once and reused for later uploads.
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.communit_download));
		}
		progressDialog.show();
	}

	/**
	 * Shown when loading fails. Its only button finishes the activity, and any exception while
	 * building or showing it is ignored.
	 */
	public void dialog()
	{
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.notice)) 
			.setMessage(getString(R.string.play_downloadfailed))
			.setCancelable(false) 
			.setPositiveButton(getString(R.string.btn_true), 
					new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) { 
					finish();
				} 
			}); 
			builder.show(); 
		}catch (Exception e) {
		}
	}

	public void creteDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The positive button is labelled cancel and only closes the dialog; deletion runs from
		// the negative button.
		builder.setMessage(getString(R.string.delete_surepano)).setCancelable(false).setPositiveButton(getString(R.string.btn_cancle),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setNegativeButton(getString(R.string.btn_true),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// 删除全景
				if(pano.getUploaded()==3){
					new DeletePanoTask(PicPlayActivity.this).execute(pano.getPanoID());
				}else{
					DatabaseHelper dbh = new DatabaseHelper(PicPlayActivity.this);
					dbh.getWritableDatabase();
					dbh.deleteBindForPanoid(pano.getLocalPanoID());
					dbh.close();
					toast(getString(R.string.action_success));
					PanoUtils.deleteItem(pano.getThumbnail(),PicPlayActivity.this);
					finish();
				}
			}
		});
		builder.show();
	}
	@Override
	protected void onStop() {
		// Sensor updates run from onResume to onStop, matching the start/stop pair.
		mRenderer.stop();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// The render view is released before the layout is swapped and the static instance
		// cleared.
		renderView.destroy();
		setContentView(R.layout.null_view);
		instance = null;
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		mRenderer.start();
		super.onResume();
	}
	/**
	 * 更新为在线全景图
	 * @param result
	 */
	private boolean update(String result){
		// Runs inside UploadPanoTask with the server's reply. It rewrites the stored row, updates
		// pano to match and saves the small panorama under the new thumbnail key.
		final DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
		boolean stored = false;
		try {
			// Every field is read with getString, which throws JSONException on a missing key. In
			// that case nothing is written to the database or to pano. Returns true only once the
			// small pano is stored as well.
			JSONObject jt = new JSONObject(result).getJSONObject("o");
			if(jt!=null){
				ContentValues values = new ContentValues();
				String thumbnailUrl1 = jt.getString("thumbnailUrl");
				String pano4kT2kUrl = jt.getString("pano4kT2kUrl");
				String pano2kT1kUrl = jt.getString("pano2kT1kUrl");
				String html5Link = jt.getString("Html5Link");
				String panoid = jt.getString("ID");
				String sn = jt.getString("PanoSN");
				String infoUrl = jt.getString("infoUrl");
				String localPanoID = jt.getString("panoid");
				String flashLink = jt.getString("FlashLink");
				String sharePwd = jt.getString("SharePwd");

				values.put("LocalPanoID", localPanoID);
				values.put("PanoID", panoid);
				values.put("PanoSN", sn);
				values.put("ThumbnailUrl", thumbnailUrl1);
				values.put("PanoPath", pano4kT2kUrl);
				values.put("PanoPathSmall", pano2kT1kUrl);
				values.put("Infourl", infoUrl);
				values.put("Html5Link", html5Link);
				values.put("SharePwd", sharePwd);
				values.put("Thumbnail", thumbnailUrl1);
				// statepublic is the flag sent with the upload, so the stored state matches the
				// server's.
				values.put("IsPublic", statepublic);
				values.put("Uploaded", "3");
				// The row is found by the old thumbnail, so this must come before
				// pano.setThumbnail replaces it.
				dbh.update(values, "Thumbnail=?", new String[]{pano.getThumbnail()});
				pano.setThumbnail(thumbnailUrl1);
				pano.setPanoID(panoid);
				pano.setPanoSN(sn);
				pano.setHtml5Link(html5Link);
				pano.setFlashLink(flashLink);
				pano.setSharePwd(sharePwd);
				pano.setUploaded(3);
				pano.setIsPublic(statepublic);
				// The small panorama is downloaded and stored under the new thumbnail URL, and the
				// thumbnail is loaded through asyncImageLoader.
				InputStream is = PanoUtils.getImageStream(pano2kT1kUrl);
				SDCardUtil.panoToSdcard(is,thumbnailUrl1);
				asyncImageLoader.loadDrawableNet2(thumbnailUrl1, null);
				stored = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		dbh.close();
		return stored;
	}
	/**
	 * 更新公共全景图片信息
	 * @param result
	 */
	private void saveData(String result){
		// The result string is not read. The flag is flipped from pano's current value in both the
		// database row and pano: 1 becomes 0, and anything else becomes 1.
		final DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());

		dbh.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			if(pano.getIsPublic()==1){
				values.put("IsPublic", "0");
				pano.setIsPublic(0);
				toast(getString(R.string.action_successprivate));
			}else{
				values.put("IsPublic", "1");
				pano.setIsPublic(1);
				toast(getString(R.string.action_successpublic));
			}
			dbh.update(values, "Thumbnail = ?", new String[]{pano.getThumbnail()});
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			dbh.close();
		}
	}
	// 上传全景
	class UploadPanoTask extends NetworkWeakAsyncTask<Object, Void, Void, PicPlayActivity> {
		/**
		 * Success needs both a "1" status from the reply and a true result from update, which then
		 * relayouts through message 0.
		 */
		public UploadPanoTask(PicPlayActivity target) {
			super(target);
		}
		@Override
		protected Void doTask(PicPlayActivity target, Object... params) {
			Map map = (Map) params[0];
			try {
				//上传本地图片
				String result = accountService.uploadPano(map, app.getAccountID(), pano.getPanoPath());
				if(PanoUtils.getProFromJson(result).equals("1") && update(result)){
					toast(getString(R.string.action_success));
					myHandler.sendEmptyMessage(new Message().what = 0);
				}else{
					toast(getString(R.string.action_failed));
				}
			} catch (Exception e) {
				toast(getString(R.string.action_failed));
			}
			// Runs after success and failure alike, and message 1 re-enables the upload button.
			progressDialog.dismiss();
			myHandler.sendEmptyMessage(new Message().what = 1);
			return null;
		}
	}
	// 删除全景
	class DeletePanoTask extends NetworkWeakAsyncTask<Object, Void, Void, PicPlayActivity> {
		public DeletePanoTask(PicPlayActivity target) {
			super(target);
		}
		@Override
		protected Void doTask(PicPlayActivity target, Object... params) {
			// Takes the server PanoID. On success the binding rows are removed by that ID, not by
			// LocalPanoID as in the local branch.
			String id= (String)params[0];
			try {
				IResult res = accountService.DeletePano(app.getAccountID(),app.getUserKey(),id);
				if(res.getRetState()==1){
					DatabaseHelper dbh = new DatabaseHelper(target);
					dbh.getWritableDatabase();
					dbh.deleteBindForPanoid(id);
					dbh.close();
					toast(getString(R.string.action_success));
					// File removal uses the pano field's thumbnail, so pano must still be the
					// deleted item.
					PanoUtils.deleteItem(pano.getThumbnail(),target);
					finish();
				}else{
					res.getRetState();
					// On a non-1 state the server's own message is shown; any exception shows the
					// no-network text.
					target.toast(res.getMessage());
				}
			} catch (Exception e) {
				target.toast(getString(R.string.nonetwork));
			}
			return null;
		}
	}
	// 同步全景
	class SyncPanoTask extends NetworkWeakAsyncTask<Object, Void, Void, PicPlayActivity> {
		public SyncPanoTask(PicPlayActivity target) {
			super(target);
		}
		@Override
		protected Void doTask(PicPlayActivity target, Object... params) {
			// Parameters are the ID, the name and the new access value. An empty string is passed
			// between name and access.
			String id = (String)params[0];
			String name = (String)params[1];
			String access = (String)params[2];
			try {
				IResult res = accountService.updatePanoif(app.getAccountID(),app.getUserKey(), 
						id, name, "",access);
				if(res.getRetState()==1){
					// On success the local flag is flipped by saveData and the buttons re-laid
					// through message 0.
					saveData(res.getData().toString());
					myHandler.sendEmptyMessage(new Message().what = 0);
				}else{
					res.getRetState();
					target.toast(res.getMessage());
				}
			} catch (Exception e) {
				toast(getString(R.string.action_failed));
			}
			return null;
		}
	}
	//计数
	class PanoCount extends NetworkWeakAsyncTask<Object, Void, Void, PicPlayActivity> {
		public PanoCount(PicPlayActivity target) {
			super(target);
		}
		@Override
		protected Void doTask(PicPlayActivity target, Object... params) {
			// Reports a view of this ID; any failure is ignored.
			String id= (String)params[0];
			try {
				accountService.PanoCount(id,app.getAccountID(),app.getUserKey());
			} catch (Exception e) {
			}
			return null;
		}
	}
	//显示/隐藏
	private CallBackRender call = new CallBackRender() {

		@Override
		public void execute() {
		}

		@Override
		public void execute(boolean frist) {
			if(frist){
				relativeLayout.setVisibility(View.VISIBLE);
				buttonbar.setVisibility(View.VISIBLE);
				qianm.setVisibility(View.GONE);
			}else{
				relativeLayout.setVisibility(View.GONE);
				buttonbar.setVisibility(View.GONE);
				qianm.setVisibility(View.VISIBLE);
				playmore.setVisibility(View.GONE);
			}
			
		}
	};
	/**
	 * Registers for the rotation-vector sensor at game rate and turns each reading into pitch, yaw
	 * and roll for renderView.setAutoImage.
	 */
	class MyRenderer implements SensorEventListener {
		/**
		 * 16 entries, so getRotationMatrixFromVector writes a row-major 4x4 matrix.
		 */
		private final float[] mRotationMatrix = new float[16];
		private Sensor mRotationVectorSensor;
		private float[] currentMat = {
				1, 0 ,0,
				0, 1, 0,
				0, 0, 1
		};
		public MyRenderer() {
			// find the rotation-vector sensor
			mRotationVectorSensor = mSensorManager.getDefaultSensor(
					Sensor.TYPE_ROTATION_VECTOR);

			// Only entries 0, 4, 8 and 12 are set to 1 before the first reading overwrites the
			// matrix.
			mRotationMatrix[ 0] = 1;
			mRotationMatrix[ 4] = 1;
			mRotationMatrix[ 8] = 1;
			mRotationMatrix[12] = 1;

		}
		public void start() {
			// enable our sensor when the activity is resumed
			mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
		}

		public void stop() {
			// make sure to turn our sensor off when the activity is stopped
			mSensorManager.unregisterListener(this);
		}
		public double p,y,r;
		@SuppressLint("NewApi")
		@Override
		public void onSensorChanged(SensorEvent event) {
			// A reading from another sensor type reuses the previous matrix.
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				// convert the rotation-vector to a 4x4 matrix.
				SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
			}
			// This assigns a reference, not a copy, so currentMat has 16 entries after the first
			// reading.
			currentMat = mRotationMatrix;
			double PI = Math.PI;
			double temp=0;

			// derive pitch, yaw and roll in degrees from the rotation matrix
			double phi = Math.asin(0-currentMat[8]);
			double phiTem = Math.cos(phi);
			double theta = Math.acos(currentMat[0]/phiTem);
			temp = (0 - currentMat[4])/phiTem;
			// asin has the sign of its argument, so theta is mirrored to 2π−theta unless minus
			// entry 4 over cos(phi) is positive. In the example the argument is 0, which gives
			// theta 2π.
			if (Math.asin(temp)>0 )
				theta=theta;
			else
				theta = 2*PI -theta;

			double alpha = Math.acos(currentMat[10]/phiTem);

			// The ranges are alpha in [0,π], so p lies in [-90,90]; theta in [0,2π], so y lies in
			// [-180,180]; and phi in [-π/2,π/2], so r lies in [-90,90]. The example gives p -90, y
			// 180, r 0.
			p = alpha/PI*180 - 90;
			y = theta/PI*180 - 180;
			r = phi/PI*180;
			renderView.setAutoImage(p, y,r);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		/**
		 * Treats both flat arrays as square row-major matrices of side sqrt(length), truncated, so
		 * a length of 9 gives 3x3. The result has matA's length.
		 */
		public float[] multMat3(float[] matA, float[] matB) {
			float[] mulRes = new float[matA.length];
			int[] matADim = new int[2];
			int[] matBDim = new int[2];
			int dim = (int)Math.sqrt(matA.length);

			matADim[0] = dim;
			matADim[1] = dim;
			matBDim[0] = dim;
			matBDim[1] = dim;

			// Fully qualified because the List field named Array would obscure the simple type
			// name in this expression.
			float[][] matACube = (float[][])java.lang.reflect.Array.newInstance(float.class, matADim);
			float[][] matBCube = (float[][])java.lang.reflect.Array.newInstance(float.class, matBDim);
			int idx = 0;

			for (int i=0; i<matACube.length; i++) {
				for (int j=0; j<matACube[0].length; j++)
					matACube[i][j] = matA[idx++];
			}

			idx = 0;

			for (int i=0; i<matBCube.length; i++) {
				for (int j=0; j<matBCube[0].length; j++)
					matBCube[i][j] = matB[idx++];
			}

			float[][] mulResCube = multMatrix(matACube, matBCube);

			idx = 0;

			for (int i=0; i<mulResCube.length; i++) {
				for (int j=0; j<mulResCube[0].length; j++)
					mulRes[idx++] = mulResCube[i][j];
			}

			return mulRes;
		}

		/**
		 * Row i of a times column j of b, summed over a's columns into a zero-filled result. a's
		 * column count must equal b's row count.
		 */
		public float[][] multMatrix(float[][] a,float[][] b) {  //矩阵乘法
			int[] dim = {a.length, b[0].length};
			float[][] multiplyMatrix = (float[][])java.lang.reflect.Array.newInstance(float.class, dim);
			for (int i = 0; i < a.length; i++)
				for (int j = 0; j < b[0].length; j++) 
					for (int k = 0; k < a[0].length; k++)
						multiplyMatrix[i][j] =multiplyMatrix[i][j]+ a[i][k] * b[k][j];

			return multiplyMatrix;

		}
	}
	/**
	 * 加载全景图片监听器
	 *
	 */
	class ResourceLoadListener implements IResourceLoadListener{
		private WeakReference<PicPlayActivity> target;
		/**
		 * The divisor for the percentage until setTotalSize replaces it. For example, 256000
		 * loaded of 512000 shows "50%".
		 */
		private int TOTAL_SIZE = 512 * 1000;
		private int lastPer = 0;
		public ResourceLoadListener(PicPlayActivity pp){

			// Holds the activity weakly; the constructor shows the progress views and disables the
			// four navigation buttons.
			this.target = new WeakReference<PicPlayActivity>(pp);
			pp.loading.setVisibility(View.VISIBLE);
			pp.progress.setVisibility(View.VISIBLE);
			PanoUtils.setImageButtonEnabled(pp, false, pp.openmore,R.drawable.operating_nor);
			if(renderView.auto){
				PanoUtils.setImageButtonEnabled(pp, false, pp.gyroscope,R.drawable.gyro_sel);
			}else{
				PanoUtils.setImageButtonEnabled(pp, false, pp.gyroscope,R.drawable.gyro_nor);
			}
			PanoUtils.setImageButtonEnabled(pp, false, pp.prepano,R.drawable.prev_btn_nor);
			PanoUtils.setImageButtonEnabled(pp, false, pp.nextpano,R.drawable.next_btn_nor);
		}

		@Override
		public void compled(IBody body, boolean succ) {
			final PicPlayActivity pp = target.get();
			if(succ){
				// On success a Handler created on the calling thread restores the buttons with
				// their current icons and requests a render.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						pp.loading.setVisibility(View.GONE);
						pp.progress.setVisibility(View.GONE);
						PanoUtils.setImageButtonEnabled(pp, true, pp.openmore,R.drawable.operating_nor);
						if(renderView.auto){
							PanoUtils.setImageButtonEnabled(pp, true, pp.gyroscope,R.drawable.gyro_sel);
						}else{
							PanoUtils.setImageButtonEnabled(pp, true, pp.gyroscope,R.drawable.gyro_nor);
						}
						PanoUtils.setImageButtonEnabled(pp, true, pp.prepano,R.drawable.prev_btn_nor);
						PanoUtils.setImageButtonEnabled(pp, true, pp.nextpano,R.drawable.next_btn_nor);
						pp.renderView.requestRender();
					}
				});
			}else{
				// On failure the dialog offers only a button that closes the activity.
				pp.dialog();
			}
		}

		@Override
		public void setLoadedSize(final int size){
			final PicPlayActivity pp = target.get();
			// The percentage text is set through the activity's handler. Integer division
			// truncates, so 1023 of 2048 shows 49%.
			pp.handler.post(new Runnable() {

				@Override
				public void run() {
					pp.loading.setText(size*100/TOTAL_SIZE+"%");

				}
			});
		}

		@Override
		public void setTotalSize(final int totalSize) {
			this.TOTAL_SIZE = totalSize;
		}
		@Override
		public boolean isActive() {
			// Always returns true; the referenced activity is read but not consulted.
			PicPlayActivity activity = target.get();
			return true;
		}


	}

}
