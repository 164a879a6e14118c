/*
 * Builds the settings screen: two tables of rows created in code (one row holds a public/private
 * switch) and a log-in/log-out button, all stacked into ll_main. Tapping a row sends its displayed
 * text to Realize, which opens feedback, share, store, help or about screens, starts an update
 * check or asks to clear cached files. The update check runs as an Update task, which fills
 * version and updateInfo through getAppNew and then posts to dialogHand so that creteDialog runs
 * on the handler's thread. The switch and the logout button both write to the
 * "com.weltaria.photo4nex" SharedPreferences, and onResume reads them back to refresh both
 * controls.
 */
package com.weltaria.photo4nex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.weltaria.photo4nex.entity.TestGson;
import com.weltaria.photo4nex.more.AboutActivity;
import com.weltaria.photo4nex.more.AboutPanoActivity;
import com.weltaria.photo4nex.more.HelpActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.utils.IResult;
import com.weltaria.photo4nex.utils.NetworkWeakAsyncTask;
import com.weltaria.photo4nex.view.MySlipSwitch;
import com.umeng.fb.FeedbackAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends AbstractActivity {

	/**
	 * Set in onCreate, so getinstance returns the most recently created screen, or null until one
	 * has been created.
	 */
	private static MoreActivity instance;
	private LinearLayout ll_main;

	private AccountService accountService = new AccountService();
	// Resource ids
	private final static int[] MSG_3 = { R.string.more_requireandfeedback,R.string.more_invitefriends,R.string.more_followus,
			R.string.more_giveusreview, R.string.more_help, R.string.more_about,R.string.more_checkupdate };
	/**
	 * image lists one more drawable than this array has rows; the extra last one is used by
	 * MSG_1's single row, because count keeps running across both tables.
	 */
	private final static int[] MSG_0 = {
			R.string.more_publicorprivare,
			R.string.more_requireandfeedback,
			R.string.more_giveusreview, R.string.more_help,
			R.string.more_about,
			R.string.more_checkupdate };
	private final static int[] MSG_1 = { R.string.more_clear };
	private Button loginout;

	/**
	 * Assigned in getView2, so onResume relies on showTable having already built the first table
	 * in onCreate.
	 */
	private MySlipSwitch slip;
	/**
	 * Set in showTable before either table is built, because getTable and getTable2 apply it to
	 * each new TableLayout.
	 */
	private LinearLayout.LayoutParams layoutParams;
	private TableLayout tableLayout;

	private final static int[] image = { R.drawable.private_more,R.drawable.requst, R.drawable.comment,R.drawable.help,
										 R.drawable.about,R.drawable.detect, R.drawable.clear_cache};
	/**
	 * Filled by getAppNew from the server reply; the update comparison and creteDialog read them
	 * only after that call.
	 */
	private String version;
	private String apkurl;
	/**
	 * Created in onCreate, so handleMessage, and with it creteDialog, runs on the thread that
	 * created the handler.
	 */
	private Handler dialogHand;
	private String updateInfo;

	/**
	 * Index into image shared by getTable and getTable2; it is never reset, so building the tables
	 * a second time would index past the array.
	 */
	private int count = 0;

	@SuppressLint("ResourceAsColor")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A window feature has to be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more);

		instance = this;
		ll_main = (LinearLayout) findViewById(R.id.ll_main);
		// Built in code before showTable, because showTable adds it to ll_main.
		loginout = new Button(this);
		loginout.setTextColor(getResources().getColor(R.color.white));
		loginout.setTextSize(18);
		loginout.setBackgroundResource(R.drawable.save_button);

		showTable();

		dialogHand = new Handler() {
			public void handleMessage(Message msg) {
				creteDialog();
				super.handleMessage(msg);
			}
		};

		loginout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// When online, logging out turns off auto-login, deletes the stored user, marks
				// the app offline and swaps in an empty TestGson.
				if (app.isOnline() == true) {
					Toast.makeText(MoreActivity.this,
							getString(R.string.more_loginoutsuccess),
							Toast.LENGTH_SHORT).show();
					loginout.setText(R.string.more_pleaselogin);
					SharedPreferences sp = getSharedPreferences(
							"com.weltaria.photo4nex", MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putBoolean("auto", false);
					ed.commit();

					DatabaseHelper helper = new DatabaseHelper(
							getApplicationContext());
					helper.deleteUser();
					helper.close();
					app.setOnline(false);
					app.setGs(new TestGson());
				} else {
					 // When offline, the button only broadcasts with MainTab's class name as the
					 // action and "user" as the id extra; whatever receives it decides what
					 // happens.
					 Intent intent = new Intent();
					 intent.setAction(MainTab.class.getName());
					 intent.putExtra("id", "user");
					 sendBroadcast(intent);

				}
			}
		});
	}

	public static MoreActivity getinstance() {
		return instance;
	}

	/**
	 * Both tables and the button share margins of 20 above and 30 below in raw pixels. The button
	 * then gets its own full-width params, sized in dp.
	 */
	public void showTable() {
		layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = 30;
		layoutParams.topMargin = 20;
		ll_main.addView(getTable(MSG_0, image), layoutParams);
		ll_main.addView(getTable2(MSG_1, image), layoutParams);
		ll_main.addView(loginout, layoutParams);

		// This local hides the field, so the tables keep the wrap-content params set above.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.height = dip2px(40);
		layoutParams.topMargin = dip2px(10);
		loginout.setLayoutParams(layoutParams);

	}
	/**
	 * Rounds to the nearest pixel: 40dp at density 1.5 gives 60 + 0.5 = 60.5, which truncates to
	 * 60; at density 2.0 it gives 80.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * Only the first row is built by getView2 as the switch row. Every other row is a clickable
	 * item from getView.
	 */
	public TableLayout getTable(int[] array,int[] image) {
		tableLayout = new TableLayout(this);
		tableLayout.setLayoutParams(layoutParams);
		tableLayout.setStretchAllColumns(true);
		for (int i = 0; i < array.length; i++) {
			TableRow tableRow = new TableRow(this);
			View view;
			if (i == 0)
				view = getView2(array[i], i, array.length,image[count]);
			else
				view = getView(array[i], i, array.length,image[count]);
			// After MSG_0's six rows count is 6, so getTable2's clear row gets image[6].
			count = count + 1;
			tableRow.addView(view);
			tableLayout.addView(tableRow);
		}
		return tableLayout;
	}

	public TableLayout getTable2(int[] array,int[] image) {
		tableLayout = new TableLayout(this);
		tableLayout.setLayoutParams(layoutParams);
		tableLayout.setStretchAllColumns(true);
		for (int i = 0; i < array.length; i++) {
			TableRow tableRow = new TableRow(this);
			View	view2 = getView(array[i], i, array.length,image[count]);
			count = count + 1;
			tableRow.addView(view2);
			tableLayout.addView(tableRow);
		}
		return tableLayout;
	}

	/**
	 * Builds the switch row from more_item2 and binds slip. It is left non-clickable and gets no
	 * list listener, so tapping it never reaches Realize.
	 */
	public View getView2(int msg, int current_Id, int totle_Num,int rid) {
		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.height = 1;
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		View view = LayoutInflater.from(this).inflate(
				R.layout.more_item2, null);
		view.setFocusable(true);
		view.setClickable(false);

		TextView textView = (TextView) view.findViewById(R.id.tv_list_item);
		ImageView imageview = (ImageView) view.findViewById(R.id.moreimage);
		slip = (MySlipSwitch) view.findViewById(R.id.iam);
		slip.setImageResource(R.drawable.share_btn2, R.drawable.share_btn2,
				R.drawable.share_btn_sel2);
		imageview.setImageResource(rid);
		textView.setText(getResources().getString(msg));

		view.setBackgroundResource(R.drawable.more2);
		slip.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				SharedPreferences sp = getSharedPreferences(
						"com.weltaria.photo4nex", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				if (isSwitchOn) {
					editor.putInt("IsPublic", 1);
					editor.commit();
				} else {
					editor.putInt("IsPublic", 0);
					editor.commit();
				}
			}
		});
		linearLayout.addView(view);

		return linearLayout;
	}

	/**
	 * A one-row table returns the bare inflated item with the more1 background. Longer tables wrap
	 * each item in a vertical LinearLayout, giving more1 to the last row and more2 to the others.
	 */
	public View getView(int msg, int current_Id, int totle_Num,int rid) {
		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.height = 1;
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		View view = LayoutInflater.from(this).inflate(
				R.layout.more_item, null);
		view.setOnClickListener(listonClicklistener);

		view.setFocusable(true);
		view.setClickable(true);

		TextView textView = (TextView) view.findViewById(R.id.tv_list_item);
		ImageView imageview = (ImageView) view.findViewById(R.id.moreimage);
		imageview.setImageResource(rid);
		textView.setText(getResources().getString(msg));

		if (totle_Num == 1) {
			view.setBackgroundResource(R.drawable.more1);
		} else {
			if (current_Id == totle_Num - 1) {
				view.setBackgroundResource(R.drawable.more1);
			} else {
				view.setBackgroundResource(R.drawable.more2);
			}
			linearLayout.addView(view);
			view = linearLayout;
		}

		return view;
	}

	View.OnClickListener listonClicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView tv = (TextView) v.findViewById(R.id.tv_list_item);
			// Dispatch goes by the row's displayed text, so it only works while rows show exactly
			// the resource strings that Realize compares against.
			Realize(tv.getText().toString());
		}
	};
	/**
	 * Compares the text with each localized string in turn and runs the first action that matches;
	 * text that matches nothing is ignored.
	 */
	public void Realize(String s) {
		if (s.equals(getResources().getString(R.string.more_requireandfeedback))) {

			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();

		} else if (s.equals(getResources().getString(R.string.more_invitefriends))) {

			Intent intent=new Intent(Intent.ACTION_SEND);
			String eamil= getString(R.string.more_tellfriendsemailbody);
			intent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.more_tellfriendsemailsubject));
			intent.putExtra(Intent.EXTRA_TEXT,eamil);
			// The message/rfc822 type limits the chooser to apps that handle email.
			intent.setType("message/rfc822");
			startActivity(Intent.createChooser(intent,getString(R.string.more_send)));

		}
		else if (s.equals(getResources().getString(R.string.more_followus))) {

			Intent i=new Intent(this, AboutActivity.class);
			i.putExtra("type", "gzwm");
			startActivity(i);

		}
		else if (s.equals(
				getResources().getString(R.string.more_giveusreview))) {

			try {
				Uri uri = Uri.parse("market://details?id=com.weltaria.photo4nex");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} catch (Exception e) {
				Toast.makeText(MoreActivity.this, getString(R.string.more_nofindstore), Toast.LENGTH_SHORT).show();
			}

		} else if (s.equals(getResources().getString(R.string.more_help))) {
			Intent i=new Intent(this, HelpActivity.class);
			startActivity(i);

		}else if (s.equals(getResources().getString(R.string.more_about))) {
			Intent i=new Intent(this, AboutActivity.class);
			i.putExtra("type", "gy");
			startActivity(i);

		}else if (s.equals(getResources().getString(R.string.more_aboutlens))) {//关于全景相机
			Intent i=new Intent(this, AboutPanoActivity.class);
			i.putExtra("type", "gyjt");
			startActivity(i);

		}else if (s.equals(getResources().getString(R.string.more_otherproducts))) {

			Intent i=new Intent(this, AboutPanoActivity.class);
			i.putExtra("type", "wmdqtcp");
			startActivity(i);

		}else if (s.equals(getResources().getString(R.string.more_checkupdate))) {

			// Runs the version check through Update; its result comes back either as a toast or as
			// a message to dialogHand.
			new Update(this).execute();

		}
	else if (s.equals(getResources().getString(R.string.more_clear))) {
			creteDialog2();

	}

	}

	/**
	 * Holds its target through NetworkWeakAsyncTask, but doTask works through the outer instance's
	 * fields and methods.
	 */
	class Update extends NetworkWeakAsyncTask<Object, Void, Void, MoreActivity>
	{
		public Update(MoreActivity target) {

			super(target);
		}
		@Override
		protected Void doTask(MoreActivity target, Object... params) {
			try  {
					// the installed build's version (the manifest's versionName)
					String code=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					// getAppNew must parse the reply before version is compared below.
					IResult result= accountService.update(code);
					getAppNew(result.toString());
					// Compares the first three characters as numbers: installed "1.2" against
					// server "1.3" gives 1.2 < 1.3, so the update dialog is posted.
					if (Double.valueOf(code.substring(0,3))<Double.valueOf(version.substring(0,3)))
					{
						dialogHand.sendMessage(new Message());
					}
					else {
						// With equal major.minor, the character at index 4 decides: "1.2.3"
						// against "1.2.5" compares 3 < 5 and posts the dialog. A server version of
						// four characters or fewer counts as current.
						if((version.length()>4&& code.substring(0,3).equals(version.substring(0,3)))&&Integer.parseInt(code.substring(4,5))<Integer.parseInt(version.substring(4,5))){
							dialogHand.sendMessage(new Message());
						}
					else{
						toast(getString(R.string.more_isthelaestversion));
					}
					}
				} catch (Exception e) {

					// Any failure above ends here with the action_failed toast, including a parse
					// error or a version string too short to cut.
					e.printStackTrace();
					toast(getString(R.string.action_failed));
				}


			return null;
		}
	}

	@Override
	public void onResume() {
		// The label is refreshed on every resume, so it reflects login changes made on other
		// screens.
		if (app.isOnline() == true) {
			loginout.setText(R.string.more_logout);
		}else {
			loginout.setText(R.string.more_pleaselogin);
		}
		SharedPreferences sp = getSharedPreferences(
				"com.weltaria.photo4nex", MODE_PRIVATE);
		// A missing key reads as 0, so the switch starts off.
		int ispublic = sp.getInt("IsPublic", 0);
		if (ispublic == 0) {
			slip.setSwitchState(false);
		} else {
			slip.setSwitchState(true);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Reads "Version" and "UpdateInfo"; if either key is missing, the JSONException reaches
	 * Update's catch. The download link is always the same fixed URL.
	 */
	public void getAppNew(String result) throws JSONException {
		JSONObject obj = new JSONObject(result);
		version = obj.getString("Version");
		apkurl = "http://downloads.example/download/";
		updateInfo = obj.getString("UpdateInfo");
	}

	/**
	 * Cannot be cancelled by pressing back. "Download now" opens apkurl in whatever app handles
	 * ACTION_VIEW for it.
	 */
	public void creteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.more_newversion))
				.setMessage(updateInfo)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.more_download_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(apkurl));
								startActivity(intent);
							}
						})
				.setNegativeButton(getString(R.string.more_download_later),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		builder.show();
	}

	/**
	 * Asks for confirmation first, because confirming deletes the files under Photo4nex on
	 * external storage.
	 */
	public void creteDialog2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.notice))
				.setMessage(getString(R.string.more_clearsure))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.btn_true),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//删除外部存储卡上面的文件

								if(deleteDir(Environment.getExternalStorageDirectory().toString()+"/Photo4nex/")) {
									toast(getString(R.string.action_success));
								}else{
									toast(getString(R.string.action_failed));
								}
							}
						})
				.setNegativeButton(getString(R.string.btn_cancle),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		builder.show();

	}

	//递归删除文件夹中的文件
	public boolean deleteDir(String path) {
		// Removes files only. Subdirectories are emptied recursively but are kept themselves.
		boolean success = true;
		File dir = new File(path);
		// A path that does not exist, or one whose listing comes back null, leaves success true,
		// and the dialog then reports success.
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						// The recursive call comes before the && so that every subdirectory is
						// still cleared after an earlier failure.
						success = deleteDir(file.getPath()) && success;
					} else if (!file.delete()) {
						success = false;
					}
				}
			}
		}
		return success;
	}

}
