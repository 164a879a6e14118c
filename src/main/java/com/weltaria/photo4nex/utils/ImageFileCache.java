/*
 * getImage and saveBitmap meet at getPath, which turns a URL into a single file name, so a
 * thumbnail saved under a URL is read back by the same URL.
 */
package com.weltaria.photo4nex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.weltaria.photo4nex.entity.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Network thumbnails kept as files in Photo4nex/ImageCache, one file per URL.
 */
public class ImageFileCache {

	/** The file that holds the image of url. */
	static String getPath(String url) {
		// Every character other than letters, digits and dots becomes an underscore, so a/b.jpg is
		// stored as a_b.jpg and x:y as x_y.
		return Environment.getExternalStorageDirectory() + "/" + Constants.FILE_PROJECT
				+ "/ImageCache/" + url.replaceAll("[^A-Za-z0-9.]", "_");
	}

	/** The cached image of url, or null. */
	public Drawable getImage(String url) {
		Bitmap bitmap = BitmapFactory.decodeFile(getPath(url));
		// Null when the file is missing or does not decode.
		return bitmap == null ? null : new BitmapDrawable(bitmap);
	}

	public void saveBitmap(Drawable drawable, String url) {
		if (!(drawable instanceof BitmapDrawable)) {
			return;
		}
		File file = new File(getPath(url));
		// Creates the ImageCache folder on the first save.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			// A failed write is only printed, and the cache then just misses for that URL.
			e.printStackTrace();
		}
	}
}
