/*
 * Stateless static helpers for several screens. The JSON getters read fields from the pano
 * service's replies. deleteItem links a thumbnail, whether a URL or a local path, to its database
 * rows and files. The bitmap helpers return new ARGB_8888 bitmaps drawn from their input without
 * recycling it. The page cache serializes lists into the app cache directory and reports any
 * failure to read them back as null.
 */
package com.weltaria.photo4nex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.widget.ImageButton;

import com.weltaria.photo4nex.entity.PanoNet;
import com.weltaria.photo4nex.entity.TourView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.List;

/**
 * Helpers shared by the screens: the pano service's replies, pano files, bitmaps and the page cache
 * of the public lists.
 */
public class PanoUtils {

	/** The state of a stitch or upload: "0" running, "1" done, anything else failed. */
	public static String getProFromJson(String json) throws JSONException {
		// Throws JSONException when the reply is not JSON or has no status field.
		return new JSONObject(json).getString("status");
	}

	public static String getTurlFromJson(String json) throws JSONException {
		// This getter and the two below read from the reply's "o" object; a missing object or
		// field throws JSONException.
		return new JSONObject(json).getJSONObject("o").getString("thumbnailUrl");
	}

	public static String getUrlFromJson(String json) throws JSONException {
		return new JSONObject(json).getJSONObject("o").getString("pano2kT1kUrl");
	}

	public static String getPanoidFromJson(String json) throws JSONException {
		return new JSONObject(json).getJSONObject("o").getString("panoid");
	}

	public static InputStream getImageStream(String url) throws IOException {
		// The caller owns the returned stream and must close it.
		return new URL(url).openStream();
	}

	/**
	 * Deletes the rows of this thumbnail and its files: a network one's downloaded pano and cached
	 * thumbnail, a local one's image copy and fisheye shots.
	 */
	public static void deleteItem(String thumbnail, Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		// Rows are deleted first; the file deletions after them ignore File.delete's false result,
		// so missing files are skipped silently.
		helper.deleteForUrl(thumbnail);
		helper.close();
		// Network items are recognised by a thumbnail that starts with http.
		if (thumbnail.startsWith("http")) {
			new File(SDCardUtil.getImageName2(thumbnail)).delete();
		} else {
			// A local thumbnail's full image sits at the same path under Images, so
			// .../Thumbs/Photo_x.jpg becomes .../Images/Photo_x.jpg.
			new File(thumbnail.replace("/Thumbs/", "/Images/")).delete();
			SDCardUtil.deleteFishEye(thumbnail);
		}
		// For a URL this removes the ImageFileCache copy, and for a local path it removes the
		// thumbnail file itself.
		new File(getThumburl(thumbnail)).delete();
	}

	/** The local file of a thumbnail: a path as it is, a URL's cached copy. */
	public static String getThumburl(String thumbnail) {
		return thumbnail.startsWith("http") ? ImageFileCache.getPath(thumbnail) : thumbnail;
	}

	/** Enables or disables the button, with its icon greyed while disabled. */
	public static void setImageButtonEnabled(Context context, boolean enabled, ImageButton item,
			int iconResId) {
		item.setEnabled(enabled);
		// The icon is decoded again on each call, and the grey copy is made from that fresh
		// bitmap.
		Bitmap icon = readBitMap(context.getResources(), iconResId);
		item.setImageBitmap(enabled ? icon : toGrayscale(icon));
	}

	/** A copy with rounded corners; a null bitmap throws. */
	public static Bitmap toCorner(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The rounded rectangle, with a 10-pixel radius, is drawn first as a mask; SRC_IN then
		// keeps bitmap pixels only where the mask is opaque, so the corners come out transparent.
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 10, 10, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static Bitmap toGrayscale(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 keeps each pixel's brightness and drops its colour.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(output).drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static Bitmap readBitMap(Resources res, int resId) {
		return BitmapFactory.decodeResource(res, resId);
	}

	/** The cached page of public panos, or null. */
	public static List<PanoNet> getObjectInfo(Context context, String page) {
		// The cast is unchecked, so a file holding another type shows up as ClassCastException
		// where the list is used.
		return (List<PanoNet>) readObject(context, "pano_" + page);
	}

	public static void saveObject(Context context, String page, List<PanoNet> list) {
		// Files are named pano_<page> and tour_<page>, so pano and tour lists for the same page
		// never overwrite each other.
		writeObject(context, "pano_" + page, list);
	}

	/** The cached page of public tours, or null. */
	public static List<TourView> getObjectInfoTour(Context context, String page) {
		return (List<TourView>) readObject(context, "tour_" + page);
	}

	public static void saveObjectTour(Context context, String page, List<TourView> list) {
		writeObject(context, "tour_" + page, list);
	}

	private static Object readObject(Context context, String name) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					new File(context.getCacheDir(), name)));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeObject(Context context, String name, Object object) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
					new File(context.getCacheDir(), name)));
			// Every list element must be Serializable; otherwise the write fails with an
			// IOException that is only printed.
			out.writeObject(object);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
