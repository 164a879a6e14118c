package com.weltaria.photo4nex.utils;

/**
 * Read-only view of a parsed server reply: status checks, message, raw Data text and the wrapped
 * Data.
 */
public interface IResult {


	public int getRetState();

	public boolean isSuccess();
	
	public boolean isFail();
	
	public boolean isError();
	public boolean isUserKeyError();

	public String getMessage();
	
	public String getAppNew();
	
	public String getJsonArray();
	
	public JsonResult getData();

}
