/*
 * Wraps the account and gallery web actions behind one method each. Every method packs its
 * arguments into a map of string keys and values and hands it, with an action name, to the one
 * HttpChannel the instance creates, then returns whatever that channel returns. Ints such as
 * DoAccountID become decimal text through String.valueOf. Most signed-in actions send DoAccountID
 * and ByAccountId set to the same id, plus UserKey. No state is kept between calls other than the
 * channel, so calls can come in any order, but the methods that take a caller's Map write into
 * that map instead of a copy.
 */
package com.weltaria.photo4nex.utils;

import java.util.HashMap;
import java.util.Map;

public class AccountService {
	/**
	 * Created once in the constructor and shared by every request this instance sends.
	 */
	private HttpChannel httpChannel;

	public AccountService() {
		httpChannel = new HttpChannel();
	}

	/**
	 * The password goes out as passed in, next to a fixed IsMD5 value of "0"; the result is
	 * whatever post returns for the Login action.
	 */
	public IResult login(String userName, String password) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Account", userName);
		parameters.put("IsMD5", "0");
		parameters.put("PassWord", password);

		return httpChannel.post("Login", parameters);
	}

	/**
	 * Same key layout as login plus NickName, with the account string under the key Account.
	 */
	public IResult register(String account, String nickname, String password) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Account", account);
		parameters.put("IsMD5", "0");
		parameters.put("NickName", nickname);
		parameters.put("PassWord", password);

		return httpChannel.post("Register", parameters);
	}

	/**
	 * Only the email is sent; this action takes no account id or UserKey.
	 */
	public IResult getPassword(String email) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Email", email);
		return httpChannel.post("ForgotPassword", parameters);
	}

	/**
	 * doAccountID is sent as its decimal text, so 42 becomes "42"; unlike most later actions, no
	 * ByAccountId key is added.
	 */
	public IResult updateProfile(String nickName, int doAccountID,
			String userKey) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("NickName", nickName);

		parameters.put("DoAccountID", String.valueOf(doAccountID));
		parameters.put("UserKey", userKey);

		return httpChannel.post("EditProfile", parameters);
	}

	// 更新用户头像
	public IResult updatePhoto(FormFile formFile, int doAccountID,
			String userKey) {
		Map<String, String> parameters = new HashMap<String, String>();

		parameters.put("DoAccountID", String.valueOf(doAccountID));
		parameters.put("UserKey", userKey);

		// A null formFile is passed on as a null array, not an empty one, so the three-argument
		// post gets null files and only the two text parameters.
		FormFile[] formFiles = null;
		if (formFile != null) {
			formFiles = new FormFile[] { formFile };
		}
		return httpChannel.post("EditPhoto", parameters, formFiles);
	}

	// 激活镜头接口
	public IResult activate(String activateId, int doAccountID, String userKey) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("lenscode", activateId);
		// LensType is always the fixed text "200"; only the code, account id and key vary between
		// calls.
		parameters.put("LensType", "200");
		parameters.put("DoAccountID", String.valueOf(doAccountID));
		parameters.put("UserKey", userKey);

		return httpChannel.post("lenscode_activate", parameters);
	}

	// 检测App新版本
	public IResult update(String AppVersion) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("AppVersion", AppVersion);
		// AppName is fixed to "p4n", so the check always pairs that name with the caller's version
		// string.
		parameters.put("AppName", "p4n");
		return httpChannel.post("AppNewVersion", parameters);
	}

	// 获取全景列表
	public IResult getPanolist(int DoAccountID, int Pageindex, int Pagesize) {
		// Page size and index come straight from the caller, while the order is fixed to ShootTime
		// descending.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("Pagesize", String.valueOf(Pagesize));
		parameters.put("Pageindex", String.valueOf(Pageindex));
		parameters.put("OrderBy", "ShootTime");
		parameters.put("OrderByType", "desc");
		return httpChannel.post("GalleryList", parameters);
	}

	public IResult getMyPanolist(int DoAccountID, String UserKey) {
		// Unlike getPanolist, paging is fixed here: Pagesize "0" and Pageindex "1" are always sent
		// with IsVideo "0", and the one id fills both DoAccountID and ByAccountId.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("ByAccountId", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		parameters.put("IsVideo", "0");
		parameters.put("Pagesize", "0");
		parameters.put("Pageindex", "1");
		parameters.put("OrderBy", "ShootTime");
		parameters.put("OrderByType", "desc");
		return httpChannel.post("MyGalleryList", parameters);
	}

	// 获取我的Tour列表
	public IResult getMyTourlist(int DoAccountID, String UserKey) {
		// Same fixed paging and ordering as getMyPanolist but without IsVideo, posted to
		// MyTourList.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("ByAccountId", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		parameters.put("Pagesize", "0");
		parameters.put("Pageindex", "1");
		parameters.put("OrderBy", "ShootTime");
		parameters.put("OrderByType", "desc");
		return httpChannel.post("MyTourList", parameters);
	}

	// 分页获取Tour列表
	public IResult getTourlist(int DoAccountID, String UserKey, String loading) {

		Map<String, String> parameters = new HashMap<String, String>();

		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("ByAccountId", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		// Page size is fixed at 10, and loading is sent unchanged as Pageindex, so it must already
		// be a page number in text form.
		parameters.put("Pagesize", "10");
		parameters.put("Pageindex", loading);
		parameters.put("OrderBy", "ShootTime");
		parameters.put("OrderByType", "desc");
		return httpChannel.post("TourList", parameters);
	}

	// 全景信息同步接口
	public IResult SyncPano(Map json, int DoAccountID, String UserKey) {

		// Writes into the caller's own map: after the call json also holds DoAccountID,
		// ByAccountId and UserKey, replacing any values it had under those keys.
		json.put("DoAccountID", String.valueOf(DoAccountID));
		json.put("ByAccountId", String.valueOf(DoAccountID));
		json.put("UserKey", UserKey);
		return httpChannel.post("CreatePanoInfo", json);
	}

	// TOUR信息同步接口
	public IResult SyncTour(Map set, int DoAccountID, String UserKey) {
		// Like SyncPano, this adds the three account keys to the caller's own map before posting
		// it.
		set.put("DoAccountID", String.valueOf(DoAccountID));
		set.put("ByAccountId", String.valueOf(DoAccountID));
		set.put("UserKey", UserKey);
		return httpChannel.post("CreateTourInfo", set);
	}

	// TOUR信息同步接口
	public IResult SyncData(int DoAccountID, String UserKey, String data) {

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("ByAccountId", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		// data is passed through as one Data value; nothing here builds or checks its content.
		parameters.put("Data", data);

		return httpChannel.post("TourUploadBatch", parameters);
	}

	// TOUR修改接口
	public IResult EditTour(Map set, int DoAccountID, String UserKey) {
		// Shares the EditTourInfo action with EditTour2; here the caller supplies any tour fields
		// in its own map, which gains the three account keys.
		set.put("DoAccountID", String.valueOf(DoAccountID));
		set.put("ByAccountId", String.valueOf(DoAccountID));
		set.put("UserKey", UserKey);
		return httpChannel.post("EditTourInfo", set);
	}

	/**
	 * TOUR修改接口
	 * 
	 * @param DoAccountID
	 * @param UserKey
	 * @param tourID
	 * @param name
	 * @param isPublic
	 * @return
	 */
	public IResult EditTour2(int DoAccountID, String UserKey, String tourID,
			String name, String isPublic) {
		// Builds a fresh map, so no caller object is changed; the id goes under the key tourID and
		// visibility under IsPublic as the given string.
		Map<String, String> set = new HashMap<String, String>();
		set.put("DoAccountID", String.valueOf(DoAccountID));
		set.put("ByAccountId", String.valueOf(DoAccountID));
		set.put("UserKey", UserKey);
		set.put("tourID", tourID);
		set.put("TourName", name);
		set.put("IsPublic", isPublic);
		return httpChannel.post("EditTourInfo", set);
	}

	// 删除全景接口
	public IResult DeletePano(int DoAccountID, String UserKey, String PanoID) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("ByAccountId", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		parameters.put("PanoID", PanoID);
		return httpChannel.post("DeletePano", parameters);
	}

	// TOUR删除接口
	public IResult DeleteTour(int DoAccountID, String UserKey, String TourID) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("ByAccountId", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		parameters.put("TourID", TourID);
		return httpChannel.post("DeleteTour", parameters);
	}

	// 获得TOUR基础信息接口
	public IResult GetTourInfo(int DoAccountID, String UserKey, String TourSN) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("ByAccountId", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		// The tour is looked up by its TourSN value, not a TourID, through the TourPanoData
		// action.
		parameters.put("TourSN", TourSN);
		return httpChannel.post("TourPanoData", parameters);
	}

	// 获得Pano基础信息接口
	public IResult GetPanoInfo(int DoAccountID, String UserKey, String PanoID) {

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("ByAccountId", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		parameters.put("PanoID", PanoID);
		return httpChannel.post("PanoInfo", parameters);
	}

	/**
	 * 修改Tour中图片的顺序
	 * 
	 * @param DoAccountID
	 * @param UserKey
	 * @param TourID
	 * @param PanoList
	 * @return
	 */
	public IResult UpdateTourPano(int DoAccountID, String UserKey,
			String TourID, String PanoList) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("ByAccountId", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		parameters.put("TourID", TourID);
		// PanoList is sent as one string, so the new order is whatever text the caller built.
		parameters.put("PanoList", PanoList);
		return httpChannel.post("UpdateTourPano", parameters);
	}

	// 上传接口
	public String uploadPano(Map json, int DoAccountID, String url) {
		// Unlike the other methods this posts to a caller-given url through the other post
		// overload and returns its String result; only DoAccountID is added to the caller's map,
		// with no UserKey.
		json.put("DoAccountID", String.valueOf(DoAccountID));
		return httpChannel.post(json, url);
	}

	// TOUR/PANO 浏览次数接口
	public IResult PanoCount(String PanoID, int DoAccountID, String UserKey) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("ID", PanoID);
		// Type "0" here and "1" in TourCount are the only difference between the two requests to
		// the same action.
		parameters.put("Type", "0");
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		return httpChannel.post("updatetourandpanovisitcount", parameters);
	}

	public IResult TourCount(String TourID, int DoAccountID, String UserKey) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("ID", TourID);
		parameters.put("Type", "1");
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		return httpChannel.post("updatetourandpanovisitcount", parameters);
	}

	// 创建全景ID接口
	public IResult createid(int DoAccountID, String LocalPanoID) {
		// No UserKey is sent here; the local id goes out with IsVideo fixed to "0".
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("LocalPanoID", LocalPanoID);
		parameters.put("IsVideo", "0");
		return httpChannel.post("CreatePanoID", parameters);
	}

	// 修改全景信息接口
	public IResult updatePanoif(int DoAccountID, String UserKey, String PanoID,
			String PanoName, String PanoDetail, String IsPublic) {
		// Each argument is put into the map as given, null included, and IsVideo is fixed to "0".
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DoAccountID", String.valueOf(DoAccountID));
		parameters.put("UserKey", UserKey);
		parameters.put("PanoID", PanoID);
		parameters.put("PanoName", PanoName);
		parameters.put("PanoDetail", PanoDetail);
		parameters.put("IsPublic", IsPublic);
		parameters.put("IsVideo", "0");

		return httpChannel.post("EditPanoInfo", parameters);
	}
}
