/*
 * Runs the account screens of the app inside one activity: login, registration, password recovery
 * and the user profile. onResume picks the profile or the login layout from app.isOnline(). After
 * that, buttons and background tasks send a broadcast to this same activity carrying an int
 * "type", and ShowUserReceiver swaps the layout and calls the matching init method. Each task
 * calls AccountService off the main thread and reports its outcome by toast and broadcast. The
 * profile photo is cached in file2: it is downloaded when the file is missing, and replaced
 * through a pick, crop and upload chain using request codes 1 and 2.
 */
package com.weltaria.photo4nex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.weltaria.photo4nex.more.AboutPanoActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.FormFile;
import com.weltaria.photo4nex.utils.IResult;
import com.weltaria.photo4nex.utils.NetworkWeakAsyncTask;
import com.weltaria.photo4nex.view.CustomProgressDialog;
import com.weltaria.photo4nex.zxing.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class UserActivity extends AbstractActivity {

	/**
	 * Set to the newest instance in onCreate and returned by getinstance; onDestroy leaves it set.
	 */
	private static UserActivity instance;

	private AccountService accountService = new AccountService();

	/**
	 * Expects params (account, password) in that order. A retState of 1 means success here and in
	 * every other task below.
	 */
	class LoginTask extends NetworkWeakAsyncTask<Object, Void, Void, UserActivity> {

		public LoginTask(UserActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(UserActivity target, Object... params) {
			String account = (String) params[0];
			String password = (String) params[1];
			try {
				IResult result = accountService.login(account, password);
				if (result.getRetState() == 1) {
					// Only on success are the account data, the account name and the auto flag
					// persisted, and the password copied to sessionPassword.
					target.saveAccount(result.getData().toString());

					SharedPreferences sp = getSharedPreferences("com.weltaria.photo4nex", MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("account", account);
					// the password is kept in memory only, for a pull to refresh, never stored
					ed.remove("password");
					ed.putBoolean("auto", true);
					ed.commit();
					sessionPassword = password;

					// refreshing is set just before the task starts: false by the login button,
					// true by pull to refresh. With true, type 4 re-runs initUser on the profile
					// layout already shown; with false, type 0 switches from the login layout to
					// the profile.
					if (refreshing) {
						Intent i = new Intent();
						i.setAction(UserActivity.class.getName());
						i.putExtra("type", 4);
						sendUserBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(UserActivity.class.getName());
						i.putExtra("type", 0);
						sendUserBroadcast(i);
					}

				} else {
					// Every state other than 1 falls to default and shows the server's message.
					switch (result.getRetState()) {
					default:
						target.toast(result.getMessage());
						break;
					}
				}
			} catch (Exception e) {
				target.toast(getString(R.string.nonetwork));
			}
			
			// Sent on success, failure and exception alike, so the pull-to-refresh indicator
			// always stops.
			Intent i = new Intent();
			i.setAction(UserActivity.class.getName());
			i.putExtra("type", 5);
			sendUserBroadcast(i);
			
			// a pull-to-refresh login never shows the progress dialog
			if (dialog != null) {
				dialog.dismiss();
			}
			return null;
		}
	}

	/**
	 * Expects params (account, nickName, password); initRegister passes the email as both account
	 * and nickName.
	 */
	class RegisterTask extends NetworkWeakAsyncTask<Object, Void, Void, UserActivity> {

		public RegisterTask(UserActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(UserActivity target, Object... params) {
			try {
				String account = (String) params[0];
				String nickName = (String) params[1];
				String password = (String) params[2];
				IResult result = accountService.register(account, nickName, password);
				if (result.getRetState() == 1) {
					target.toast(getString(R.string.user_register_success));
					Intent i = new Intent();
					i.setAction(UserActivity.class.getName());
					i.putExtra("type", 2);
					sendUserBroadcast(i);
					// initLogin pre-fills the login field with zhucename, so after a successful
					// registration the new email appears instead of the saved account.
					zhucename=resEmail.getText().toString();	
				} else {
					switch (result.getRetState()) {
					default:
						target.toast(result.getMessage());
						break;
					}
				}
			} catch (Exception e) {
			}
			// Reached on every path, including a swallowed exception, undoing the
			// setClickable(false) in the register click handler.
			btnResOk.setClickable(true);
			return null;
		}
	}

	/**
	 * Uploads the bytes in ptoto, which onActivityResult fills with PNG data before starting this
	 * task.
	 */
	class UpdatePhoto extends NetworkWeakAsyncTask<Object, Void, Void, UserActivity> {

		public UpdatePhoto(UserActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(UserActivity target, Object... params) {
			try {
				FormFile ff = new FormFile("123", ptoto, "456");
				IResult result = accountService.updatePhoto(ff, app.getAccountID(), app.getUserKey());
				if (result.getRetState() == 1) {
					target.toast(getString(R.string.user_pic_modify));
					ptoto = null;
					// 将bitmap保存到指定路径的文件下
					file2.getParentFile().mkdirs();
					// Overwrites the cached photo, so a later initUser finds file2 and shows the
					// new image without downloading it.
					OutputStream fOut = new FileOutputStream(file2);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
					bitmap = null;
					fOut.close();
				} else {
					switch (result.getRetState()) {
					default:
						// bitmap is cleared on every path, so initUser falls back to reading
						// file2.
						bitmap = null;
						target.toast(result.getMessage());
						break;
					}
				}
			} catch (Exception e) {
				bitmap = null;
				target.toast(getString(R.string.nonetwork));
			}
			return null;
		}
	}

	/**
	 * params[0] is the new nickname, not an account.
	 */
	class UpdateProfile extends NetworkWeakAsyncTask<Object, Void, Void, UserActivity> {

		public UpdateProfile(UserActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(UserActivity target, Object... params) {
			String account = (String) params[0];
			IResult result = accountService.updateProfile(account, app.getAccountID(), app.getUserKey());

			if (result.getRetState() == 1) {
				// The app nickname is updated before saveAccount(true) runs, so the persisted data
				// carries the new name.
				app.setNickName(account);
				try {
					target.saveAccount(true);
				} catch (Exception e) {
				}
				target.toast(getString(R.string.user_name_modify));
			} else {
				// Only state 0 shows the message; any other failure state gives no feedback.
				switch (result.getRetState()) {
				case 0:
					target.toast(result.getMessage());
					break;
				default:
					break;
				}
			}
			return null;
		}
	}

	/**
	 * Expects params[0] as the email. Success shows a toast and returns to the login layout (type
	 * 2).
	 */
	class GetTask extends NetworkWeakAsyncTask<Object, Void, Void, UserActivity> {

		public GetTask(UserActivity target) {
			super(target);

		}

		@Override
		protected Void doTask(UserActivity target, Object... params) {
			String account = (String) params[0];
			try {
				IResult result = accountService.getPassword(account);
				if (result.getRetState() == 1) {

					target.toast(getString(R.string.user_sendtoyouremail));
					Intent i = new Intent();
					i.setAction(UserActivity.class.getName());
					i.putExtra("type", 2);
					sendUserBroadcast(i);
				} else {
					switch (result.getRetState()) {
					case 0:
						target.toast(result.getMessage());
						break;
					}
				}
			} catch (Exception e) {
				toast(getString(R.string.nonetwork));
			}
			return null;
		}
	}

	/**
	 * Bound only by initUser, so it stays null until the profile layout has been shown once.
	 */
	private PullToRefreshScrollView scroll;

	/**
	 * Each init method rebinds only the views of the layout it was called for, right after
	 * setContentView.
	 */
	private EditText edtName, edtPsw, username, resEmail, resPsw, getemail;
	private LinearLayout lin3;
	private Button btnLoginOk, btnrgs, btnpsw, btnResOk, btnResLeft, btndenglu;
	private Button ckickac, chickkonw;
	private ImageButton userImage;
	private TextView viewCount, panoCount, tourCount, text2, tvEamil;

	/**
	 * Created in initUser on the main thread; runnable posts to it from the download thread.
	 */
	private Handler myHandler;
	private boolean refreshing;
	// The password of this run's last login; a pull to refresh logs in again with it.
	private static String sessionPassword;
	private CustomProgressDialog dialog;
	private ShowUserReceiver showuserReceiver;
	/**
	 * Random per instance. sendUserBroadcast attaches it and the receiver drops any intent without
	 * it, so broadcasts from another instance or app are ignored.
	 */
	private final String broadcastToken = UUID.randomUUID().toString();
	private byte[] ptoto = null;
	private String zhucename;
	/**
	 * Holds the freshly cropped image while the upload runs; initUser shows it in place of file2
	 * when it is non-null.
	 */
	private Bitmap bitmap = null;
	/**
	 * Cached profile photo on external storage. Its presence decides whether initUser downloads
	 * the photo.
	 */
	File file2 = new File(Environment.getExternalStorageDirectory().toString(), "/Photo4nex/image.jpg");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The receiver is registered here and unregistered in onDestroy; no layout is set until
		// onResume.
		super.onCreate(savedInstanceState);

		showuserReceiver = new ShowUserReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UserActivity.class.getName());
		registerReceiver(showuserReceiver, filter);

		instance = this;
	}

	public static UserActivity getinstance() {
		return instance;
	}

	private void sendUserBroadcast(Intent i) {
		// Limiting the intent to this package and adding the token makes ShowUserReceiver the
		// intended consumer.
		i.setPackage(getPackageName());
		i.putExtra("token", broadcastToken);
		sendBroadcast(i);
	}

	/**
	 * Must run after setContentView(R.layout.user_login). The name field shows zhucename if a
	 * registration succeeded in this instance, otherwise the saved account, or "" when none is
	 * stored.
	 */
	private void initLogin() {
		String account;
		SharedPreferences sp = getSharedPreferences("com.weltaria.photo4nex", MODE_PRIVATE);
		account = sp.getString("account", "");

		edtName = (EditText) findViewById(R.id.username);
		edtPsw = (EditText) findViewById(R.id.userpsw);
		btnLoginOk = (Button) findViewById(R.id.loginok);
		btnrgs = (Button) findViewById(R.id.zhuce);
		btnpsw = (Button) findViewById(R.id.mima);
		if (zhucename == null) {
		edtName.setText(account);
		}else {
			edtName.setText(zhucename);
		}
		// Type 3 opens the password recovery layout; the register button below sends type 1.
		btnpsw.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction(UserActivity.class.getName());
				i.putExtra("type", 3);
				sendUserBroadcast(i);
			}
		});
		btnrgs.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction(UserActivity.class.getName());
				i.putExtra("type", 1);
				sendUserBroadcast(i);
			}
		});
		btnLoginOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Makes a successful login send type 0, switching to the profile layout.
				refreshing = false;
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				// 如果二进制文件存在则删除
				File file = new File(Environment.getExternalStorageDirectory().toString(), "/Photo4nex/image.jpg");
				// Without this, initUser would find the previous account's photo in file2 and skip
				// the download for the new account.
				if (file.exists()) {
					file.delete();
				}

				// Shown before the task starts; LoginTask dismisses it when done.
				showDialog();

				String curemail = edtName.getText().toString();// 邮箱
				String password = edtPsw.getText().toString();// 密码
				new LoginTask(UserActivity.this).execute(curemail, password);

			}
		});

	}

	/**
	 * Both the back button and the to-login button return to the login layout with type 2.
	 */
	private void initRegister() {
		btnResLeft = (Button) findViewById(R.id.resleft);
		btnResOk = (Button) findViewById(R.id.resok);
		resEmail = (EditText) findViewById(R.id.resemail);
		resPsw = (EditText) findViewById(R.id.respsw);
		btndenglu=(Button) findViewById(R.id.tologin);
		btnResLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setAction(UserActivity.class.getName());
				i.putExtra("type", 2);
				sendUserBroadcast(i);

			}
		});
		btndenglu.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction(UserActivity.class.getName());
				i.putExtra("type", 2);
				sendUserBroadcast(i);
			}
		});
		btnResOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String email = resEmail.getText().toString();// 邮箱
				String password = resPsw.getText().toString();// 密码
					// Blocks repeat taps until RegisterTask re-enables the button.
					btnResOk.setClickable(false);
					new RegisterTask(UserActivity.this).execute(email, email, password);

			}

		});
	}

	/**
	 * Runs on entering the profile layout and again on type 4 after a refresh, reloading every
	 * value from app.
	 */
	private void initUser() {
		tvEamil = (TextView) findViewById(R.id.theeamil);
		username = (EditText) findViewById(R.id.psuedit);
		userImage = (ImageButton) findViewById(R.id.psimg);
		ckickac = (Button) findViewById(R.id.chickac);
		chickkonw = (Button) findViewById(R.id.chickknow);
		panoCount = (TextView) findViewById(R.id.thetext1);
		tourCount = (TextView) findViewById(R.id.thetext2);
		viewCount = (TextView) findViewById(R.id.thetext3);
		scroll = (PullToRefreshScrollView) findViewById(R.id.scoll);
		lin3 = (LinearLayout) findViewById(R.id.lin3);
		text2 = (TextView) findViewById(R.id.text2);

		tvEamil.setText(app.getEmail());
		username.setText(app.getNickName());
		panoCount.setText(app.getPanoCount() + "");
		tourCount.setText(app.getTourCount() + "");
		viewCount.setText(app.getViewCount() + "");
		
		// The null check comes first, so a null list leaves text2 and lin3 visible. Only the exact
		// string "1" hides them.
		if(app.getCameraLensList()!=null && app.getCameraLensList().equals("1")){
			text2.setVisibility(View.GONE);
			lin3.setVisibility(View.GONE);
		}

		// Ignores the message content and redraws from file2 when it exists, so a failed download
		// leaves the image unchanged.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 如果二进制文件存在
				if (file2.exists()) {
					userImage.setImageBitmap(BitmapFactory.decodeFile(file2.getAbsolutePath()));
				}
				super.handleMessage(msg);
			}
		};

		// 判断二进制文件是否存在
		if (file2.exists()) {
			// onActivityResult runs before onResume, so a just-cropped bitmap is already set here
			// and is shown before its upload finishes.
			if (bitmap == null) {
				userImage.setImageBitmap(BitmapFactory.decodeFile(file2.getAbsolutePath()));
			} else {
				userImage.setImageBitmap(bitmap);
			}
		} else {
			new Thread(runnable).start();
		}

		ckickac.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(UserActivity.this, CaptureActivity.class);
				startActivity(i);
			}
		});

		chickkonw.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent i = new Intent(UserActivity.this, AboutPanoActivity.class);
				i.putExtra("type", "gyjt");
				startActivity(i);
			}
		});

		// Request code 1 returns in onActivityResult, which sends the picked image to cropping.
		userImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, 1);
			}
		});

		username.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				// The nickname is sent only when focus leaves the field and the text differs from
				// app.getNickName(), so refocusing without edits makes no request.
				if (!hasFocus) {
					if (!app.getNickName().equals(username.getText().toString())) {
						new UpdateProfile(UserActivity.this)
								.execute(username.getText().toString());
					}
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Clearing focus triggers the focus listener above, which saves the nickname.
				// Returning false keeps the default editor handling.
				username.clearFocus();
				return false;
			}
		});

		scroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshing = true;
				SharedPreferences sp = getSharedPreferences("com.weltaria.photo4nex", MODE_PRIVATE);
				String account = sp.getString("account", "");
				// A null sessionPassword means no login happened in this process, so there is
				// nothing to log in again with.
				if (sessionPassword == null) {
					// signed in automatically at start, without the password: the user signs in again
					Intent i = new Intent();
					i.setAction(UserActivity.class.getName());
					i.putExtra("type", 2);
					sendUserBroadcast(i);
					return;
				}
				// Logs in again with the stored account and the in-memory password. With
				// refreshing true, success sends type 4 and type 5 ends the refresh.
				new LoginTask(UserActivity.this).execute(account, sessionPassword);

			}
		});

		scroll.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Any touch on the scroll view clears focus and so commits a pending nickname
				// edit. Returning false lets the scroll proceed.
				username.clearFocus();
				return false;
			}
		});
	}

	// 得到网络图片
	private Bitmap getHttpBitmap(String url) {
		// Decodes the stream at url and writes it to file2 as JPEG at quality 90. Every exception
		// is printed and swallowed. The caller uses only the file it writes, not the returned
		// value.
		Bitmap bitmap = null;

		try {
			URL myFileUrl = new URL(url);
			InputStream in = null;
			try {
				in = myFileUrl.openStream();
			} catch (Exception e) {
			}
			bitmap = BitmapFactory.decodeStream(in);
			in.close();

			// 将bitmap保存到指定路径的文件下
			file2.getParentFile().mkdirs();
			OutputStream fOut = new FileOutputStream(file2);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			bitmap.recycle();
			bitmap = null;
			fOut.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	Runnable runnable = new Runnable() {
		// Runs on the thread started by initUser. The handler is told on both success and failure
		// and checks file2 itself.
		public void run() {
			getHttpBitmap(app.getPhoto());
			// 发送消息给Handler,通知主线更新UI
			Message msg = new Message();
			msg.arg1 = 1;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Reuses the resleft and resok ids of the recovery layout, binding them into the same fields
	 * that initRegister uses.
	 */
	private void initfind() {
		btnResLeft = (Button) findViewById(R.id.resleft);
		getemail = (EditText) findViewById(R.id.getemail);
		btnResOk = (Button) findViewById(R.id.resok);
		btnResLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setAction(UserActivity.class.getName());
				i.putExtra("type", 2);
				sendUserBroadcast(i);
			}
		});
		btnResOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				new GetTask(UserActivity.this).execute(getemail.getText().toString());
			}
		});

	}

	private void showDialog() {
		// Created lazily once and reused for later logins.
		if (dialog == null) {
			dialog = CustomProgressDialog.createDialog(this);
			dialog.setMessage(getString(R.string.user_login_now));
		}
		dialog.show();
	}

	@Override
	public void onResume() {
		// The layout is rebuilt on every resume, including the return from the picker or crop
		// screen.
		if (app.isOnline()) {
			setContentView(R.layout.user);
			initUser();
		} else {
			setContentView(R.layout.user_login);
			initLogin();
		}
		super.onResume();
	}

	public void onPause() {

		super.onPause();

	}

	protected void onDestroy() {

		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(showuserReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 is the picker result, which goes on to cropping. Code 2 is the crop result, which
		// is uploaded. A cancel or missing data does nothing.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			/* 取得相片后裁剪 */
			startPhotoZoom(data.getData());

		} else if (requestCode == 2 && resultCode == RESULT_OK && data != null) {

			bitmap = getImageToView(data);
			if (bitmap != null) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// The PNG bytes go to the upload. After a successful upload, UpdatePhoto writes
				// the same bitmap to file2 as JPEG.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
				ptoto = os.toByteArray();
				new UpdatePhoto(this).execute();
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * 改变图片尺寸
	 */

	protected Bitmap scaleImg(Bitmap bm, int newWidth, int newHeight) {

		// 获得图片的宽高.
		int width = bm.getWidth();
		// Each axis scales on its own, so the aspect ratio can change: 200x100 to 100x100 gives
		// factors 0.5 and 1.0.
		int height = bm.getHeight();
		// 计算缩放比例.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数.
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片.
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}

	public void startPhotoZoom(Uri uri) {
		// Asks for a square 1:1 crop at 100x100, returned inline in the "data" extra that
		// getImageToView reads. The result comes back with request code 2.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	/**
	 * 取得裁剪之后的图片数据
	 * 
	 * @param data
	 * @return 裁剪后的图片, 没有数据时为null
	 */
	private Bitmap getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			return extras.getParcelable("data");
		}
		return null;
	}

	class ShowUserReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without this instance's token are ignored.
			if (!broadcastToken.equals(intent.getStringExtra("token"))) {
				return;
			}
			// Types: 0 profile after login, 1 register, 2 login, 3 recovery, 4 profile refresh, 5
			// end of refresh. A missing type gives -1 and matches no case.
			int type = intent.getIntExtra("type", -1);
			switch (type) {
			case 0:
				// Marking the app online makes later onResume calls show the profile instead of
				// the login layout.
				app.setOnline(true);
				setContentView(R.layout.user);
				initUser();
				break;
			case 1:
				setContentView(R.layout.user_register);
				initRegister();
				break;
			case 2:
				setContentView(R.layout.user_login);
				initLogin();
				break;
			case 3:
				setContentView(R.layout.user_get);
				initfind();
				break;
			case 4:
				// No setContentView here: type 4 follows a refresh from the profile layout already
				// shown, so only the views and values are reloaded.
				initUser();
				break;
			case 5:
				// scroll is null if the profile layout was never shown, as on a login from the
				// login screen.
				if (scroll != null) {
					scroll.onRefreshComplete();
				}
				break;
			}

		}

	}

}
