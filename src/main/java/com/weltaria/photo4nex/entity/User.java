/*
 * Holds only static constants: string keys for user fields and two integer type codes, 1 and 2.
 * Some constant names differ from their key strings, such as SHeadImg holding "PhotoData" and
 * Email holding "Account", so match on the value.
 */
package com.weltaria.photo4nex.entity;

public class User{
	public static final String UID = "UID";
	public static final String NickName = "NickName";
	public static final String PassWord = "PassWord";
	public static final String Mobile = "Mobile";
	public static final String Tel = "Tel";
	public static final String RoleID = "RoleID";
	public static final String Addr = "Addr";

	// heads
	public static final String SHeadImg = "PhotoData";
	public static final String MHeadImg = "MHeadImg";
	public static final String BHeadImg = "BHeadImg";

	// userKey
	public static final String UserKey = "UserKey";
	// weibotype
	public static final String WboType = "WboType";
	public static final String Info = "Info";
	// email
	public static final String Email = "Account";

	public static final int TYPE_WOJIA = 1;
	public static final int TYPE_SINA = 2;
}
