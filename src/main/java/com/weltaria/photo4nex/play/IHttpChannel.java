/*
 * HTTP access returning HttpResult: POST with form params, optionally with a text encoding or
 * FormFile uploads, and GET with params and an optional encoding. These fail with
 * DataAccessException, while downLoad returns a raw InputStream and declares no checked exception.
 */
package com.weltaria.photo4nex.play;

import com.weltaria.photo4nex.utils.DataAccessException;
import com.weltaria.photo4nex.utils.FormFile;
import com.weltaria.photo4nex.utils.HttpResult;

import java.io.InputStream;
import java.util.Map;

public interface IHttpChannel {

	public abstract HttpResult post(String url, Map<String, String> params)
			throws DataAccessException;

	public abstract HttpResult post(String url, Map<String, String> params,
			String encoding) throws DataAccessException;

	public abstract HttpResult post(String url, Map<String, String> params,
			FormFile[] files) throws DataAccessException;

	public abstract HttpResult get(String url, Map<String, String> params)
			throws DataAccessException;

	public HttpResult get(String url, Map<String, String> params,
			String encoding) throws DataAccessException;

	public InputStream downLoad(String url);

}
