package com.weltaria.photo4nex.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONObject and reads values by key or dotted path, returning nested objects as new
 * JsonResult wrappers and arrays as JsonListResult. Each typed getter calls getData and casts its
 * result. getData walks the path one segment at a time, and JSONException is turned into
 * DataAccessException at the getter.
 */
public class JsonResult {
	private JSONObject data;
	
	private Object bean;
	
	/**
	 * Cache of wrapped arrays, filled by getData for arrays found at any depth of this object's
	 * paths.
	 */
	private Map<JSONArray, JsonResult> arrayMap;
	
	public JsonResult(JSONObject data) {
		this.data = data;
	}

	public JsonResult() {
	}

	/**
	 * Returns null for a missing key or JSON null, a JsonResult for an object, a JsonListResult
	 * for an array, and the raw value otherwise.
	 */
	public Object get(String name) throws DataAccessException{
		try {
			return getData(name, data);
		} catch (JSONException e) {

			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}

	public Integer getInt(String name) throws DataAccessException {
		try {
			// The cast follows the type the parser produced. For example, 1.5 is parsed as a
			// Double, so getInt on it throws ClassCastException, which is not wrapped in
			// DataAccessException. getLong, getFloat and getDouble take any number.
			return (Integer)getData(name, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}

	public String toString() {
		return data.toString();
	}

	public Long getLong(String name) throws DataAccessException {
		try {
			// Any Number is accepted, and longValue truncates, so 1.5 gives 1; a string value
			// throws ClassCastException.
			Number value = (Number)getData(name, data);
			return value != null ? value.longValue() : null;
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}
	public String getUrl(String name) throws DataAccessException {
		String value = getString(name);
		// Removes every backslash from the string, so a\b becomes ab; a null value stays null.
		return value!=null ? value.replace("\\", "") : null;
	}
	public Float getFloat(String name) throws DataAccessException {
		try {
			Number value = (Number)getData(name, data);
			return value != null ? value.floatValue() : null;
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}

	public Double getDouble(String name) throws DataAccessException {
		try {
			Number value = (Number)getData(name, data);
			return value != null ? value.doubleValue() : null;
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}

	public String getString(String name) throws DataAccessException {
		try {
			// A number or boolean at the key throws ClassCastException rather than being
			// converted.
			return (String)getData(name, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}

	public Boolean getBoolean(String name) throws DataAccessException{
		try {
			return  (Boolean)getData(name, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}
	
	
	public JsonListResult getList(String name) throws DataAccessException{
		try {
			// Throws ClassCastException if the key holds an object or a scalar instead of an
			// array.
			return  (JsonListResult)getData(name, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}
	
	// Resolves dotted keys ("a.b.c") through nested objects; arrays are cached as JsonListResult
	protected Object getData(String name,JSONObject data) throws JSONException{
		Object result = null;
		if (data != null){
			int index = name.indexOf(".");
			if (index==-1){
				// isNull is true both for a missing key and for an explicit JSON null, so both
				// cases return null.
				if (!data.isNull(name)){
					result = data.get(name);
					if (result instanceof JSONArray){
						// The first array lookup creates the map and skips the cache read. Later
						// lookups reuse the JsonListResult cached for that same array.
						if (arrayMap==null){
							arrayMap = new HashMap<JSONArray, JsonResult>();
						}
						else{
							result = arrayMap.get(result);
						}
						if (result==null||!(result instanceof JsonListResult)){
							result = new JsonListResult((JSONArray)data.get(name));
							arrayMap.put((JSONArray)data.get(name), (JsonListResult)result);
						}
					}
					else if (result instanceof JSONObject) {
						// Objects are wrapped anew on each call and are not cached.
						result= new JsonResult((JSONObject)result);
					}
				}
			}
			else{
				// For "user.home.city", this reads key user, then recurses with "home.city".
				// getJSONObject throws if a segment is missing or not an object, so a missing
				// parent fails while a missing leaf returns null. A key that itself contains a dot
				// cannot be reached.
				String currentName = name.substring(0, index);
				result = getData(name.substring(index+1), data.getJSONObject(currentName));
			}
		}
		return result;
	}

}
