/*
 * Lets the user post an image with a caption to social platforms through ShareSDK. The image path,
 * tour name and sn arrive as intent extras; the path fills the preview and the name fills the
 * editable caption. Four slip switches map in order to Facebook, Twitter, Sina Weibo and Tencent
 * Weibo: turning one on calls authorize, and turning it off removes the stored account. The right
 * button sends the caption plus sn, with the image, to every platform whose isValid is true.
 * Facebook and Twitter results flow back through myhandler to set their switches.
 */
package com.weltaria.photo4nex.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.twitter.Twitter;

import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.view.MySlipSwitch;

import java.util.HashMap;

public class ShareActivity extends Activity {
	private Button left;
	private Button right;
	private ImageView image;
	private EditText sharetext;
	private MySlipSwitch btn1,btn2,btn3,btn4;
	
	private Platform facebook,twitter,sinaWeibo,tencentWeibo;
	private String url;
	private String name;
	private String sn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		left = (Button)findViewById(R.id.left);
		right = (Button)findViewById(R.id.right);
		
		image=(ImageView)findViewById(R.id.shareimg);
		sharetext=(EditText)findViewById(R.id.sharetext);
		
		btn1 = (MySlipSwitch) findViewById(R.id.slipswitch1);
		btn2 = (MySlipSwitch) findViewById(R.id.slipswitch2);
		btn3 = (MySlipSwitch) findViewById(R.id.slipswitch3);
		btn4 = (MySlipSwitch) findViewById(R.id.slipswitch4);
		
		btn1.setImageResource(R.drawable.share_btn,R.drawable.share_btn,R.drawable.share_btn_sel);
		btn2.setImageResource(R.drawable.share_btn,R.drawable.share_btn,R.drawable.share_btn_sel);
		btn3.setImageResource(R.drawable.share_btn,R.drawable.share_btn,R.drawable.share_btn_sel);
		btn4.setImageResource(R.drawable.share_btn,R.drawable.share_btn,R.drawable.share_btn_sel);
		
		Intent intent=this.getIntent();
		url=intent.getStringExtra("url");
		name=intent.getStringExtra("name");
		sn=intent.getStringExtra("sn");
		
		// An inSampleSize of 2 decodes at half the width and height, so a 4000x3000 photo becomes
		// a 2000x1500 preview.
		BitmapFactory.Options op=new BitmapFactory.Options();
		op.inSampleSize=2;
		Bitmap bitmap=BitmapFactory.decodeFile(url,op);
		image.setImageBitmap(bitmap);
		if(name!=null){
			// The prefix string and the name are joined with no separator; with no name extra, the
			// caption keeps the layout's text.
			sharetext.setText(getString(R.string.play_sharetext)+name);
		}
		
		facebook=ShareSDK.getPlatform(this, Facebook.NAME);
		twitter=ShareSDK.getPlatform(this, Twitter.NAME);
		tencentWeibo=ShareSDK.getPlatform(this,TencentWeibo.NAME);
		
		btn1.setOnSwitchListener(new MySlipSwitch.OnSwitchListener(){

			@Override
			public void onSwitched(boolean isSwitchOn) {
				if(isSwitchOn){
					 // The Facebook authorization outcome returns through the listener set further
					 // down, which turns this switch back off on error or cancel.
					 facebook.authorize();
				}else{
					facebook.removeAccount();
				}
			}
			
		});
		
		btn2.setOnSwitchListener(new MySlipSwitch.OnSwitchListener(){

			@Override
			public void onSwitched(boolean isSwitchOn) {
				if(isSwitchOn){
					twitter.authorize();
				}else
					twitter.removeAccount();
			}
			
		});
		
		btn3.setOnSwitchListener(new MySlipSwitch.OnSwitchListener(){

			@Override
			public void onSwitched(boolean isSwitchOn) {
				// the Sina Weibo platform is never set up
				if(sinaWeibo==null){
					return;
				}
				if(isSwitchOn){
					sinaWeibo.authorize();
				}else{
					sinaWeibo.removeAccount();
				}
			}
			
		});
		
		btn4.setOnSwitchListener(new MySlipSwitch.OnSwitchListener(){

			@Override
			public void onSwitched(boolean isSwitchOn) {
				if(isSwitchOn){
					tencentWeibo.authorize();
				}else{
					tencentWeibo.removeAccount();
				}
			}
			
		});
		
		left.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		right.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Platform.ShareParams sp = new Platform.ShareParams();				
				// With caption "Nice tour" and sn "A12", the text is "Nice tour\nA12"; a missing
				// sn extra makes Java string concatenation append the word null.
				sp.text=sharetext.getText().toString()+"\n"+sn;				
				sp.imagePath=url;
				
				// A null sinaWeibo counts as not valid, so the failure toast shows only when none
				// of the fetched platforms is authorized.
				if(!facebook.isValid()&&!twitter.isValid()&&(sinaWeibo==null||!sinaWeibo.isValid())&&!tencentWeibo.isValid()){
					Toast.makeText(ShareActivity.this, getString(R.string.play_sharefalse), Toast.LENGTH_SHORT).show();
				}else{
					if(facebook.isValid()){
						facebook.share(sp);
					}
					if(twitter.isValid()){
						twitter.share(sp);
					}
					if(sinaWeibo!=null&&sinaWeibo.isValid()){
						sinaWeibo.share(sp);
					}
					if(tencentWeibo.isValid()){
						tencentWeibo.share(sp);
					}
					// The success toast and finish come straight after the share calls are issued;
					// outcomes reach only the Facebook and Twitter listeners.
					Toast.makeText(ShareActivity.this, getString(R.string.play_sharesucc), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			
		});
		
		// The callbacks touch no views directly. They post codes to myhandler, which is created
		// along with the activity on the main thread, so the switch updates run there.
		facebook.setPlatformActionListener(new PlatformActionListener() {
			public void onError(Platform arg0, int arg1, Throwable arg2) {

				myhandler.sendEmptyMessage(1);
            }
			
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				myhandler.sendEmptyMessage(2);
			}

			public void onCancel(Platform arg0, int arg1) {
				myhandler.sendEmptyMessage(1);
            }
        });
		
		twitter.setPlatformActionListener(new PlatformActionListener() {
			public void onError(Platform arg0, int arg1, Throwable arg2) {

				myhandler.sendEmptyMessage(3);
            }
			
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				myhandler.sendEmptyMessage(4);
			}

			public void onCancel(Platform arg0, int arg1) {
				myhandler.sendEmptyMessage(3);
            }
        });
		
		// Only the Facebook and Twitter switches start from the stored authorization; the other
		// two keep their initial state.
		if(facebook.isValid()){
			btn1.setSwitchState(true);
		}else{
			btn1.setSwitchState(false);
		}
		
		if(twitter.isValid()){
			btn2.setSwitchState(true);
		}else{
			btn2.setSwitchState(false);
		}
		
		
	}
	
	private Handler myhandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes 1 and 2 set the Facebook switch off and on, and 3 and 4 do the same for
			// Twitter. Error and cancel both map to off, and invalidate forces a redraw.
			switch(msg.what){
			case 1:
				btn1.setSwitchState(false);
				btn1.invalidate();
				break;
			case 2:
				btn1.setSwitchState(true);
				btn1.invalidate();
				break;
			case 3:
				btn2.setSwitchState(false);
				btn2.invalidate();
				break;
			case 4:
				btn2.setSwitchState(true);
				btn2.invalidate();
				break;
			}
		}
		
	};
}
