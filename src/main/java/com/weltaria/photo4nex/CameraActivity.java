/*
 * Guided panorama capture screen. Orientation readings from Renderer move the on-screen target
 * rings, enable the shutter only while the phone is level, and in auto mode fire a shot after the
 * next target has been held for one second. PanoCamera does the capture, and takePicture()
 * advances the shot count and radar image. The flags canTake and boolc gate shooting, and yaw2
 * keeps the heading of the last shot. On destroy the session becomes a database row unless the
 * back dialog discarded it.
 */
package com.weltaria.photo4nex;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltaria.android.camera.CallBackCamera;
import com.weltaria.android.camera.Renderer;
import com.weltaria.photo4nex.camera.CameraHelpActivity;
import com.weltaria.photo4nex.camera.PanoCamera;
import com.weltaria.photo4nex.camera.Preview;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.view.RotateImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class CameraActivity extends AbstractActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, so instance() returns null whenever no capture
	 * screen is alive.
	 */
	static CameraActivity m_instance;
	public Preview preview;
	private ImageView imagecen;
	private RotateImageView ivquan;
	public ImageView buttonClick;
	public ImageView ivquan2, ivquan3;
	private ImageView buttonback;
	private RotateImageView imgTips;
	private RotateImageView camerato;
	private SensorManager mSensorManager;
	private Renderer mRenderer;
	public ProgressBar progress;
	private TextView textStab;
	/**
	 * Stays true until ivquan has been laid out, so its resting bounds are captured once from the
	 * first reading with a non-zero left edge.
	 */
	private boolean isone = true;
	/**
	 * Starts at 1 before any shot; a value above 1 means at least one picture was taken, which
	 * enables the exit dialog, auto shots and the saved record.
	 */
	public int picount = 1;
	private int theleft, thetop, theright, thebottom;
	/**
	 * Set to 1 by the first sensor reading; auto mode can only be switched on after that.
	 */
	private int hasGyroscope = 0;
	/**
	 * A manual press clears both flags, and an auto shot clears only canTake; removeHandler sets
	 * canTake back to true.
	 */
	public boolean canTake = true;
	public boolean boolc = true;
	private int number, ispublic;
	private AnimationDrawable animDance2;
	private TextView autoc;
	private Button onoff;
	private boolean close = true;// 退出时是否保存拍摄记录
	private String filename, filename2;
	private ImageView iv_fanxiang;
	private ImageView rihgt;
	/**
	 * yaw2 is the renderer yaw when the last shot started and is the reference for the next
	 * target. yaw3 is the last second angle seen while level, and yaw4 freezes it at the first
	 * shot.
	 */
	private double yaw2;
	private double yaw3;
	private double yaw4;
	private boolean auto = false;
	private Handler myHandler = new Handler();

	/**
	 * Every reading repositions both rings, and the first one also marks the gyroscope as present.
	 */
	private CallBackCamera call = new CallBackCamera() {
		@Override
		public void execute(double y, double p, double r) {
			hasGyroscope = 1;
			captureLoc(y, p, r);
			captureLocMove(y, p, r);
		}
	};
	/**
	 * 0 until an arrow animation starts, then 1 for the right arrow and 2 for the left, so the
	 * same animation is not restarted on every reading.
	 */
	int to = 0;

	public static CameraActivity instance() {
		return m_instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_camera);
		m_instance = this;
		// The singleton needs these before onResume calls open().
		PanoCamera.instance().setWindowManager(
				(WindowManager) getSystemService(Context.WINDOW_SERVICE));
		PanoCamera.instance().setContentResolver(getContentResolver());
		iv_fanxiang = (ImageView) findViewById(R.id.fanxiang);
		rihgt = (ImageView) findViewById(R.id.right);
		autoc = (TextView) findViewById(R.id.autoc);
		onoff = (Button) findViewById(R.id.onoff);
		buttonback = (ImageView) findViewById(R.id.buttonback);
		textStab = (TextView) findViewById(R.id.tvtixing);
		progress = (ProgressBar) findViewById(R.id.progress);
		preview = (Preview) findViewById(R.id.preview);
		imagecen = new ImageView(this);
		ivquan = (RotateImageView) findViewById(R.id.ivquan);
		imgTips = new RotateImageView(this);
		camerato = new RotateImageView(this);
		ivquan2 = (ImageView) findViewById(R.id.ivquan2);
		ivquan3 = (ImageView) findViewById(R.id.ivquan3);

		imagecen.setImageResource(R.drawable.reference_box);
		imgTips.setImageResource(R.drawable.radarvisual);
		camerato.setBackgroundResource(R.anim.camerato);
		camerato.setVisibility(View.INVISIBLE);
		addCapture();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mRenderer = new Renderer(mSensorManager, call);

		buttonClick = (ImageButton) findViewById(R.id.buttonClick);
		buttonClick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the first shot, yaw4 takes the last level angle so that imgTips can later
				// be rotated relative to the starting direction.
				if (canTake && boolc) {
					canTake = false;
					boolc = false;
					progress.setVisibility(View.VISIBLE);
					if (picount == 1) {
						yaw4 = yaw3;
					}
					yaw2 = mRenderer.y;
					PanoCamera.instance().takePicture();
				}
			}
		});

		buttonback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for confirmation only when there is something to keep or discard.
				if(picount > 1){
				creteDialog();
				}else{
					finish();
				}
			}
		});

		rihgt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CameraActivity.this,
						CameraHelpActivity.class);
				startActivity(i);
			}
		});

		onoff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences(
						"com.weltaria.photo4nex", MODE_PRIVATE);
				Editor ed = sp.edit();

				if (auto) {
					onoff.setText(getString(R.string.off));
					onoff.setBackgroundResource(R.drawable.switch_btn_nor);
					ivquan2.setVisibility(View.INVISIBLE);
					auto = false;
					ed.putBoolean("psauto", false);
					ed.commit();
				} else {
					// Auto mode is refused with a toast until a sensor reading has arrived.
					if (auto || hasGyroscope != 1) {
						Toast.makeText(CameraActivity.this,
								getString(R.string.no_gary), Toast.LENGTH_SHORT)
								.show();
					} else {
						onoff.setText(getString(R.string.on));
						onoff.setBackgroundResource(R.drawable.switch_btn_sel);
						// The next-target ring only makes sense after a first shot, so it stays
						// hidden until then.
						if (picount != 1) {
							ivquan2.setVisibility(View.VISIBLE);
						}
						auto = true;
						ed.putBoolean("psauto", true);
						ed.commit();
					}
				}
			}
		});
		SharedPreferences sp = getSharedPreferences("com.weltaria.photo4nex",
				MODE_PRIVATE);
		// The saved choice is restored without the gyroscope check; ivquan2 becomes visible at the
		// next shot.
		boolean psauto = sp.getBoolean("psauto", false);
		if (psauto) {
			auto = true;
			onoff.setText(getString(R.string.on));
			onoff.setBackgroundResource(R.drawable.switch_btn_sel);
		}
	}

	/**
	 * z, p and r are the three angles from the callback, in the order Renderer passes them. The
	 * ring's vertical offset follows z and its rotation follows r.
	 */
	private void captureLoc(double z, double p, double r) {
		if (isone && ivquan.getLeft() != 0) {
			theleft = ivquan.getLeft();
			thetop = ivquan.getTop();
			theright = ivquan.getRight();
			thebottom = ivquan.getBottom();
			isone = false;
		} else if (isone) {
			return;
		}
		int left = theleft;
		// The ring moves 1.5 px per unit of z, for example z = 10 lifts it by 15 px.
		int top = (int) (thetop - 1.5 * z);
		int right = theright;
		int bottom = (int) (thebottom - 1.5 * z);
		// Level means |z| < 4 and |r| < 6. Then the ring snaps back to rest, the warning hides and
		// yaw3 records p.
		if (Math.abs(z) < 4 && Math.abs(r) < 6) {
			ivquan.layout(theleft, thetop, theright, thebottom);
			textStab.setVisibility(View.INVISIBLE);
			yaw3 = p;
		} else {
			// Tilting out of tolerance cancels any pending auto shot.
			removeHandler();
			ivquan.layout(left, top, right, bottom);
			textStab.setVisibility(View.VISIBLE);
		}
		ivquan.setDegree((int) r);
		if (picount != 1) {
			// After the first shot the radar hint shows how far p has turned from the start.
			imgTips.setDegree((int) (yaw4 - p));
		}
		takePic(z, r);
	}

	private void captureLocMove(double z, double p, double r) {
		double yy;
		// Keeps the difference continuous across ±180: yaw2 = 170 and p = -175 become p = 185, so
		// yy = -15; yaw2 = -170 and p = 175 become p = -185, so yy = 15.
		if (yaw2 > 90 && p < -90) {
			p += 360;
		} else if (yaw2 < -90 && p > 90) {
			p -= 360;
		}
		// The next target is p = yaw2 + 90, where 90 + yy is 0 and the ring rests. For example,
		// yaw2 = 0 and p = 45 give yy = -45, so the ring sits (90 - 45) * 1.5 = 67 px right of
		// rest.
		if (yaw2 - p < 90) {
			yy = yaw2 - p;
		} else {
			yy = yaw2 - p - 360;
		}

		int left = (int) (theleft + (90 + yy) * 1.5);
		int top = thetop;
		int right = (int) (theright + (90 + yy) * 1.5);
		int bottom = thebottom;
		// The ring snaps to rest only when the phone is level and the heading is within 4 of the
		// target.
		if (Math.abs(z) < 4 && Math.abs(yaw2 - p + 90) < 4 && Math.abs(r) < 6) {
			ivquan2.layout(theleft, thetop, theright, thebottom);
		} else {
			removeHandler();
			ivquan2.layout(left, top, right, bottom);
		}
		// The sign of 90 + yy chooses the right or left arrow; at exactly 0 neither branch runs
		// and the current animation is kept.
		if ((90 + yy) > 0 && to != 1) {
			camerato.setBackgroundResource(R.anim.camerato);
			animDance2 = (AnimationDrawable) camerato.getBackground();
			animDance2.start();
			to = 1;
		} else if ((90 + yy) < 0 && to != 2) {
			camerato.setBackgroundResource(R.anim.camaratoleft);
			animDance2 = (AnimationDrawable) camerato.getBackground();
			animDance2.start();
			to = 2;
		}
		if (auto) {
			// The heading error yaw2 - p + 90 is passed as y and must be near zero for an auto
			// shot.
			takePic(z, (yaw2 - p + 90), r);
		}
	}

	/**
	 * Each reading makes the shutter clickable with the bright image while level, or unclickable
	 * with the disabled image otherwise.
	 */
	private void takePic(final double z, final double r) {
		final boolean c = Math.abs(z) < 4 && Math.abs(r) < 6;
		if (c) {
			buttonClick.setClickable(true);
			buttonClick.setBackgroundResource(R.drawable.imagecapturetoolimagecaph);
		} else {
			buttonClick.setClickable(false);
			buttonClick.setBackgroundResource(R.drawable.imagecapturetoolimagecapdis);
		}
	}

	/**
	 * The shot needs the phone level, on target, past the first shot and with nothing already
	 * pending. Clearing canTake stops later readings from queueing it again, and any reading out
	 * of tolerance cancels it through removeHandler, so the phone must be held still for about a
	 * second.
	 */
	private void takePic(final double z, final double y, final double r) {
		
		if (Math.abs(z) < 4 && Math.abs(y) < 4 && Math.abs(r) < 6
				&& picount != 1 && canTake) {
			canTake = false;
			progress.setVisibility(View.VISIBLE);
			myHandler.postDelayed(takePic, 1000);
		}
	}

	/**
	 * Hides the spinner, drops the queued auto shot and allows shooting again, including manual
	 * presses while boolc is still true.
	 */
	private void removeHandler() {
		progress.setVisibility(View.GONE);
		myHandler.removeCallbacks(takePic);
		canTake = true;
	}

	/**
	 * Records the heading before capturing, the same as a manual press, so the next target is
	 * measured from this shot.
	 */
	Runnable takePic = new Runnable() {
		@Override
		public void run() {
			yaw2 = mRenderer.y;
			PanoCamera.instance().takePicture();
		}
	};

	/**
	 * Counts the shot and swaps the radar image. Counts 2 to 4 each get their own image, and the
	 * last branch is only reached from 5 on, because 4 is caught first.
	 */
	public void takePicture() {
		if (auto) {
			ivquan2.setVisibility(View.VISIBLE);
		}
		camerato.setVisibility(View.VISIBLE);
		picount++;
		if (picount == 2) {
			iv_fanxiang.setBackgroundResource(R.drawable.radar_visual1);
		} else if (picount == 3) {
			iv_fanxiang.setBackgroundResource(R.drawable.radar_visual2);
		} else if (picount == 4) {
			iv_fanxiang.setBackgroundResource(R.drawable.radar_visual3);
		} else if (picount >= 4) {
			iv_fanxiang.setBackgroundResource(R.drawable.radar_visual4);
		}
	}

	/**
	 * imgTips is overlaid on the top-left of the radar view, and the direction arrow is centred
	 * vertically against the right edge of the warning text.
	 */
	private void addCapture() {
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_TOP, R.id.fanxiang);
		lp2.addRule(RelativeLayout.ALIGN_LEFT, R.id.fanxiang);
		RelativeLayout r = (RelativeLayout) findViewById(R.id.mian);
		r.addView(imgTips, lp2);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.CENTER_VERTICAL);
		lp3.addRule(RelativeLayout.ALIGN_RIGHT, R.id.tvtixing);
		RelativeLayout re = (RelativeLayout) findViewById(R.id.mian);
		re.addView(camerato, lp3);
	}

	public void setPreviewRT(int w, int h) {
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) preview
				.getLayoutParams();
		linearParams.width = w;
		linearParams.height = h;
		preview.setLayoutParams(linearParams);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		// A pending auto shot is dropped, the sensors stop and the camera is released before
		// super; onResume reopens both, and the sensors queue the auto shot again.
		removeHandler();
		mRenderer.stop();
		PanoCamera.instance().release();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		int w = getWindowManager().getDefaultDisplay().getWidth();
		// The preview keeps a 3:4 ratio, for example a width of 1080 gives a height of 1440.
		int h = (int) (w * 1.3333334f);
		setPreviewRT(w, h);
		mRenderer.start();
		PanoCamera.instance().open();
		SharedPreferences sp = getSharedPreferences("com.weltaria.photo4nex",
				MODE_PRIVATE);
		// pano counts saved panoramas and numbers the next name; IsPublic is copied into the row
		// written in onDestroy.
		number = sp.getInt("pano", 0);
		ispublic = sp.getInt("IsPublic", 0);

		super.onResume();
	}

	public void onClose() {
		app.setCamera(true);
	}

	@Override
	protected void onDestroy() {
		// A row is written only if shots were taken and the discard dialog has not cleared close.
		// The thumbnail path is Thumbs/Photo_ plus the capture time, and the panorama path is the
		// same with Thumbs replaced by Images.
		if (close && picount > 1) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			filename2 = Environment.getExternalStorageDirectory().toString()
					+ "/Photo4nex/Thumbs/" + "Photo_"
					+ sdf.format(PanoCamera.instance().getTime());
			String time = sdf2.format(PanoCamera.instance().getTime());
			ContentValues values = new ContentValues();
			values.put("PanoName", getString(R.string.pano) + (number + 1));
			values.put("Thumbnail", filename2 + ".jpg");
			values.put("PanoPath", filename2.replace("Thumbs", "Images")
					+ ".jpg");
			values.put("ShootTime", time);
			values.put("Guid", UUID.randomUUID().toString());
			values.put("AccountID", app.getAccountID());
			values.put("AuthorName", app.getNickName());
			values.put("Uploaded", "0");
			values.put("GisX", app.getLat());
			values.put("GisY", app.getLng());
			values.put("PanoType", "spherical");
			values.put("IsPublic", ispublic);
			values.put("Single", 0);
			DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
			helper.getWritableDatabase();
			helper.insert(values);
			helper.close();
			SharedPreferences sp = getSharedPreferences(
					"com.weltaria.photo4nex", Context.MODE_PRIVATE);
			Editor ed = sp.edit();
			// Storing number + 1 means the next session names its panorama with the following
			// number.
			ed.putInt("pano", number + 1);
			ed.commit();
			// If the main screen is alive, message 0 is sent to its update handler.
			if (MyActivity.getinstance() != null) {
				Handler update = MyActivity.getinstance().update;
				Message msg = new Message();
				msg.what = 0;
				update.sendEmptyMessage(0); // 向Handler发送消息
			}

		}

		// Static and view references are cleared so that instance() stops returning this activity.
		m_instance = null;
		mRenderer = null;
		preview = null;
		setContentView(R.layout.null_view);
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Only the first back event opens the dialog or finishes; repeated back events and other
		// keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (picount > 1) {
				creteDialog();
			} else {
				finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// 关闭时出现且仅在拍摄了图片时出现的对话框
	public void creteDialog() {
		// The positive button, labelled with btn_cancle, only dismisses. The negative button
		// deletes this session's fish-eye files 1 to 3 and the thumbnail, sets close to false so
		// onDestroy writes no row, and then finishes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.camera_fisheyeimagescapturecount))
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
								if (PanoCamera.instance().getTime() != null
										&& picount > 1) {
									close = false;
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd_HH-mm-ss");
									filename = Environment
											.getExternalStorageDirectory()
											.toString()
											+ "/Photo4nex/FishEyeImages/"
											+ "Photo_"
											+ sdf.format(PanoCamera.instance()
													.getTime()) + "_";
									filename2 = Environment
											.getExternalStorageDirectory()
											.toString()
											+ "/Photo4nex/Thumbs/"
											+ "Photo_"
											+ sdf.format(PanoCamera.instance()
													.getTime());
									File file2 = new File(filename2 + ".jpg");
									for (int i = 1; i <= 3; i++) {
										File file = new File(filename + i
												+ ".jpg");
										if (file.exists()) {
											file.delete();
										}
									}
									if (file2.exists()) {
										file2.delete();
									}
								}
								System.gc();
								finish();
							}
						});
		builder.show();
	}

}
