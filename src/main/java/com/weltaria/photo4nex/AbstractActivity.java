/*
 * Base activity that gives its subclasses the application object, a toast helper that can be
 * called from any thread, storage of the account in the local database, and analytics session
 * hooks. saveAccount(String) parses the JSON into the application object and then calls
 * saveAccount(boolean). That overload copies the application's account getters into one
 * ContentValues and inserts or updates the user row. Subclasses must call super.onCreate before
 * touching app.
 */
package com.weltaria.photo4nex;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltaria.photo4nex.entity.TestGson;
import com.weltaria.photo4nex.utils.ApplicationException;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

public class AbstractActivity extends Activity {
	
	/**
	 * Assigned in onCreate by casting getApplication(), so it stays null until super.onCreate
	 * runs, and the cast throws ClassCastException if the application is another class.
	 */
	protected JtApplication app;
	
	/**
	 * Holds the most recent toast; each call to toast replaces it without cancelling the one shown
	 * before.
	 */
	protected Toast toast = null;
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that builds
	 * the activity, and posted runnables run there.
	 */
	protected final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (JtApplication)getApplication();
    }
     
    /**
     * Posting through handler lets background threads call this, since the Toast is built and
     * shown on the handler's thread, long and centred.
     */
    public void toast(final String mess){
    	final AbstractActivity activity = AbstractActivity.this;
    	handler.post(new Runnable() {
			@Override
			public void run() {
				toast = Toast.makeText(activity, mess, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
    }
    /**
     * Order matters: the parsed object goes on the application before the row is written. If the
     * data does not parse or the database write throws, the online, login and reflash flags stay
     * as they were and the caller gets the exception.
     */
    protected void saveAccount(String data) {
        try {
        Gson gson = new Gson(); 
        TestGson test=gson.fromJson(data, TestGson.class);
        app.setGs(test);
		
		// The boolean is not read; it only selects the overload that writes the row from the
		// fields setGs has just filled.
		saveAccount(true);
		app.setOnline(true);
		app.setLogin(false);
		app.setReflash(true);
        } catch (Exception e) {
			Log.i("mwh", "mwh Exception =" + e.toString());
			// saveAccount(String) declares no checked exceptions, so ApplicationException must be
			// unchecked to be thrown here.
			throw new ApplicationException("The account could not be saved", e);
		}
	}
    
   protected void saveAccount(boolean bool) throws JSONException{
	   ContentValues values = new ContentValues();
       values.put("PanoCount",app.getPanoCount());
       values.put("TourCount",app.getTourCount());
       values.put("ViewCount",app.getViewCount());
       values.put("FollowerCount",app.getFollowerCount());
       values.put("AccountID",app.getAccountID());
       values.put("NickName",app.getNickName());
       values.put("ContactEmail",app.getContactEmail());
       // The flag is stored as the integer 1 or 0.
       if(app.getHasLensCode()){
    	   values.put("HasLensCode",1);
       }else{
    	   values.put("HasLensCode",0);
       }
       values.put("LensCode",app.getCameraLensList()); 
       values.put("NewCommentCount",app.getNewCommentCount());
       values.put("Country",app.getCountry());
       values.put("ZipCode",app.getZipCode());
       values.put("Photo",app.getPhoto());
       values.put("City",app.getCity());
       values.put("NewFollowerCount",app.getNewFollowerCount());
       values.put("State",app.getState());
       values.put("Email",app.getEmail());
       values.put("Address",app.getAddress());
       values.put("Gender",app.getGender());
       values.put("FollowingCount",app.getFollowingCount());
       values.put("Mobile",app.getMobile());
       values.put("PushToken",app.getPushToken());
       values.put("Intro",app.getIntro());
       values.put("Version",app.getVersion());
       values.put("UserKey",app.getUserKey());
       values.put("PanoLogoType",app.getPanoLogoType());
       values.put("PanoLogoUrl",app.getPanoLogoUrl());
       
       DatabaseHelper helper = new DatabaseHelper(getApplicationContext());  
       helper.getReadableDatabase();    
       Cursor c = helper.queryUser();//读取数据库中的用户信息
       // An empty user query means no row exists yet, so it is inserted; if any row is returned
       // the values go through updateUser instead.
       if(c.getCount() == 0){
       helper.insertUser(values);
       }else{
      helper.updateUser(values);
       }
       helper.close();
       c.close();
   }

	
  
   @Override
   protected void onResume() {
      super.onResume();
      // Starts the Umeng analytics session for this screen; onPause ends it, so the two calls stay
      // paired.
      MobclickAgent.onResume(this);
   }

   @Override
   protected void onPause() {
      super.onPause();
      MobclickAgent.onPause(this);
   }
}
