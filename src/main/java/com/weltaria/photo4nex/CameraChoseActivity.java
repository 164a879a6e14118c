/*
 * Screen with two entries, one for the single-shot camera and one for the multi-shot panorama
 * camera. Both open only when the application is online and the lens setting equals "1"; otherwise
 * a toast asks the user to log in.
 */
package com.weltaria.photo4nex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

public class CameraChoseActivity extends AbstractActivity{

	private RelativeLayout camera1;
	private RelativeLayout camera4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camerachose);
		camera1=(RelativeLayout) findViewById(R.id.camera1);
		camera4=(RelativeLayout) findViewById(R.id.camera4);
		camera1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null lens list is checked first so that equals is never called on null; the
				// second listener repeats the same check.
				if(app.isOnline()&&app.getCameraLensList()!=null&&app.getCameraLensList().equals("1")){
				Intent i=new Intent(CameraChoseActivity.this, CameraSingleActivity.class);
				startActivity(i);
				}else{
					toast(getString(R.string.play_nologgin));
				}
			}
		});
	    camera4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(app.isOnline()&&app.getCameraLensList()!=null&&app.getCameraLensList().equals("1")){
				Intent i=new Intent(CameraChoseActivity.this, CameraActivity.class);
				startActivity(i);
				}else{
					toast(getString(R.string.play_nologgin));
				}
			}
		});
	}

}
