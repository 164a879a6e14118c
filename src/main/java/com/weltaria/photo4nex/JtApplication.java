/*
 * Holds state for the whole app process: the online, login, camera and refresh flags, location
 * strings and a TestGson profile object that most getters and setters pass straight through to.
 * onCreate creates the profile first, because every delegating accessor dereferences it. When the
 * "auto" preference is true, it then loads the last stored user row through saveAccount and marks
 * the session online and logged in. saveAccount reads that row column by column into the profile.
 * Other screens read the profile through these accessors, for example CameraSingleActivity taking
 * the account ID, nickname and coordinates for a capture record.
 */
package com.weltaria.photo4nex;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.weltaria.photo4nex.entity.CodeLens;
import com.weltaria.photo4nex.entity.TestGson;
import com.weltaria.photo4nex.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class JtApplication extends Application {
	/**
	 * Starts false, so the auto check in onCreate passes on a fresh process.
	 */
	boolean online;
	/**
	 * Profile object behind most accessors; it must be non-null before any of them is called, and
	 * setGs can replace it wholesale.
	 */
	TestGson gs;
	boolean reflash, isCamera, isLogin;
	/**
	 * Kept here rather than in the profile, so saveAccount does not restore them;
	 * CameraSingleActivity stores them as GisX and GisY.
	 */
	String lat, lng;

	public void onCreate() {
		super.onCreate();
		if (gs == null) {
			gs = new TestGson();
		}
		SharedPreferences sp = getSharedPreferences("com.weltaria.photo4nex",MODE_PRIVATE);
		boolean auto = sp.getBoolean("auto", false);
		// Restoring happens only when auto login is enabled and the session is not already online.
		if (auto==true&&online!=true) {
			saveAccount();
			setOnline(true);
			setLogin(true);
		}
	}

	/**
	 * Reads rather than writes: it copies the last row returned by queryUser into the profile, and
	 * does nothing to the profile when the cursor is empty.
	 */
	public void saveAccount() {
		DatabaseHelper helper = new DatabaseHelper(
				this.getApplicationContext());
		helper.getReadableDatabase();
		Cursor c = helper.queryUser();
		// moveToLast picks the final row, so with several stored users the last one wins; on an
		// empty cursor it returns false and every field keeps its earlier value.
		if (c.moveToLast()) {
			setPanoCount(c.getInt(c.getColumnIndex("PanoCount")));
			setTourCount(c.getInt(c.getColumnIndex("TourCount")));
			setViewCount(c.getInt(c.getColumnIndex("ViewCount")));
			setFollowerCount(c.getInt(c.getColumnIndex("FollowerCount")));
			setAccountID(c.getInt(c.getColumnIndex("AccountID")));
			setNickName(c.getString(c.getColumnIndex("NickName")));
			setContactEmail(c.getString(c.getColumnIndex("ContactEmail")));
			// Any nonzero stored value counts as having a lens code.
			int i = c.getInt(c.getColumnIndex("HasLensCode"));
			if (i == 0) {
				setHasLensCode(false);
			} else {
				setHasLensCode(true);
			}
			// Replaces the lens list with a single entry built from the row's LensCode column.
			List<CodeLens> list=new ArrayList<CodeLens>();
			CodeLens code=new CodeLens();
			code.setLensType(c.getString(c.getColumnIndex("LensCode")));
			list.add(code);
			setCameraLensList(list);
			setNewCommentCount(c.getInt(c.getColumnIndex("NewCommentCount")));
			setCountry(c.getString(c.getColumnIndex("Country")));
			setZipCode(c.getString(c.getColumnIndex("ZipCode")));
			setPhoto(c.getString(c.getColumnIndex("Photo")));
			setCity(c.getString(c.getColumnIndex("City")));
			setNewFollowerCount(c.getInt(c.getColumnIndex("NewFollowerCount")));
			setState(c.getString(c.getColumnIndex("State")));
			setEmail(c.getString(c.getColumnIndex("Email")));
			setAddress(c.getString(c.getColumnIndex("Address")));
			setGender(c.getString(c.getColumnIndex("Gender")));
			setFollowingCount(c.getInt(c.getColumnIndex("FollowingCount")));
			setMobile(c.getString(c.getColumnIndex("Mobile")));
			setPushToken(c.getString(c.getColumnIndex("PushToken")));
			setIntro(c.getString(c.getColumnIndex("Intro")));
			setVersion(c.getString(c.getColumnIndex("Version")));
			setUserKey(c.getString(c.getColumnIndex("UserKey")));
			setPanoLogoType(c.getInt(c.getColumnIndex("PanoLogoType")));
			setPanoLogoUrl(c.getString(c.getColumnIndex("PanoLogoUrl")));

		}
		// The cursor is closed before the helper that opened its database.
		c.close();
		helper.close();

	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public TestGson getGs() {
		return gs;
	}

	public void setGs(TestGson gs) {
		this.gs = gs;
	}

	public void setNickName(String name) {
		gs.setNickName(name);
	}

	public void setEmail(String em) {
		gs.setEmail(em);
	}

	public String getNickName() {
		return gs.getNickName();
	}

	public String getEmail() {
		return gs.getEmail();
	}

	public String getPhoto() {
		return gs.getPhoto();
	}

	public void setPhoto(String photo) {
		gs.setPhoto(photo);
	}

	/**
	 * Reads the same profile value as getHasLensCode but returns a primitive.
	 */
	public boolean getLens() {
		return gs.getHasLensCode();
	}

	public void setLens(boolean bool) {
		gs.setHasLensCode(bool);
	}

	public int getPanoCount() {
		return gs.getPanoCount();
	}

	public void setPanoCount(int panoCount) {
		gs.setPanoCount(panoCount);
	}

	public int getFollowerCount() {
		return gs.getFollowerCount();
	}

	public void setFollowerCount(int followerCount) {
		gs.setFollowerCount(followerCount);
	}

	public int getAccountID() {
		return gs.getAccountID();
	}

	public void setAccountID(int accountID) {
		gs.setAccountID(accountID);
	}

	public String getContactEmail() {
		return gs.getContactEmail();
	}

	public void setContactEmail(String contactEmail) {
		gs.setContactEmail(contactEmail);
	}

	public int getNewCommentCount() {
		return gs.getNewCommentCount();
	}

	public void setNewCommentCount(int newCommentCount) {
		gs.setNewCommentCount(newCommentCount);
	}

	public String getCountry() {
		return gs.getCountry();
	}

	public void setCountry(String country) {
		gs.setCountry(country);
	}

	public String getZipCode() {
		return gs.getZipCode();
	}

	public void setZipCode(String zipCode) {
		gs.setZipCode(zipCode);
	}

	public String getCity() {
		return gs.getCity();
	}

	public void setCity(String city) {
		gs.setCity(city);
	}

	public int getNewFollowerCount() {
		return gs.getNewFollowerCount();
	}

	public void setNewFollowerCount(int newFollowerCount) {
		gs.setNewFollowerCount(newFollowerCount);
	}

	public String getState() {
		return gs.getState();
	}

	public void setState(String state) {
		gs.setState(state);
	}

	public String getAddress() {
		return gs.getAddress();
	}

	public void setAddress(String address) {
		gs.setAddress(address);
	}

	public String getGender() {
		return gs.getGender();
	}

	public void setGender(String gender) {
		gs.setGender(gender);
	}

	public int getFollowingCount() {
		return gs.getFollowingCount();
	}

	public void setFollowingCount(int followingCount) {
		gs.setFollowingCount(followingCount);
	}

	public String getMobile() {
		return gs.getMobile();
	}

	public void setMobile(String mobile) {
		gs.setMobile(mobile);
	}

	public String getLensCode() {
		return gs.getLensCode();
	}

	public void setLensCode(String lensCode) {
		gs.setLensCode(lensCode);
	}

	public Boolean getHasLensCode() {
		return gs.getHasLensCode();
	}

	public void setHasLensCode(Boolean hasLensCode) {
		gs.setHasLensCode(hasLensCode);
	}

	public String getPushToken() {
		return gs.getPushToken();
	}

	public void setPushToken(String pushToken) {
		gs.setPushToken(pushToken);
	}

	public String getIntro() {
		return gs.getIntro();
	}

	public void setIntro(String intro) {
		gs.setIntro(intro);
	}

	public String getVersion() {
		return gs.getVersion();
	}

	public void setVersion(String version) {
		gs.setVersion(version);
	}

	public String getUserKey() {
		return gs.getUserKey();
	}

	public void setUserKey(String userKey) {
		gs.setUserKey(userKey);
	}

	public boolean isHotmini() {
		return gs.isHotmini();
	}

	public void setHotmini(boolean hotmini) {
		gs.setHotmini(hotmini);
	}

	public boolean isLm360() {
		return gs.isLm360();
	}

	public void setLm360(boolean lm360) {
		gs.setLm360(lm360);
	}

	/**
	 * Location is set by callers and is not loaded from the database.
	 */
	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public int getTourCount() {
		return gs.getTourCount();
	}

	public void setTourCount(int tourCount) {
		gs.setTourCount(tourCount);
	}

	public int getViewCount() {
		return gs.getViewCount();
	}

	public void setViewCount(int viewCount) {
		gs.setViewCount(viewCount);
	}

	public int getPanoLogoType() {
		return gs.getPanoLogoType();
	}

	public void setPanoLogoType(int panoLogoType) {
		gs.setPanoLogoType(panoLogoType);
	}

	public String getPanoLogoUrl() {
		return gs.getPanoLogoUrl();
	}

	public void setPanoLogoUrl(String panoLogoUrl) {
		gs.setPanoLogoUrl(panoLogoUrl);
	}

	/**
	 * Returns a String although the setter takes a list; the conversion is done by TestGson.
	 */
	public String getCameraLensList() {
		return gs.getCameraLensList();
	}

	public void setCameraLensList(List<CodeLens> cameraLensList) {
		gs.setCameraLensList(cameraLensList);
	}

	public boolean isReflash() {
		return reflash;
	}

	public void setReflash(boolean reflash) {
		this.reflash = reflash;
	}

	public boolean isCamera() {
		return isCamera;
	}

	/**
	 * CameraSingleActivity.onClose sets this to true after saving a capture.
	 */
	public void setCamera(boolean isCamera) {
		this.isCamera = isCamera;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

}
