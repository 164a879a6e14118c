/*
 * Reads, writes and deletes files under external storage, decodes bitmaps with a sample size
 * chosen from their bounds, and saves panorama images with thumbnails while recording rows through
 * DatabaseHelper. Paths hang off Environment.getExternalStorageDirectory(), and getFile(path,
 * fileName, autoCreate) is the shared resolver for the read and write helpers. It returns null
 * when storage isn't mounted. The panoToSdcard overloads write a scaled thumbnail under
 * Photo4nex/Thumbs and a full image under Photo4nex/Images, then either insert a new row or update
 * the row whose Thumbnail equals the given filename with fields parsed from a JSON reply.
 * getImageName2 maps a remote URL to a local Images path for the update overloads.
 */
package com.weltaria.photo4nex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;

import com.weltaria.photo4nex.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class SDCardUtil {
	/**
	 * Resolves <storage root>/path/fileName, creating missing parent directories on every call and
	 * the empty file itself only when autoCreate is true. Returns null when storage isn't mounted
	 * or any step throws, so callers must null-check; e.g. path "Photo4nex/Thumbs" and fileName
	 * "a.jpg" give <root>/Photo4nex/Thumbs/a.jpg.
	 */
	public static File getFile(String path, String fileName, boolean autoCreate) {
		String extState = Environment.getExternalStorageState();
		File ret = null;
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			try {
				File dataDirectory = Environment.getExternalStorageDirectory();
				File prefixDir = new File(dataDirectory.getAbsolutePath()
						+ File.separator + path);
				ret = new File(prefixDir.getAbsolutePath() + File.separator
						+ fileName);
				
				// Parent directories are created even when autoCreate is false, so a read-only
				// lookup can leave empty directories behind.
				File dir = ret.getParentFile();
				if(!dir.exists()){
					dir.mkdirs();
				}
				
				if (autoCreate && !ret.exists()) {
					ret.createNewFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Joins fileName onto the storage root with no directory creation or existence check; null
	 * comes back only when storage isn't mounted.
	 */
	public static File getFile(String fileName) {
		String extState = Environment.getExternalStorageState();
		File ret = null;
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			try {
				File dataDirectory = Environment.getExternalStorageDirectory();
				ret = new File(dataDirectory.getAbsolutePath() + File.separator
						+ fileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Reads the whole file into memory in 1 KB chunks; returns null when the file doesn't exist or
	 * reading throws, while an empty file gives a zero-length array.
	 */
	public static byte[] readFile(String filePath) {
		byte[] ret = null;
		try {
			File file = new File(filePath);
			if (file != null && file.exists()) {
				InputStream input = new FileInputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] tmp = new byte[1024];
				int temp = -1;
				while ((temp = input.read(tmp)) != -1) {
					baos.write(tmp, 0, temp);
				}
				input.close();
				ret = baos.toByteArray();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Drains the stream to its end and closes it when reading completes; any exception makes the
	 * result null.
	 */
	public static byte[] readFile(InputStream input) {
		byte[] ret = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] tmp = new byte[1024];
			int temp = -1;
			while ((temp = input.read(tmp)) != -1) {
				baos.write(tmp, 0, temp);
			}
			input.close();
			ret = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ret = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Same as readFile(String) but locates the file through getFile(path, fileName, false), so an
	 * unmounted card also yields null.
	 */
	public static byte[] readFile(String path, String fileName) {
		byte[] ret = null;
		try {
			File file = getFile(path, fileName, false);
			if (file != null && file.exists()) {
				FileInputStream inputStream = new FileInputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] tmp = new byte[1024];
				int temp = -1;
				while ((temp = inputStream.read(tmp)) != -1) {
					baos.write(tmp, 0, temp);
				}
				inputStream.close();
				ret = baos.toByteArray();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Decodes with num as the sample size, after a bounds-only pass that decides the pixel config
	 * and may override num.
	 */
	public static Bitmap readBitmap(String path, String fileName,int num) {
		Bitmap ret = null;
		try {
			File file = getFile(path, fileName, false);
			if (file != null && file.exists()) {
				FileInputStream inputStream = new FileInputStream(file);
				FileDescriptor fd = inputStream.getFD();
				BitmapFactory.Options bOptions = new BitmapFactory.Options();
				bOptions.inSampleSize = 1;
                // only read the image bounds first
                bOptions.inJustDecodeBounds = true;
                ret = BitmapFactory.decodeFileDescriptor(fd, null, bOptions);
				// Images of at least 800x400, or any call with num above 1, switch to RGB_565,
				// which drops alpha and halves per-pixel memory compared with ARGB_8888.
				if((bOptions.outWidth >= 800 && bOptions.outHeight>=400) || num > 1){
		            bOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				}
                // Images of at least 4000x2000 force num to 2 whatever the caller passed; e.g.
                // 6000x3000 with num 1 becomes RGB_565 at 3000x1500.
                if(bOptions.outWidth >= 4000 && bOptions.outHeight>=2000)         
                {
                	num = 2;
                }
				bOptions.inSampleSize = num;
                // Must be reset, otherwise the second decode would again fill only
                // outWidth/outHeight and return no bitmap.
                bOptions.inJustDecodeBounds = false;
				ret = BitmapFactory.decodeStream(new BufferedInputStream(
						inputStream, 5120), null, bOptions);
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Decodes a small preview, always in RGB_565, using the largest power-of-two sample size whose
	 * threshold both dimensions reach.
	 */
	public static Bitmap readHead(String path, String fileName) {
		Bitmap ret = null;
		try {
			File file = getFile(path, fileName, false);
			if (file != null && file.exists()) {
				FileInputStream inputStream = new FileInputStream(file);
				FileDescriptor fd = inputStream.getFD();
				BitmapFactory.Options bOptions = new BitmapFactory.Options();
				bOptions.inSampleSize = 1;
                // only read the image bounds first
                bOptions.inJustDecodeBounds = true;
                ret = BitmapFactory.decodeFileDescriptor(fd, null, bOptions);
				bOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                // E.g. 2000x1700 fails the 3200 check but passes 1600, so it samples by 8 into
                // 250x212; anything under 400 on either side stays at full size.
                if(bOptions.outWidth >= 3200 && bOptions.outHeight>=3200)         
                {
                	bOptions.inSampleSize = 16;
                }else if(bOptions.outWidth >= 1600 && bOptions.outHeight>=1600)
                {
                	bOptions.inSampleSize = 8;
                }
                else if(bOptions.outWidth >= 800 && bOptions.outHeight>=800)
                {
                	bOptions.inSampleSize = 4;
                }else if(bOptions.outWidth >= 400 && bOptions.outHeight>=400)
                {
                	bOptions.inSampleSize = 2;
                }
                bOptions.inJustDecodeBounds = false;
				ret = BitmapFactory.decodeStream(new BufferedInputStream(
						inputStream, 5120), null, bOptions);
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
			 ret = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Returns false when storage is unmounted or any step throws. An existing file is overwritten,
	 * and inputStream is closed unless storage is unmounted.
	 */
	public static boolean writeFile(String path, String fileName,
			InputStream inputStream) {
		boolean sucess = true;
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			FileOutputStream outputStream = null;
			try {
				// getFile with autoCreate true prepares directories and an empty file; if it
				// returns null, the FileOutputStream constructor throws and the method reports
				// false.
				File file = getFile(path, fileName, true);
				outputStream = new FileOutputStream(file);
				byte[] tmp = new byte[1024];
				int temp = -1;
				while ((temp = inputStream.read(tmp)) != -1) {
					outputStream.write(tmp, 0, temp);
				}
				outputStream.flush();
				inputStream.close();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Both streams are closed here; failures while closing are only logged and the
				// result stays false.
				try {
					sucess = false;
					if (outputStream != null) {
						outputStream.close();
					}
					inputStream.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			sucess = false;
		}
		return sucess;
	}

	/**
	 * Turns a thumbnail path into four part-file paths and deletes those that exist; e.g.
	 * .../Thumbs/p.jpg maps to .../FishEyeImages/p_1.jpg through p_4.jpg.
	 */
	public static void deleteFishEye (String thumbsurl){
		thumbsurl = thumbsurl.replace("Thumbs", "FishEyeImages");
		// The path must contain ".jpg"; otherwise indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		thumbsurl = thumbsurl.substring(0, thumbsurl.indexOf(".jpg"))+"_";
		for(int index = 1;index<=4;index++)
		{
			File partof = new File(thumbsurl+index+".jpg");
			if(partof.exists())
			{
				partof.delete();
			}
		}
	}
	
	/**
	 * Decodes at full size in RGB_565 and closes the stream in finally, so it is closed even when
	 * decoding throws; undecodable data yields null.
	 */
	public static Bitmap loadBitmap(final InputStream is) {
		try {
		      BitmapFactory.Options opt = new BitmapFactory.Options();
		         opt.inSampleSize = 1;
		         opt.inPreferredConfig = Bitmap.Config.RGB_565;
		         return BitmapFactory.decodeStream(is, null, opt);//把图片读进Bitmap
		         } finally {
		             try {
		                 is.close();
		             } catch (IOException e) {
		                 e.printStackTrace();
		         }
		         }
	}

	/**
	 * Falls back to the pano_thumbnail drawable only when the file can't be opened; other
	 * exceptions are logged and null is returned.
	 */
	public static Bitmap getLoacalBitmap(String url,Context mContext) {
		Bitmap img = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			img = loadBitmap(fis);
		} catch (FileNotFoundException e) {
			img = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.pano_thumbnail);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img; 
	}
	
	/**
	 * Like the Context overload, but the fallback image is the resource id passed in, loaded
	 * through PanoUtils.readBitMap.
	 */
	public static Bitmap getLoacalBitmap(String url,Activity mActivity,int id) {
		Bitmap img = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			img = loadBitmap(fis);
		} catch (FileNotFoundException e) {
			Resources res = mActivity.getResources();
			img = PanoUtils.readBitMap(res, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img; 
	}
	
	/**
	 * Decodes the stream, writes a downscaled JPEG to Thumbs and a re-encoded full JPEG to Images
	 * under the same name, then inserts a row with Uploaded "2" and the given coordinates.
	 */
	public static void panoToSdcard(InputStream is, String name, String latitude,String longitude, Context mContext) throws IOException {
		String url = Environment.getExternalStorageDirectory().toString()	+ "/Photo4nex/Thumbs/" + name;
		Bitmap thumbBitmap = BitmapFactory.decodeStream(is);
		
		Matrix matrix = new Matrix();
		// Scale depends on width: under 3000 px it is 0.4 across and 0.2 down, otherwise 0.2 and
		// 0.1; e.g. 2000x1000 and 4000x2000 both give an 800x200 thumbnail.
		if (thumbBitmap.getWidth() < 3000) {
			matrix.postScale(0.4f, 0.2f);
		} else {
			matrix.postScale(0.2f, 0.1f);
		}
		Bitmap resizeBmp = Bitmap.createBitmap(thumbBitmap, 0, 0,
				thumbBitmap.getWidth(), thumbBitmap.getHeight(), matrix, true);
		FileOutputStream out = new FileOutputStream(url);
		resizeBmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		resizeBmp.recycle();
		String imageUrl = Environment.getExternalStorageDirectory().toString()+ "/Photo4nex/Images/" + name;
		FileOutputStream os = new FileOutputStream(imageUrl);
		thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		thumbBitmap.recycle();

		out.flush();
		out.close();
		os.flush();
		os.close();

		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// 新建一个content.values用于存储
		ContentValues values = new ContentValues();
		// name must contain ".jpg"; PanoName keeps the part before it, e.g. "pano1.jpg" stores
		// "pano1".
		values.put("PanoName",
				name.substring(0, name.indexOf(".jpg")));
		values.put("Thumbnail", url);
		values.put("ShootTime", formatter.format(date));
		values.put("GisX", latitude);
		values.put("GisY", longitude);
		values.put("Uploaded", "2");
		values.put("IsCollected", false);
		DatabaseHelper mDatabaseHelper = new DatabaseHelper(mContext);
		mDatabaseHelper.getWritableDatabase();
		mDatabaseHelper.insert(values);
		mDatabaseHelper.close();
	}

	
	/**
	 * Writes the bitmap to the local path getImageName2 derives from url, then updates the row
	 * whose Thumbnail equals filename, pointing Thumbnail at url, setting Uploaded "3" and copying
	 * IDs from the JSON "o" object.
	 */
	public static void panoToSdcard(Bitmap bitmap, String filename, Context mContext,String url,String json) throws IOException {
		String thumb = getImageName2(url);
		FileOutputStream os = new FileOutputStream(thumb);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		bitmap.recycle();

		os.flush();
		os.close();
		DatabaseHelper mDatabaseHelper = new DatabaseHelper(mContext);
		// getJSONObject and getString throw on a missing key, which is swallowed here; since
		// update runs after all reads, the row stays unchanged in that case.
		try {
			JSONObject jsondata = new JSONObject(json);
			JSONObject jt = jsondata.getJSONObject("o");
			if (jt != null) {
				// 新建一个content.values用于存储
				ContentValues values = new ContentValues();
				values.put("Thumbnail", url);
				values.put("Uploaded", "3");
				values.put("PanoID", jt.getString("ID")); 
				values.put("PanoSN", jt.getString("PanoSN"));
				values.put("Html5Link", jt.getString("Html5Link"));
				mDatabaseHelper.update(values,"Thumbnail = ?",new String[] {filename});
			}
		} catch (Exception e) {
		}
		mDatabaseHelper.close();
	}
	

	/**
	 * Like the Bitmap overload but copies the raw bytes without re-encoding, creates the parent
	 * directory first, and also stores SharePwd and FlashLink.
	 */
	public static void panoToSdcard(InputStream is, String filename, Context mContext,String url,String json) throws IOException {
		String thumb = getImageName2(url);
		new File(thumb).getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(thumb);
		byte[] bt = new byte[2048];
		int len;
		while ((len = is.read(bt)) != -1) {
			os.write(bt, 0, len);
		}
		os.flush();
		is.close();
		os.close();
		
		DatabaseHelper mDatabaseHelper = new DatabaseHelper(mContext);

		try {
			JSONObject jsondata = new JSONObject(json);
			JSONObject jt = jsondata.getJSONObject("o");
			if (jt != null) {
				// 新建一个content.values用于存储
				ContentValues values = new ContentValues();
				values.put("Thumbnail", url);
				values.put("Uploaded", "3");
				values.put("PanoID", jt.getString("ID")); /* id */
				values.put("PanoSN", jt.getString("PanoSN")); /*PanoSN*/
				values.put("Html5Link", jt.getString("Html5Link"));
				values.put("SharePwd", jt.getString("SharePwd")); /*SharePwd*/
				values.put("FlashLink", jt.getString("FlashLink")); /*FlashLink*/
				mDatabaseHelper.update(values,"Thumbnail = ?",new String[] {filename});
			}
		} catch (Exception e) {
		}
		mDatabaseHelper.close();
	}
	
	/**
	 * Copies the stream verbatim to the path getImageName2 derives from filename, without touching
	 * the database or creating directories.
	 */
	public static void panoToSdcard(InputStream is, String filename) throws IOException {
		String thumb = getImageName2(filename);
		FileOutputStream os = new FileOutputStream(thumb);
		byte[] bt = new byte[2048];
		int len;
		while ((len = is.read(bt)) != -1) {
			os.write(bt, 0, len);
		}
		os.flush();
		is.close();
		os.close();
	}

	/**
	 * Maps a URL to <root>/Photo4nex/Images/<name>: "/P/" becomes "/N/", '?', '=' and '.' become
	 * '_', up to the last four path segments are joined without separators, and "_jpg" is turned
	 * back into ".jpg".
	 */
	public static String getImageName2(String url) {
		String string = "";
		url = url.replace("/P/", "/N/");
		url = url.replace('?', '_');
		url = url.replace('=', '_');
		int i = 0;
		int n = url.lastIndexOf('/');
		url = url.replace('.', '_');
		while (n != -1 && n != 0 && n != (url.length() - 1) && i < 4) {
			string = url.substring(n + 1) + string;
			url = url.substring(0, n);
			n = url.lastIndexOf('/');
			i++;
		}
		string = Environment.getExternalStorageDirectory().toString()
				+ "/Photo4nex/Images/" + string.replace("_jpg", ".jpg");
		return string;
	}
	
	
	/**
	 * Saves the bitmap as filename.jpg in Thumbs (scaled as in the InputStream overload) and
	 * Images (full size), then inserts a row with a random Guid and integer Uploaded 2.
	 */
	public static void panoToSdcard(Bitmap bitmap, String filename,
			String shotTime, Context mContext) throws IOException {
		String url = Environment.getExternalStorageDirectory().toString()
				+ "/Photo4nex/Thumbs/" + filename + ".jpg";

		Matrix matrix = new Matrix();
		if (bitmap.getWidth() < 3000) {
			matrix.postScale(0.4f, 0.2f);
		} else {
			matrix.postScale(0.2f, 0.1f);
		}
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		FileOutputStream out = new FileOutputStream(url);
		resizeBmp.compress(Bitmap.CompressFormat.JPEG, 90, out);

		String imageUrl = Environment.getExternalStorageDirectory()
				.toString()
				+ "/Photo4nex/Images/" + filename + ".jpg";
		FileOutputStream os = new FileOutputStream(imageUrl);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		bitmap.recycle();

		out.flush();
		out.close();
		os.flush();
		os.close();

		// 新建一个content.values用于存储
		ContentValues values = new ContentValues();
		values.put("PanoName", filename);
		values.put("Thumbnail", url);
		values.put("ShootTime", shotTime);
		values.put("Guid", UUID.randomUUID().toString());
		values.put("Uploaded", 2);
		DatabaseHelper mDatabaseHelper = new DatabaseHelper(mContext);
		mDatabaseHelper.getWritableDatabase();
		mDatabaseHelper.insert(values);
		mDatabaseHelper.close();
	}
	
	/**
	 * Same save as the three-argument Bitmap overload, but the row also records PanoPath,
	 * AccountID and LocalPanoID, uses panoname as PanoName, and marks Uploaded 1.
	 */
	public static void panoToSdcard(Bitmap bitmap, String filename,
			String shotTime, String panoname, int currentId, Context mContext)
			throws IOException {
		String url = Environment.getExternalStorageDirectory().toString()
				+ "/Photo4nex/Thumbs/" + filename + ".jpg";
		Matrix matrix = new Matrix();
		if (bitmap.getWidth() < 3000) {
			matrix.postScale(0.4f, 0.2f);
		} else {
			matrix.postScale(0.2f, 0.1f);
		}
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		FileOutputStream out = new FileOutputStream(url);
		resizeBmp.compress(Bitmap.CompressFormat.JPEG, 90, out);

		// Deriving the Images path from the thumbnail path keeps both files named filename.jpg.
		String panopath = url.replace("Thumbs", "Images");
		FileOutputStream os = new FileOutputStream(panopath);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		bitmap.recycle();

		out.flush();
		out.close();
		os.flush();
		os.close();

		// 新建一个content.values用于存储
		ContentValues values = new ContentValues();
		values.put("PanoName", panoname);
		values.put("Thumbnail", url);
		values.put("PanoPath", panopath);
		values.put("ShootTime", shotTime);
		values.put("AccountID", currentId);
		values.put("LocalPanoID", filename);
		values.put("Guid", UUID.randomUUID().toString());
		values.put("Uploaded", 1);
		DatabaseHelper mDatabaseHelper = new DatabaseHelper(mContext);
		mDatabaseHelper.getWritableDatabase();
		mDatabaseHelper.insert(values);
		mDatabaseHelper.close();
	}

	/**
	 * Reads only the dimensions through BitmapRegionDecoder, decodes a subsampled thumbnail,
	 * copies the original file's bytes into Images, and inserts a row whose PanoPath and
	 * PanoPathSmall both point at that copy.
	 */
	@SuppressLint("NewApi")
	public static void panoToSdcard(String url, String filename, String shotTime, String panoname, int currentId, Context mContext)
			throws IOException {
		String thumbsurl = Environment.getExternalStorageDirectory().toString()
				+ "/Photo4nex/Thumbs/" + filename + ".jpg";
		
		BitmapRegionDecoder bmDecoder = BitmapRegionDecoder.newInstance(url,
				false);
		int width = bmDecoder.getWidth();
		int hight = bmDecoder.getHeight();
		bmDecoder.recycle();
		width = width > hight ? width : hight;
		// Sample size is the longer side divided by 1000 with integer division; BitmapFactory
		// treats values below 1 as 1 and rounds others down to a power of two, so 6000x3000 gives
		// 6, decoded as 4 into 1500x750.
		int scaleWidth = width / 1000;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scaleWidth;
		Bitmap resizeBmp = BitmapFactory.decodeFile(url, options);		
		
		new File(thumbsurl).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(thumbsurl);
		resizeBmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		resizeBmp.recycle();
		out.flush();
		out.close();
		
		String panopath = thumbsurl.replace("Thumbs", "Images");
		// copyFile opens newPath directly, so its directory must exist first.
		new File(panopath).getParentFile().mkdirs();
		copyFile(url, panopath);
		// 新建一个content.values用于存储
		ContentValues values = new ContentValues();
		values.put("PanoName", panoname);
		values.put("Thumbnail", thumbsurl);
		values.put("PanoPath", panopath);
		values.put("PanoPathSmall", panopath);
		values.put("ShootTime", shotTime);
		values.put("AccountID", currentId);
		values.put("LocalPanoID", filename);
		values.put("Guid", UUID.randomUUID().toString());
		values.put("IsPublic", 3);
		values.put("Uploaded", 1);
		DatabaseHelper mDatabaseHelper = new DatabaseHelper(mContext);
		mDatabaseHelper.getWritableDatabase();
		mDatabaseHelper.insert(values);
		mDatabaseHelper.close();
	}
	
	/**
	 * Copies oldPath to newPath, overwriting any existing file, only when the source exists; a
	 * missing source does nothing and throws nothing.
	 */
	public static void copyFile(String oldPath, String newPath) throws IOException {
		int   bytesum   =   0;    
	    int   byteread   =   0;    
	    File oldfile = new File(oldPath);
		if (oldfile.exists()) { //文件存在时
			InputStream inStream = new FileInputStream(oldPath); //读入原文件
			FileOutputStream fs = new FileOutputStream(newPath);
		    final int   BUFFER_COUNT = 1444;    
		    byte[] buffer = new byte[BUFFER_COUNT];    
		    while ( (byteread = inStream.read(buffer)) != -1) {
		    	bytesum += byteread; //字节数 文件大小   
		    	fs.write(buffer, 0, byteread);    
		    }
		   inStream.close();
		   fs.close();
		}
	}

	/**
	 * Recursively empties a directory; a path is deleted only when deleteThisPath is true, and a
	 * directory only if it is empty by then, so passing false clears contents but keeps the top
	 * folder. Null or empty paths do nothing.
	 */
	public static void deleteFolderFile(String filePath, boolean deleteThisPath)throws IOException {
		if (!TextUtils.isEmpty(filePath)) {
			  File file  = new File(filePath);
			  if (file.isDirectory()) {//如果下面还有文件     
				   File files[]   =   file.listFiles();
	               for (int i = 0; i < files.length; i++)  
	                  deleteFolderFile(files[i].getAbsolutePath(), true);
			   }
			   if (deleteThisPath) {
				   if (!file.isDirectory()) {//如果是文件删除 
				      file.delete();
				   } else { //目录
					if (file.listFiles().length == 0) {//目录下没有文件或者目录删除
					   file.delete();
					}
				  }
			  }
		  }
	}
}
