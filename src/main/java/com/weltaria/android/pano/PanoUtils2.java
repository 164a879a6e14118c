/*
 * Builds the stitch request for one capture. The capture's fields become text parts of a multipart
 * post, and each fisheye file becomes a file part, sent through HttpChannel to the pano service.
 * Every shot is read fully into memory before anything is sent, so one unreadable file fails the
 * call with DataAccessException and no request goes out. Null field values go out as empty
 * strings, and network or HTTP failures also arrive as DataAccessException.
 */
package com.weltaria.android.pano;

import android.content.Context;

import com.weltaria.photo4nex.entity.Constants;
import com.weltaria.photo4nex.utils.DataAccessException;
import com.weltaria.photo4nex.utils.FormFile;
import com.weltaria.photo4nex.utils.HttpChannel;
import com.weltaria.photo4nex.utils.SDCardUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the fisheye shots of one capture to the stitching service.
 */
public class PanoUtils2 {

	public PanoUtils2(Context context) {
	}

	/**
	 * Uploads the 1 or 4 fisheye JPEGs with the capture's fields and returns the service's reply,
	 * whose "o".panoid names the stitch to poll for.
	 */
	public String getPano(String[] fishEyeFiles, String guid, int lens, String deviceId,
			String lang, String name, String appName, String appVersion, String x, String y,
			String accountId, String userKey, String logoType, String logoUrl, int isPublic) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "stitchpano");
		params.put("guid", guid);
		params.put("lens", String.valueOf(lens));
		params.put("deviceid", deviceId);
		params.put("lang", lang);
		params.put("name", name);
		params.put("appname", appName);
		params.put("appversion", appVersion);
		params.put("x", x);
		params.put("y", y);
		params.put("accountid", accountId);
		params.put("userkey", userKey);
		params.put("logotype", logoType);
		params.put("logourl", logoUrl);
		params.put("ispublic", String.valueOf(isPublic));
		FormFile[] files = new FormFile[fishEyeFiles.length];
		for (int i = 0; i < fishEyeFiles.length; i++) {
			byte[] data = SDCardUtil.readFile(fishEyeFiles[i]);
			if (data == null) {
				throw new DataAccessException(DataAccessException.EXCEPTION_IO, "cannot read " + fishEyeFiles[i]);
			}
			// Parts are numbered from 1 in array order: with four files the service gets
			// fisheye1.jpg in field file1 through fisheye4.jpg in field file4.
			files[i] = new FormFile("fisheye" + (i + 1) + ".jpg", data, "file" + (i + 1));
		}
		return HttpChannel.send(HttpChannel.url(Constants.PanoSERVER), params, files);
	}
}
