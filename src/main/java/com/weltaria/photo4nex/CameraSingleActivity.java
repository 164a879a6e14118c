/*
 * Shows a camera preview and lets the user capture a photo only while the orientation sensor
 * reports that the device is turned into landscape. The orientation listener sets the landscape
 * flag, shows or hides the hint text and rotates the two buttons. A tap on the capture button
 * while in landscape shows the progress bar and asks the shared PanoCamera2 singleton to take the
 * picture. onResume sizes the preview, opens the camera and reads the saved counter and public
 * flag, and onPause releases the camera. onClose stores a database record for the capture, saves
 * the incremented counter and notifies MyActivity when it exists.
 */
package com.weltaria.photo4nex;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.photo4nex.camera.PanoCamera2;
import com.weltaria.photo4nex.camera.Preview2;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.view.RotateImageView;

import java.text.SimpleDateFormat;
import java.util.UUID;

public class CameraSingleActivity extends AbstractActivity{
	
	public Preview2 preview;
	public RotateImageView buttonClick;
	public ProgressBar progress;
	private RotateImageView back;
	private TextView tishi;
	/**
	 * Set in onCreate and cleared in onDestroy, so instance() returns null whenever no activity of
	 * this kind is alive.
	 */
	static CameraSingleActivity m_instance;
	/**
	 * Both are reloaded from preferences in onResume; number names the next record and ispublic is
	 * copied into it by onClose.
	 */
	private int number,ispublic;
	private OrientationEventListener mOrientationListener;
	private boolean landscape;
	
	public static CameraSingleActivity instance() {
		return m_instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camerasinglep);
        
        m_instance = this;
        
		tishi = (TextView) findViewById(R.id.singletishi);
        preview = (Preview2) findViewById(R.id.preview);
        back = (RotateImageView) findViewById(R.id.buttonback);
		buttonClick = (RotateImageView) findViewById(R.id.buttonClick);
		progress = (ProgressBar) findViewById(R.id.progress);
        
        // The camera singleton needs these before open() is called in onResume.
        PanoCamera2.instance().setWindowManager( (WindowManager) getSystemService(Context.WINDOW_SERVICE));
		PanoCamera2.instance().setContentResolver(getContentResolver());
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		buttonClick.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// landscape is written only by the orientation listener, so taps outside the
				// landscape range do nothing.
				if(landscape)
				{
					progress.setVisibility(View.VISIBLE);
					// Disabling the button stops repeated taps from starting a second takePicture
					// while the progress bar is showing.
					buttonClick.setClickable(false);    
					buttonClick.setBackgroundResource(R.drawable.imagecapturetoolimagecapdis);
					PanoCamera2.instance().takePicture();
				}
				

			}
		});
		
		mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				Log.i("mwh", orientation+"");
				 
				 // ORIENTATION_UNKNOWN is reported when the sensor cannot tell, for example with
				 // the device lying flat, and it is handled the same way as portrait.
				 if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
					landscape = false;
					tishi.setVisibility(View.VISIBLE);
					buttonClick.setImageResource(R.drawable.imagecapturetoolimagecapdis);
					buttonClick.setDegree(0);
					back.setDegree(0);
				} else if (orientation < 315 && orientation > 225) {
					// capture is only enabled while the device is held in landscape
					landscape = true;
					tishi.setVisibility(View.GONE);
					buttonClick.setImageResource(R.drawable.imagecapturetoolimagecaph);
					// The bounds are exclusive, so a reading of 270 enables capture while exactly
					// 225 or 315 falls to the branch below; the 270 degree rotation keeps the
					// icons upright when turned.
					buttonClick.setDegree(270);
					back.setDegree(270);
				} else {
					landscape = false;
					tishi.setVisibility(View.VISIBLE);
					buttonClick.setImageResource(R.drawable.imagecapturetoolimagecapdis);
					buttonClick.setDegree(0);
					back.setDegree(0);
				}

			       	}
		};

	}
	
	/**
	 * Overwrites the preview's layout size; the cast requires the preview's parent to be a
	 * RelativeLayout.
	 */
	public void setPreviewRT(int w, int h) {

		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) preview
				.getLayoutParams();
		linearParams.width = w;
		linearParams.height = h;
		preview.setLayoutParams(linearParams);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		int w = this.getWindowManager().getDefaultDisplay().getWidth();
		// Gives a 3:4 portrait preview with integer division, e.g. a width of 1080 gives a height
		// of 1440.
		setPreviewRT(w, w * 4 / 3);
		PanoCamera2.instance().open();
		SharedPreferences sp = getSharedPreferences("com.weltaria.photo4nex",MODE_PRIVATE);
		// Read on each resume so that the name built in onClose follows the counter last stored
		// under "pano".
		number=sp.getInt("pano", 0);
		ispublic=sp.getInt("IsPublic", 0);
		mOrientationListener.enable();
	}
	
	protected void onPause() {
		super.onPause();
        // Paired with open() in onResume so the camera is held only while this activity is in the
        // foreground.
        PanoCamera2.instance().release();
        mOrientationListener.disable();
	};
	
	protected void onDestroy() {
		m_instance = null;
		preview = null;
		
		// Swapping in an empty layout drops the view hierarchy before the activity is torn down.
		setContentView(R.layout.null_view);
		System.gc();
		super.onDestroy();
	};
	
	public void onClose()
	{
		app.setCamera(true);
		// The first pattern forms file names and the second the stored shoot time, both from the
		// capture time held by the camera.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String filename2 = Environment.getExternalStorageDirectory().toString()
				+ "/Photo4nex/Thumbs/" + "Photo_"
				+ sdf.format(PanoCamera2.instance().getTime());
		
		String time=sdf2.format(PanoCamera2.instance().getTime());;

		ContentValues values = new ContentValues();
		// The name suffix is number+1, e.g. a stored count of 4 gives suffix 5, the same value
		// written back to preferences below.
		values.put("PanoName", getString(R.string.pano) + (number+1));
		values.put("Thumbnail", filename2+".jpg");
		// The full image path is the thumbnail path with "Thumbs" replaced by "Images".
		values.put("PanoPath", filename2.replace("Thumbs", "Images")+".jpg");
		values.put("ShootTime",time );
		values.put("Guid", UUID.randomUUID().toString());
		values.put("AccountID", app.getAccountID());
		values.put("AuthorName",app.getNickName());
		values.put("Uploaded","0");
		values.put("GisX", app.getLat());
		values.put("GisY",  app.getLng());
		values.put("PanoType","spherical");
		values.put("IsPublic", ispublic);
		values.put("Single", 1);

		DatabaseHelper helper = new DatabaseHelper(this.getApplicationContext());
		helper.getWritableDatabase();
        
         helper.insert(values);
         helper.close();
         
		SharedPreferences sp = getSharedPreferences("com.weltaria.photo4nex",MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// onResume reads this value back into number.
		ed.putInt("pano", number+1);
		ed.commit();

		// MyActivity may not exist; message 0 asks its handler to refresh.
		if((MyActivity.getinstance())!=null)
		{
			MyActivity.getinstance().update.sendEmptyMessage(0);
		}
	}
}
