/*
 * A full-screen help pager that decodes five images from assets into image views inside a
 * ScrollLayout. It sizes an IndictorView to the page count and screen width, and places a button
 * that starts MainTab and closes this screen. The most recent instance is kept in a static field
 * for getInstance. onDestroy recycles the five decoded bitmaps and detaches them from their views.
 */
package com.weltaria.photo4nex.more;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weltaria.photo4nex.MainTab;
import com.weltaria.photo4nex.R;

import java.io.IOException;
import java.io.InputStream;

public class HelpActivity extends Activity{

	private ScrollLayout scrollLalyout;
    private IndictorView indictorView;
    private static HelpActivity objSingleton;// 单例对象
    private AssetManager assets = null;
    private ImageView imagev1;
    private ImageView imagev2;
    private ImageView imagev3;
    private ImageView imagev4;
    private ImageView imagev5;
    
    public Button button1;
    
    /**
     * Returns the instance stored by the latest onCreate, or null before any onCreate has run.
     */
    public static HelpActivity getInstance() {
		return objSingleton;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView, so this order is required.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
    	WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	objSingleton = this;
    	setContentView(R.layout.activity_help);
    	// An IOException from any asset stops initView at that point, skipping the later images,
    	// the indicator setup and the button listener. The exception is only printed.
    	try {
    		assets = getAssets();// 获取资源管理器
	    	this.initView();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    private void initView() throws IOException {
        scrollLalyout = (ScrollLayout) findViewById(R.id.scorllView);
        indictorView = (IndictorView) findViewById(R.id.indictorView);
        
        button1 = (Button) findViewById(R.id.button1);
        imagev1 = (ImageView) findViewById(R.id.imagev1);
		imagev2 = (ImageView) findViewById(R.id.imagev2);
		imagev3 = (ImageView) findViewById(R.id.imagev3);
		imagev4 = (ImageView) findViewById(R.id.imagev4);
		imagev5 = (ImageView) findViewById(R.id.imagev5);
		
		imagev1.setImageBitmap(getAssets("help_1.jpg"));
		imagev2.setImageBitmap(getAssets("help_2.jpg"));
		imagev3.setImageBitmap(getAssets("help_3.jpg"));
		imagev4.setImageBitmap(getAssets("help_4.jpg"));
		imagev5.setImageBitmap(getAssets("help_5.jpg"));
		
		Display display = getWindowManager().getDefaultDisplay();  

        // One dot per child of the scroll layout, spread across the full display width.
        indictorView.init(scrollLalyout.getChildCount(),display.getWidth());
        int height = getWindowManager().getDefaultDisplay().getHeight();
        RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
        // Margins are fractions of the display height. At 1920 px, top is 1152 and bottom is 480,
        // which leaves the button a 288 px band if its parent spans the display.
        int top = (int) (height * 0.6);
        int bottom = (int) (height * 0.25);
        params1.setMargins(0, top, 0, bottom);
        button1.setLayoutParams(params1);
        button1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				
				Intent i=new Intent(HelpActivity.this,MainTab.class);
				startActivity(i);
				HelpActivity.this.finish();
			}
        });
        // Links the indicator to the scroll layout after the indicator has been given its count
        // and width.
        scrollLalyout.setIndictorView(indictorView);
    }
    
    
    protected void onDestroy() {
    	
		// Each image view must hold the BitmapDrawable set in initView for these casts to succeed.
		BitmapDrawable bd1 = (BitmapDrawable)imagev1.getDrawable();
    	bd1.getBitmap().recycle();
		BitmapDrawable bd2 = (BitmapDrawable)imagev2.getDrawable();
    	bd2.getBitmap().recycle();
		BitmapDrawable bd3 = (BitmapDrawable)imagev3.getDrawable();
    	bd3.getBitmap().recycle();
		BitmapDrawable bd4 = (BitmapDrawable)imagev4.getDrawable();
    	bd4.getBitmap().recycle();
		BitmapDrawable bd5 = (BitmapDrawable)imagev5.getDrawable();
    	bd5.getBitmap().recycle();
		
		imagev1.setImageResource(0);
		imagev2.setImageResource(0);
		imagev3.setImageResource(0);
		imagev4.setImageResource(0);
		imagev5.setImageResource(0);
		
		System.gc();
		
		super.onDestroy();
	}
    
    /**
     * Overloads Context.getAssets with a String parameter. It reads through the field set in
     * onCreate, so it must not run before that. BitmapFactory.decodeStream returns null if the
     * data cannot be decoded.
     */
    public Bitmap getAssets(String fileName) throws IOException
	{
		InputStream is = assets.open(fileName);
		Bitmap bmp = null;

		bmp = BitmapFactory.decodeStream(is);
		is.close();
		return bmp;
	}
}
