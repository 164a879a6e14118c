/*
 * Loads, caches and post-processes images for the player, reading from memory, from files on
 * external storage or from URLs and content URIs. A request first checks the bitmap cache, then
 * the disk copy, and only then fetches bytes on a five-thread pool; fetched bytes are saved to
 * disk, decoded, cached, and handed to callbacks through a Handler. Concurrent fetches of one URL
 * are merged through a shared map of waiting callbacks, and failed URLs are remembered in a second
 * cache. Panorama loads turn a decoded bitmap into a tiled ImageFormat file under PanoCache and
 * reload it from there. Static helpers sniff image signatures, derive cache file names and draw
 * rounded-corner copies.
 */
package com.weltaria.android.player;

import com.weltaria.photo4nex.play.*;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	/**
	 * Must be set before asByteArray handles a content or file URI, since those are opened through
	 * its ContentResolver.
	 */
	public static Application application;

	/**
	 * Created eagerly when the class is initialized, so every caller of getInstance shares the one
	 * pool, caches and waiting map.
	 */
	private static ImageLoader instance = new ImageLoader();
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * A Handler built with no Looper binds to the thread that initializes the class, so every
	 * callback posted here runs on that thread; the class should first be touched from a Looper
	 * thread such as the main thread.
	 */
	private final Handler handler = new Handler();
	public ICache imageCache = new FIFOCache(10);
	/**
	 * Holds names whose last download gave no usable image; readNetImage adds and removes them,
	 * and isNull reads them.
	 */
	private ICache nullCache = new FIFOCache(15);
	/**
	 * Maps a requested URL to the callbacks waiting for its single download; an entry lives from
	 * the first request until the result is posted.
	 */
	private Map<String, List<IImageLoadCallback>> loaddings = new ConcurrentHashMap<String, List<IImageLoadCallback>>();

	private ImageLoader() {
	}

	public static ImageLoader getInstance() {
		return instance;
	}

	/**
	 * Returns null when external storage is not mounted; otherwise creates any missing parent
	 * folders and an empty file, and returns the File even when creation failed.
	 */
	public static File createTempFile(String name) {
		File file = null;
		String sdcardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			file = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "XinYi" + File.separator + "temp"
					+ File.separator + name);
			File parentFile = file.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	public static File downLoad(String path, String name) {
		String fileName = name.hashCode() + name.substring(name.lastIndexOf('.'));
		String pathName = path + File.separator + fileName;
		File file = SDCardUtil.getFile("XinYi", pathName, false);
		byte[] bitmapImage = null;

		// An existing disk copy is returned without any network access.
		if (file != null && file.exists() && file.isFile()) {
			return file;
		}
		// No callback is passed, so the fetch cannot be cancelled and reports no progress.
		bitmapImage = ImageLoader.asByteArray(name, null);
		if (bitmapImage != null) {
			SDCardUtil.writeFile("XinYi", pathName,
					new ByteArrayInputStream(bitmapImage));
			file = SDCardUtil.getFile("XinYi", pathName, false);
		}
		return file;
	}

	public byte[] loadFile(String path) {
		byte[] result = null;
		try {
			File file = null;
			if (path.startsWith("file:///mnt/sdcard")) {
				path = path.substring("file:///mnt/sdcard".length());
			}
			if (path.startsWith("/")) {
				file = SDCardUtil.getFile(path);
				InputStream stream = new FileInputStream(file);
				result = SDCardUtil.readFile(stream);
			} else {
				result = ImageLoader.asByteArray(path, null);
			}
		} catch (Exception e) {
			// Any failure, including a missing file, ends here and the method returns null.
			e.printStackTrace();

		}
		return result;
	}

	public String getCacheSDCardFile(String path, String cacheDir) {
		String name = getImageName(path);
		File file = SDCardUtil.getFile("XinYi",
				cacheDir + File.separator + name, false);
		return file.getAbsolutePath();
	}

	public byte[] loadFile(String path, String cacheDir) {
		byte[] result = null;
		String name = getImageName(path);
		String pathName = cacheDir + File.separator + name;
		try {
			// A missing cache file makes FileInputStream throw, which is caught below, so the
			// network fallback runs only when readFile itself returns null.
			File file = SDCardUtil.getFile("XinYi", pathName, false);
			InputStream stream = new FileInputStream(file);
			result = SDCardUtil.readFile(stream);

			if (result == null) {
				result = ImageLoader.asByteArray(path, null);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;
	}

	public Bitmap loadLocalImage(String path, String name) {
		return loadLocalImage(path, name, 1);
	}

	public Bitmap loadLocalImage(String path, String name, int scale) {
		return loadLocalImage(path, name, scale, null);
	}

	/**
	 * With a tag, the key is "path/tag_name" for the resized copy saved by saveBackImage; without
	 * one it is "path/name". The same string keys both the memory cache and the disk file, and a
	 * disk hit is decoded at the given scale and put in the memory cache.
	 */
	public Bitmap loadLocalImage(String path, String name, int scale,
			String tag) {
		if (name == null) {
			return null;
		}
		name = getImageName(name);
		String upfile = path + File.separator + name;
		String tagName = path + File.separator + tag + "_" + name;
		Bitmap result = null;
		if (tag != null) {
			result = (Bitmap) imageCache.get(tagName);
		} else {
			result = (Bitmap) imageCache.get(upfile);
		}

		if (result == null) {
			if (tag != null) {
				result = SDCardUtil.readBitmap("XinYi", tagName, scale);
				if (result != null) {
					cacheImage(tagName, result);
				}
			} else {
				result = SDCardUtil.readBitmap("XinYi", upfile, scale);
				if (result != null) {
					cacheImage(upfile, result);
				}
			}

		}

		return result;
	}

	/**
	 * True only for a name whose last fetch failed and which has not since loaded.
	 */
	public boolean isNull(String name) {
		return nullCache.contains(name);
	}

	public void loadImage(final String path, final String name,
			final IImageLoadCallback callback) {
		loadImage(path, name, callback, 1, null, 0, 0);
	}

	public void loadImage(final String path, final String name,
			final IImageLoadCallback callback, int scale) {
		loadImage(path, name, callback, scale, null, 0, 0);
	}

	/**
	 * Loads an image from the local cache or, failing that, from the network.
	 *
	 * @param maxWidth
	 *            width of the resized copy saved under the tag
	 * @param maxHeight
	 *            height of the resized copy saved under the tag
	 */
	public void loadImage(final String path, final String name,
			final IImageLoadCallback callback, int scale, String tag,
			int maxWidth, int maxHeight) {
		// Memory and disk are checked on the calling thread; only a miss is sent to the pool.
		Bitmap bit = loadLocalImage(path, name, scale, tag);
		if (bit != null) {
			final Bitmap f_bit = bit;
			final String tag_name = getImageName(name);
			// A hit is posted rather than called directly, so the callback always runs on the
			// handler's thread, after this method returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.imageLoaded(f_bit, name, path + File.separator
							+ tag_name);
				}
			});
		} else {
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
						readNetImage(path, name, callback, scale, tag,
								maxWidth, maxHeight);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	private void cacheImage(String upfile, Bitmap result) {
		// readBitmap gives null for bytes that fail to decode; nothing is cached then.
		if (result == null) {
			return;
		}
		int width = result.getWidth();
		int height = result.getHeight();
		// Only bitmaps under 80,000 pixels are kept in memory: 300x250 (75,000) is cached, 400x300
		// (120,000) is not and is read from disk each time.
		if (width * height < 200 * 200 * 2) {
			imageCache.put(upfile, result);
		}
	}

	public void loadNetImage(final String path, final String name,
			final IImageLoadCallback callback) {
		loadNetImage(path, name, callback, 1);
	}

	public void loadNetImage(final String path, final String name,
			final IImageLoadCallback callback, int scale) {
		loadNetImage(path, name, callback, scale, null, 0, 0);
	}

	/**
	 * Always goes to the network path, skipping the memory and disk checks that loadImage makes.
	 */
	public void loadNetImage(final String path, final String name,
			final IImageLoadCallback callback, int scale, String tag,
			int maxWidth, int maxHeight) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					readNetImage(path, name, callback, scale, tag, maxWidth,
							maxHeight);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Loads one URL on a pool thread. Concurrent requests for the same name share one download:
	 * the first caller creates the waiting list and fetches, later callers only append their
	 * callback and return. The check with its insert or append, and the removal of the entry,
	 * hold the lock on loaddings, so no callback joins a list that has already been served.
	 */
	private void readNetImage(final String cacheDir, final String name,
			final IImageLoadCallback callback, int scale, String tag,
			int maxWidth, int maxHeight) {
		// A null name returns without calling the callback.
		if (name != null) {
			List<IImageLoadCallback> list;
			synchronized (loaddings) {
				list = loaddings.get(name);
				if (list == null) {
					// A copy-on-write list lets several pool threads append callbacks at once.
					loaddings.put(name, new CopyOnWriteArrayList<IImageLoadCallback>());
				} else {
					list.add(callback);
				}
			}
			if (list == null) {
				// Read outside the lock; the entry stays because only the posted runnable below
				// removes it, and that is posted after this download.
				list = loaddings.get(name);
				list.add(callback);

				final List<IImageLoadCallback> loadding = list;
				final Bitmap result;
				final String tag_name;
				String imageName = getImageName2(name);
				// getImageName2 turns every '.' into '_', so a JPEG name such as "hab_jpg" becomes
				// "hab.jpg" again; other extensions keep their underscore.
				imageName = imageName.replace("_jpg", ".jpg");
				tag_name = "Images" + File.separator + imageName;
				String tagName = "Images" + File.separator + tag + "_"
						+ imageName;
				Bitmap temp = null;
				// The first caller's callback alone controls cancelling and progress for all
				// waiters.
				byte[] bitmapImage = ImageLoader.asByteArray(name, callback);
				if (bitmapImage != null) {
					// The full download is always saved under Images, whatever cacheDir was
					// passed; with a tag, a resized copy is written as well and that copy is what
					// gets decoded and cached.
					SDCardUtil.writeFile("XinYi", tag_name,
							new ByteArrayInputStream(bitmapImage));
					if (tag != null) {
						saveBackImage(bitmapImage, maxWidth, maxHeight, tagName);
						temp = SDCardUtil.readBitmap("XinYi", tagName, scale);
						cacheImage(tagName, temp);
					} else {
						temp = SDCardUtil.readBitmap("XinYi", tag_name, scale);
						cacheImage(tag_name, temp);
					}
					result = temp;
					nullCache.remove(name);
				} else {
					nullCache.put(name, true);
					result = null;
				}
				// Every waiting callback gets the same result, null included. The entry is dropped
				// first, so a request that comes later starts a load of its own.
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (loaddings) {
							loaddings.remove(name);
						}
						for (IImageLoadCallback callback : loadding) {
							callback.imageLoaded(result, name, tag_name);
						}
					}
				});
			}
		}
	}

	/**
	 * Stretches the whole image to exactly maxWidth by maxHeight without keeping its aspect ratio;
	 * 800x600 into 400x400 halves the width and scales the height by two thirds. Both sizes must
	 * be positive, since Bitmap.createBitmap rejects zero. An undecodable image writes nothing.
	 */
	private void saveBackImage(byte[] bitmapImage, int maxWidth,
			int maxHeight, String tagName) {
		Bitmap thumbBmp = BitmapFactory.decodeByteArray(bitmapImage, 0,
				bitmapImage.length);
		if (thumbBmp == null) {
			return;
		}
		Bitmap bmp = Bitmap.createBitmap(maxWidth, maxHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmp);
		Rect from = new Rect();
		from.left = 0;
		from.top = 0;
		from.right = from.left + thumbBmp.getWidth();
		from.bottom = from.top + thumbBmp.getHeight();
		Rect to = new Rect();
		to.left = 0;
		to.top = 0;
		to.right = to.left + maxWidth;
		to.bottom = to.top + maxHeight;
		canvas.drawBitmap(thumbBmp, from, to, null);
		thumbBmp.recycle();
		try {
			File file = SDCardUtil.getFile("XinYi", tagName, false);
			FileOutputStream fos = new FileOutputStream(file);
			// Written as JPEG at quality 100, whatever the source format was.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			bmp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Drops both the disk copy and the memory entry, so the next loadImage for this name goes to
	 * the network.
	 */
	public void refreshCache(String cacheDir, String name) {
		if (name == null || name.length() == 0) {
			return;
		}
		name = getImageName(name);
		String upfile = cacheDir + File.separator + name;
		File file = SDCardUtil.getFile("XinYi", upfile, false);
		file.delete();
		imageCache.remove(upfile);

	}

	/**
	 * Replaces the cached image with the given bytes on disk and in memory; the memory put here
	 * skips the pixel-count limit that cacheImage applies.
	 */
	public void refreshCache(String cacheDir, String name, byte[] bytes) {
		if (name == null || name.length() == 0) {
			return;
		}
		name = getImageName(name);
		String upfile = cacheDir + File.separator + name;
		InputStream is = new ByteArrayInputStream(bytes);
		Bitmap result = BitmapFactory.decodeStream(is);
		SDCardUtil.writeFile("XinYi", cacheDir + File.separator + name,
				new ByteArrayInputStream(bytes));
		imageCache.put(upfile, result);
	}

	public static byte[] asByteArray(String URLName,
			IImageLoadCallback callback) {
		try {
			InputStream content;
			Log.e("asByteArray ", URLName + " 11");
			// URIs starting with "content" or "file" are opened through the ContentResolver;
			// anything else must parse as a URL.
			if (URLName.startsWith("content")
					|| URLName.startsWith("file")) {
				Uri uri = Uri.parse(URLName);
				content = application.getContentResolver().openInputStream(uri);
			} else {
				URL url = new URL(URLName);
				URLConnection conn = url.openConnection();
				// Only the read timeout is set; the connect step uses the connection's default.
				conn.setReadTimeout(5 * 1000);
				conn.setDoInput(true);
				conn.connect();
				content = conn.getInputStream();
			}
			Log.e("asByteArray ", URLName + " 22");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (content != null) {
				byte[] data = new byte[1024];
				int len = 0;
				int index = 0;
				while ((len = content.read(data)) != -1) {
					if (callback != null) {
						// Checked before each 1 KB chunk; an inactive callback stops the read and
						// the method returns null.
						if (!callback.isActive()) {
							return null;
						}
					}
					bos.write(data, 0, len);
					index += len;
					if (callback != null) {
						// Reports the running byte total, not the chunk size; after 2,500 bytes in
						// chunks of 1,024, 1,024 and 452 it reports 1024, 2048, then 2500.
						callback.setLoadedSize(index);
					}
				}
				Log.e("Read Image from net", "success " + index + " " + URLName);
				byte[] result = bos.toByteArray();
				// too short to carry an image header
				if (result.length < 4) {
					content.close();
					return null;
				}
				byte[] temp = new byte[4];
				temp[0] = result[0];
				temp[1] = result[1];
				temp[2] = result[2];
				temp[3] = result[3];
				content.close();
				// Only the first four bytes are tested, and a TIF signature is rejected here,
				// since isPicture accepts only JPG, PNG, GIF and BMP.
				if (!isPicture(temp)) {
					result = null;
					Log.e("Read Image from net", "is not a picture");
				}
				return result;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Each byte becomes two lowercase hex digits, with a leading zero for small values: 0x0A gives
	 * "0a" and 0xFF gives "ff". A null or empty array gives null.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	public static final int JPG = 1;
	public static final int PNG = 2;
	public static final int GIF = 3;
	public static final int BMP = 4;
	public static final int TIF = 5;

	/**
	 * Expects a non-empty array, since bytesToHexString returns null otherwise. Signatures are
	 * tried in a fixed order and the first one found anywhere in the hex string wins; -1 means
	 * none matched.
	 */
	public static int getTypeByStream(byte[] b) {
		String result = bytesToHexString(b).toUpperCase();
		int re = -1;
		if (result.contains("FFD8FF")) {
			re = JPG;
		} else if (result.contains("89504E47")) {
			re = PNG;
		} else if (result.contains("47494638")) {
			re = GIF;
		} else if (result.contains("49492A00")) {
			re = TIF;
		} else if (result.contains("424D")) {
			re = BMP;
		}
		return re;
	}

	public static boolean isPicture(byte[] b) {
		int type = getTypeByStream(b);
		if (type == JPG) {
			return true;
		} else if (type == PNG) {
			return true;
		} else if (type == GIF) {
			return true;
		} else if (type == BMP) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the ImageFormat from the file path alone; this overload reads nothing itself.
	 */
	public ImageFormat loadPano(File file) {
		if (file == null) {
			return null;
		}
		Log.e("Load ImageFormat", file.getAbsolutePath());

		return new ImageFormat(file.getAbsolutePath());
	}

	/**
	 * Config is read before data from one buffered stream; any failure gives null, and the given
	 * stream is closed in every case.
	 */
	public ImageFormat loadPano(InputStream is) {
		ImageFormat format = null;
		InputStream bufferIn = is;
		try {
			InputStream buffer = new BufferedInputStream(bufferIn);
			format = new ImageFormat("");
			format.readConfig(buffer);
			format.readData(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			format = null;
		} finally {
			try {
				bufferIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return format;
	}

	public static String getImageName(String name) {
		name = name.replace("Thumbs", "Images");
		name = name.substring(name.indexOf("/Images/") + 8, name.length());
		return name;
	}

	public static String getImageName2(String name) {
		String result = "";
		name = name.replace('?', '_');
		name = name.replace('=', '_');
		int index = name.lastIndexOf('/');
		name = name.replace('.', '_');
		int i = 0;
		while (index != -1 && index != 0 && index != name.length() - 1
				&& i < 4) {
			result = name.substring(index + 1) + result;
			name = name.substring(0, index);
			index = name.lastIndexOf('/');
			i++;
		}
		return result;
	}

	public static final String PANO_FORMAT_EXT = ".panoeasy";

	// 本地寻找缓存
	public void loadPanoLocal(final String name,
			final IImageLoadCallback callback) {
		// The format file is named from the image name with ".jpg" replaced by the panorama
		// extension; the source image is looked for under Images with the same relative name.
		final String tag_name = getImageName(name);
		final String tag_format_name = "PanoCache" + File.separator
				+ tag_name.replace(".jpg", PANO_FORMAT_EXT);
		File file = SDCardUtil.getFile("XinYi", tag_format_name, false);
		if (file == null || !file.exists() || !file.isFile()) {
			final String tag_name_real = "Images" + File.separator + tag_name;
			File f_real = SDCardUtil.getFile("XinYi", tag_name_real, false);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 halves the memory of the full panorama decode compared with ARGB_8888.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			Bitmap result = BitmapFactory.decodeFile(f_real.getPath(), opt);
			if (result != null) {
				// Writes the tiled file first, so the loadPano call that follows reads what was
				// just written.
				formatBitmap(result, tag_format_name);
				ImageFormat format = loadPano(file);
				callback.imageForamtLoaded(format, name, tag_format_name);
				// The decoded bitmap is recycled only after the format is built; formatBitmap
				// draws from it.
				result.recycle();
			} else {
				callback.imageForamtLoaded(null, name, tag_format_name);
			}
		} else {
			ImageFormat format = loadPano(file);
			callback.imageForamtLoaded(format, name, tag_format_name);
		}
	}

	// 网上加载文件
	public void loadPano(final String name, final IImageLoadCallback callback) {
		// Works synchronously when the format file exists; otherwise the callback arrives later on
		// the handler's thread once the download and conversion finish.
		final String tag_name = getImageName2(name);
		final String tag_format_name = "PanoCache" + File.separator + tag_name
				+ PANO_FORMAT_EXT;
		File file = SDCardUtil.getFile("XinYi", tag_format_name, false);
		if (file == null || !file.exists() || !file.isFile()) {
			// The wrapper passes cancelling and progress through to the caller's callback and
			// answers with a format instead of a bitmap.
			loadNetImage("PanoCache", name, new IImageLoadCallback() {

				@Override
				public boolean isActive() {
					return callback.isActive();
				}

				@Override
				public void setTotalSize(int totalSize) {
					callback.setTotalSize(totalSize);
				}

				@Override
				public void setLoadedSize(int size) {
					callback.setLoadedSize(size);
				}

				@Override
				public void imageForamtLoaded(ImageFormat imf, String uri,
						String cacheFile) {
				}

				@Override
				public void imageLoaded(Bitmap bitmap, String uri,
						String cacheFile) {
					String tag_format_name = "PanoCache" + File.separator
							+ getImageName2(cacheFile) + PANO_FORMAT_EXT;
					if (bitmap != null) {
						formatBitmap(bitmap, tag_format_name);
						ImageFormat format = loadPano(file);
						callback.imageForamtLoaded(format, name, tag_format_name);
					} else {
						callback.imageForamtLoaded(null, name, tag_format_name);
					}

				}

			}, 1, null, 0, 0);

		} else {
			ImageFormat format = loadPano(file);
			callback.imageForamtLoaded(format, name, tag_format_name);
		}
	}

	/**
	 * Cuts the bitmap into a grid of blocks whose size ImageFormat picks, JPEG-encodes each and
	 * writes them all to the named file. Block (i, j) gets index j * wLen + i, row by row.
	 */
	public static void formatBitmap(Bitmap bitmap, String name) {
		if (bitmap == null) {
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		ImageFormat temp = new ImageFormat("", width, height);
		int blockWidth = temp.getBlockWidth();
		int blockHeight = temp.getBlockHeight();
		int wLen = width / blockWidth;
		int hLen = height / blockHeight;
		// Rounds up so a partial last column or row still gets a block: if blocks were 256 wide, a
		// width of 1000 gives 3 full columns plus one of 232 pixels.
		if (width % blockWidth != 0) {
			wLen += 1;
		}
		if (height % blockHeight != 0) {
			hLen += 1;
		}
		for (int j = 0; j < hLen; j++) {
			for (int i = 0; i < wLen; i++) {
				int cut_w = blockWidth;
				int cut_h = blockHeight;
				if (i == wLen - 1) {
					cut_w = width - i * blockWidth;
				}
				if (j == hLen - 1) {
					cut_h = height - j * blockHeight;
				}
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				// Every block bitmap is a full block in size; an edge block fills only its
				// top-left cut_w by cut_h area.
				Bitmap tag_bitmap = Bitmap.createBitmap(blockWidth,
						blockHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(tag_bitmap);
				Rect from = new Rect();
				from.left = i * blockWidth;
				from.top = j * blockHeight;
				from.right = from.left + cut_w;
				from.bottom = from.top + cut_h;
				Rect to = new Rect();
				to.left = 0;
				to.top = 0;
				to.right = to.left + cut_w;
				to.bottom = to.top + cut_h;
				canvas.drawBitmap(bitmap, from, to, null);
				tag_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
				ImageFormat.ImageBlock block = new ImageFormat.ImageBlock(output.size(),
						output.toByteArray(), j * wLen + i);
				temp.addBlock(block);
				tag_bitmap.recycle();
			}
		}
		OutputStream ouput = null;
		try {
			File file = SDCardUtil.getFile("XinYi", name, false);
			Log.e("FormatImage", file.getAbsolutePath() + " " + name);
			ouput = new FileOutputStream(file);
			temp.output(ouput);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ouput != null) {
				try {
					ouput.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Makes an ARGB_8888 copy with corners of radius roundValue times the width, so 0.1 on a
	 * 200-pixel-wide bitmap gives 20 pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, Float roundValue) {

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		paint.setFilterBitmap(false);
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = roundValue * bitmap.getWidth();

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		// The rounded rectangle is the mask: SRC_IN below keeps source pixels only where it was
		// drawn, leaving the corners transparent.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		// The transfer mode is cleared after the single masked draw.
		paint.setXfermode(null);
		return output;
	}
}
