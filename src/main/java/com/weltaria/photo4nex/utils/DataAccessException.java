/*
 * Carries a numeric statusCode next to the message and cause of a data-access failure, with the
 * EXCEPTION_ constants as negative codes for IO, JSON, encoding, server and timeout cases.
 */
package com.weltaria.photo4nex.utils;

public class DataAccessException extends ApplicationException{
	public static final int EXCEPTION_IO = -1;
	public static final int EXCEPTION_JSON = -2;
	public static final int EXCEPTION_UNSUPPORT_ENCODE = -3;
	public static final int EXCEPTION_SERVER = -4;
	public static final int EXCEPTION_TIMEOUT = -5;

	/**
	 * Stays 0 with the message-only and message-plus-cause constructors, while the cause-only
	 * constructor sets EXCEPTION_IO, which is -1.
	 */
	private int statusCode;
	
	public DataAccessException(String detailMessage) {
		super(detailMessage);
	}
	
	public DataAccessException(int statusCode, String detailMessage) {
		super(detailMessage);
		this.statusCode = statusCode;
	}
	
	public DataAccessException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DataAccessException(Throwable throwable) {
		super(throwable);
		statusCode = EXCEPTION_IO;
	}
	
	public DataAccessException(int statusCode, Throwable throwable) {
		super(throwable);
		this.statusCode = statusCode;
	}
	
	public DataAccessException(int statusCode, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

}
