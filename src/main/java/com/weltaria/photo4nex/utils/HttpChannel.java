/*
 * Every request goes through request, which opens one connection, posts a prepared body with
 * 30-second connect and read timeouts, and returns the reply as UTF-8 text. The two send methods
 * build that body: either a URL-encoded form, or a multipart body assembled fully in memory with a
 * random boundary. The post methods add the server address and, for the account server, wrap the
 * reply in HttpResult. DataAccessException must be unchecked, since no method here declares it.
 */
package com.weltaria.photo4nex.utils;

import com.weltaria.photo4nex.entity.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * Posts to the account server (Constants.SERVER + "/" + action) and to the pano service
 * (Constants.PanoSERVER). Every failure is thrown as DataAccessException; nothing returns null.
 */
public class HttpChannel {
	private static final int TIMEOUT = 30000;

	/**
	 * The setting photo4nex.server (scheme, host and port), when set, takes the place of the
	 * scheme and host of a server address; the path stays.
	 */
	public static String url(String url) {
		String server = System.getProperty("photo4nex.server");
		return server == null ? url : url.replaceFirst("^\\w+://[^/]+", server);
	}

	public IResult post(String action, Map<String, String> params) {
		return new HttpResult(send(url(Constants.SERVER) + "/" + action, params));
	}

	public IResult post(String action, Map<String, String> params, FormFile[] files) {
		return new HttpResult(send(url(Constants.SERVER) + "/" + action, params, files));
	}

	/**
	 * Uploads the 2:1 pano at path with params to the pano service and returns its reply.
	 */
	public String post(Map<String, String> params, String path) {
		// Adds the action to the caller's own map, which keeps it after the call.
		params.put("action", "uploadpano");
		// Read before connecting, so an unreadable file never reaches the network.
		byte[] data = SDCardUtil.readFile(path);
		if (data == null) {
			throw new DataAccessException(DataAccessException.EXCEPTION_IO, "cannot read " + path);
		}
		return send(url(Constants.PanoSERVER), params,
				new FormFile[] { new FormFile("pano.jpg", data, "file") });
	}

	/** A form post, UTF-8; a null value is sent as an empty string. */
	static String send(String url, Map<String, String> params) {
		try {
			StringBuilder body = new StringBuilder();
			// Entries are joined in the map's iteration order; a key a with value "x y" becomes
			// a=x+y, because URLEncoder writes a space as +.
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value(e.getValue()), "UTF-8"));
			}
			return request(url, body.toString().getBytes("UTF-8"),
					"application/x-www-form-urlencoded; charset=UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new DataAccessException(DataAccessException.EXCEPTION_UNSUPPORT_ENCODE, e);
		}
	}

	/** A multipart post of params and files; files may be null. */
	public static String send(String url, Map<String, String> params, FormFile[] files) {
		// A random boundary is very unlikely to appear inside the file bytes, which are written
		// unescaped.
		String boundary = UUID.randomUUID().toString();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<String, String> e : params.entrySet()) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ e.getKey() + "\"\r\n\r\n" + value(e.getValue()) + "\r\n").getBytes("UTF-8"));
			}
			if (files != null) {
				for (FormFile file : files) {
					body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
							+ file.getFormName() + "\"; filename=\"" + file.getFileName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					body.write(file.getData());
					body.write("\r\n".getBytes("UTF-8"));
				}
			}
			// The closing delimiter ends with two extra dashes, which marks the last part.
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			return request(url, body.toByteArray(), "multipart/form-data; boundary=" + boundary);
		} catch (UnsupportedEncodingException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_UNSUPPORT_ENCODE, e);
		} catch (IOException e) {
			throw new DataAccessException(e);
		}
	}

	private static String request(String url, byte[] body, String contentType) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 30 seconds for connecting and 30 for waiting on data; a timeout on either
			// surfaces as EXCEPTION_TIMEOUT.
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, counts as a server failure.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new DataAccessException(DataAccessException.EXCEPTION_SERVER, "HTTP " + status);
			}
			byte[] reply = SDCardUtil.readFile(conn.getInputStream());
			if (reply == null) {
				throw new DataAccessException(DataAccessException.EXCEPTION_IO, "no reply from " + url);
			}
			return new String(reply, "UTF-8");
		} catch (SocketTimeoutException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_TIMEOUT, e);
		} catch (IOException e) {
			throw new DataAccessException(e);
		} finally {
			if (conn != null) {
				// Runs on every path, on success or on a throw, so every request releases its
				// connection.
				conn.disconnect();
			}
		}
	}

	private static String value(String value) {
		return value == null ? "" : value;
	}
}
