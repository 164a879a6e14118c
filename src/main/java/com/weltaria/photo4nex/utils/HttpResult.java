/*
 * Parses a server reply of the form {RetState, Msg, Data} into a status code, a message and a
 * wrapped payload. The constructor reads all three fields. Data becomes a JsonResult for an object
 * or a JsonListResult for an array, and otherwise result stays null. The status predicates compare
 * RetState with the four constants, so any other code makes all four false.
 */
package com.weltaria.photo4nex.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResult implements IResult {
	
	public static final int ERROR = 2;
	
	public static final int FAIL = 0;

	public static final int SUCCESS = 1;
	
	public static final int ERROR_USERKEY = 3;

	private int retState;
	
	private String message;
	
	private String lens;
	
	private Object bean;
	private String array;
	
	private JsonResult result;
	
	public HttpResult(String res) throws DataAccessException {
		try {
			JSONObject json = new JSONObject(res);

			// getInt, getString and get throw JSONException when a key is missing, which surfaces
			// as DataAccessException, so a reply without Data fails even when RetState is present.
			retState = json.getInt("RetState");
			message = json.getString("Msg");
			
			array = json.get("Data").toString();
			Log.i("HttpResult data", array);
			Object data = json.get("Data");
			// A JSON null arrives as JSONObject.NULL, whose toString is "null". That case, like a
			// string or number Data, leaves result null.
			if (data != null && !data.toString().equals("null")) {
				if (data instanceof JSONObject) {

					result = new JsonResult((JSONObject)data);

				}
				else if (data instanceof JSONArray) {

					result = new JsonListResult((JSONArray)data);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
		
	}

	public int getRetState() {
		return retState;
	}
	
	public boolean isSuccess(){
		return retState == SUCCESS;
	}
	public boolean isFail(){
		return retState == FAIL;
	}
	public boolean isError(){
		return retState == ERROR;
	}
	public boolean isUserKeyError(){
		return retState == ERROR_USERKEY;
	}

	public String getMessage() {
		return message;
	}
	
	public String getAppNew(){
		return lens;
	}
	
	 public String getJsonArray(){
		 
		 return array;
	 }

	public String toString() {
		return result != null ? result.toString() : "null";
	}

	public JsonResult getData(){
		return result;
	}

}
