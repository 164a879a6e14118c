package com.weltaria.photo4nex.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSON array as a JsonResult whose children are built once, in the constructor.
 */
public class JsonListResult extends JsonResult {
	
	private List<JsonResult> childs = new ArrayList<JsonResult>();
	
	private JSONArray array;
	
	/**
	 * Uses the no-arg JsonResult constructor, so the inherited named getters find no object and
	 * return null.
	 */
	public JsonListResult(JSONArray data){
		array = data;
		try {
			int len = data.length();
			for (int i=0;i<len;i++){
				Object obj = data.get(i);
				// Only object and array elements become children, and numbers, strings and nulls
				// are skipped. In [{...}, 5, {...}], get(1) returns the third element. A
				// JSONException stops the loop with the list partly filled.
				if (obj instanceof JSONObject){
					childs.add(new JsonResult((JSONObject)obj));
				}
				else if (obj instanceof JSONArray){
					childs.add(new JsonListResult((JSONArray)obj));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public JsonResult get(int position){
		return childs.get(position);
	}
	
	public List<JsonResult> getChilds(){
		return childs;
	}
	
	/**
	 * The array's JSON text, as JsonResult gives its object's.
	 */
	public String toString() {
		return array.toString();
	}
	

}
