/*
 * Sends the caller's fields as a URL-encoded form through HttpChannel and returns the raw reply
 * text.
 */
package com.weltaria.photo4nex.utils;

import com.weltaria.photo4nex.entity.Constants;

import java.util.HashMap;

/**
 * Asks the pano service how a stitch is going.
 */
public class HttpHelper {

	public String postProgress(HashMap<String, String> params) {
		return HttpChannel.send(HttpChannel.url(Constants.PanoSERVER), params);
	}
}
