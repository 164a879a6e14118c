/*
 * Static helpers for files on external storage: resolving paths under the storage root, reading
 * whole files into byte arrays, decoding bitmaps with size-based downsampling, copying a stream
 * into a file, and deleting files. The basePath/fileName variants go through getFile, which
 * returns null when storage is not mounted, so their callers then return null or false. Failures
 * are caught, printed and reported as null or false instead of being thrown. Streams are closed on
 * the success path, and by the close helper on the failure paths of the readers and of writeFile.
 */
package com.weltaria.android.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SDCardUtil {

	/**
	 * Resolves <root>/basePath/fileName, creating missing parent folders on every call and an
	 * empty file only when create is true. For example, "dir/sub" and "x.jpg" give
	 * <root>/dir/sub/x.jpg. Returns null when storage is not mounted or any step throws.
	 */
	public static File getFile(String basePath, String fileName, boolean create) {
		File file = null;
		String sdCardExist = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardExist)) {
			try {
				File sdCard = Environment.getExternalStorageDirectory();
				// 外部存储器
				File basePathFile = new File(sdCard.getAbsolutePath()
						+ File.separator + basePath);
				file = new File(basePathFile.getAbsolutePath() + File.separator
						+ fileName);
				File fileparam = file.getParentFile();
				if (!fileparam.exists()) {
					fileparam.mkdirs();
				}
				if (create && !file.exists()) {
					file.createNewFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
				file = null;
			}
		}
		return file;
	}

	/**
	 * Only builds the path, with no folder creation or existence check.
	 */
	public static File getFile(String fileName) {
		File file = null;
		String sdCardExist = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardExist)) {
			try {
				File sdCard = Environment.getExternalStorageDirectory();
				// 外部存储器
				file = new File(sdCard.getAbsolutePath() + File.separator
						+ fileName);
			} catch (Exception e) {
				e.printStackTrace();
				file = null;
			}
		}
		return file;
	}

	/**
	 * The path is used as given, not under the storage root. Returns null when the file is
	 * missing, otherwise all bytes read in 1024-byte chunks.
	 */
	public static byte[] readFile(String fileName) {
		byte[] ret = null;
		InputStream is = null;
		try {
			File file = new File(fileName);
			if (file != null && file.exists()) {
				is = new FileInputStream(file);
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				int readlen = 0;
				while ((readlen = is.read(bytes)) != -1) {
					bao.write(bytes, 0, readlen);
				}
				is.close();
				ret = bao.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
			close(is);
		}
		return ret;
	}

	/**
	 * 从输入流读流。
	 */
	public static byte[] readFile(InputStream is) {
		// Closes the caller's stream after a full read; on failure it returns null.
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int readlen = 0;
			while ((readlen = is.read(bytes)) != -1) {
				bao.write(bytes, 0, readlen);
			}
			is.close();
			return bao.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same as the path variant, but resolved under the storage root without creating anything.
	 */
	public static byte[] readFile(String basePath, String fileName) {
		byte[] ret = null;
		FileInputStream is = null;
		try {
			File file = getFile(basePath, fileName, false);
			if (file != null && file.exists()) {
				is = new FileInputStream(file);
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				int readlen = 0;
				while ((readlen = is.read(bytes)) != -1) {
					bao.write(bytes, 0, readlen);
				}
				is.close();
				ret = bao.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
			close(is);
		}
		return ret;
	}

	public static Bitmap readBitmap(String basePath, String fileName,
			int inSampleSize) {
		Bitmap ret = null;
		InputStream is = null;
		try {
			File file = getFile(basePath, fileName, false);
			if (file != null && file.exists()) {

				is = new FileInputStream(file);
				FileDescriptor fd = ((FileInputStream) is).getFD();

				// First pass reads only the dimensions, which decide the pixel format and sampling
				// for the real decode.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd, null, opts);

				// RGB_565 halves memory per pixel; it is used for images of at least 800×400 or
				// when the caller asks for sampling.
				if ((opts.outWidth >= 800 && opts.outHeight >= 400)
						|| inSampleSize > 1) {
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
				}

				// Images of 4000×2000 or more always decode at half size, overriding the caller's
				// value. So 6000×3000 comes out 3000×1500, while 1000×300 at inSampleSize 1
				// decodes full size in the default format.
				if (opts.outWidth >= 4000 && opts.outHeight >= 2000) {
					opts.inSampleSize = 2;

				} else {

					opts.inSampleSize = inSampleSize;

				}
				opts.inJustDecodeBounds = false;
				ret = BitmapFactory.decodeStream(
						new BufferedInputStream(is, 5 * 1024), null, opts);

				is.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
			close(is);
			ret = null;
		}
		return ret;
	}

	/**
	 * 加载小头像图片
	 */
	public static Bitmap readHead(String basePath, String fileName) {
		Bitmap ret = null;
		try {
			File file = getFile(basePath, fileName, false);
			if (file != null && file.exists()) {
				InputStream is = new FileInputStream(file);
				FileDescriptor fd = ((FileInputStream) is).getFD();

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd, null, opts);

				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				// Both sides must reach a threshold. For example, 2000×1700 gets 8 and decodes to
				// about 250×212, while anything under 400 on either side stays at full size.
				if (opts.outWidth >= 3200 && opts.outHeight >= 3200) {
					opts.inSampleSize = 16;
				} else if (opts.outWidth >= 1600 && opts.outHeight >= 1600) {
					opts.inSampleSize = 8;
				} else if (opts.outWidth >= 800 && opts.outHeight >= 800) {
					opts.inSampleSize = 4;
				} else if (opts.outWidth >= 400 && opts.outHeight >= 400) {
					opts.inSampleSize = 2;
				}
				opts.inJustDecodeBounds = false;
				ret = BitmapFactory.decodeStream(
						new BufferedInputStream(is, 5 * 1024), null, opts);

				is.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * Copies the stream into a file created through getFile and closes both streams on success.
	 * Returns false when storage is unmounted or anything fails, including when getFile returns
	 * null, since opening a null file throws inside the try.
	 */
	public static boolean writeFile(String thumbsPath, String name,
			InputStream is) {
		String sdCardExist = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardExist)) {
			FileOutputStream bos = null;
			try {
				File file = getFile(thumbsPath, name, true);
				bos = new FileOutputStream(file);
				byte[] bb = new byte[1024];
				int readlen = 0;
				while ((readlen = is.read(bb)) != -1) {
					bos.write(bb, 0, readlen);
				}
				bos.flush();

				is.close();
				bos.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				close(bos);
				return false;
			}
		} else {
			return false;
		}
	}

	public static void deleteFishEye(String thumbsurl) {
		// Maps a thumbnail path to its four variants, e.g. /x/Thumbs/a.jpg to
		// /x/FishEyeImages/a_1.jpg through a_4.jpg. The path must contain ".jpg", or substring
		// throws.
		String thumb = thumbsurl.replace("Thumbs", "FishEyeImages");
		thumb = thumb.substring(0, thumb.indexOf(".jpg")) + "_";
		for (int i = 1; i <= 4; i++) {
			File file = new File(thumb + i + ".jpg");
			if (file.exists())
				file.delete();
		}
	}

	/**
	 * Depth-first: children are always removed, but the given folder itself only when
	 * deleteThisPath is set and it ended up empty. A null or empty path does nothing.
	 */
	public static void deleteFolderFile(String filePath, boolean deleteThisPath)
			throws IOException {
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.isDirectory()) {
				File files[] = file.listFiles();
				// listFiles gives null for a folder that cannot be listed; its contents are then skipped.
				for (int i = 0; files != null && i < files.length; i++) {
					deleteFolderFile(files[i].getAbsolutePath(), true);
				}
			}
			if (deleteThisPath) {
				if (!file.isDirectory()) {
					file.delete();
				} else {
					if (file.listFiles() != null && file.listFiles().length == 0) {
						file.delete();
					}
				}
			}
		}
	}

	/** Closes a stream that a failed read or write left open. */
	private static void close(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
