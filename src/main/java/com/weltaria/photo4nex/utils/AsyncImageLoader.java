/*
 * Loads images off the calling thread and hands them back through ImageCallback. Each load method
 * except loadDrawableNet2 first tries the soft-reference memory cache, and loadDrawableNet also
 * tries ImageFileCache, returning a Drawable at once on a hit. On a miss it makes a Handler on the
 * calling thread, starts a new Thread to decode a file or download a URL, and sends the result to
 * that Handler, which calls imageLoaded while the method itself returns null. A URL ending in
 * changeUrl skips both caches, which forces a fresh load.
 */
package com.weltaria.photo4nex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.weltaria.photo4nex.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 类描述：异步加载图片
 * 
 * @ClassName AsyncImageLoader
 * 业务描述: 主要提供从本地或者网络获取图片，并且有内存和文件缓存的功能
 * @function 1：loadDrawable(final String imageUrl,final ImageCallback
 *           imageCallback)从本地获取图片 2:loadDrawableNet(final String
 *           imageUrl,final ImageCallback imageCallback)从网络获取图片
 *           3:loadDrawableNet2(final String imageUrl,final ImageCallback
 *           imageCallback)从网络获取图片并缓存
 */

public class AsyncImageLoader {

	/**
	 * This memory cache is keyed by image path or URL. Soft references let the GC drop bitmaps
	 * under memory pressure, and a cleared entry counts as a miss and is loaded again. It is
	 * synchronized, as the loading threads fill it while the main thread reads it.
	 */
	private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	/**
	 * Suffix that makes a matching URL bypass the caches; set by setChangeUrl and put back to
	 * "123" by loadDrawable and loadDrawableNet on the next cache hit for another URL. Example:
	 * after setChangeUrl("a.jpg"), loading ".../a.jpg" reloads, and a later hit on ".../b.jpg"
	 * restores "123".
	 */
	private String changeUrl = "123";
	public Context mcontext;
	/**
	 * Disk cache read only by loadDrawableNet and filled by loadDrawableNet and loadDrawableNet2.
	 */
	private ImageFileCache fileCache = new ImageFileCache();

	public AsyncImageLoader(Context context) {
		this.mcontext = context;
	}

	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		// A hit needs the key present, a URL not ending in changeUrl and a referent not yet
		// cleared; a cleared entry falls through to a fresh load.
		if (imageCache.containsKey(imageUrl) && !imageUrl.endsWith(changeUrl)) {
			if (!changeUrl.equals("123")) {
				changeUrl = "123";
			}
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// Handler() binds to the calling thread's Looper, so imageLoaded runs back on that thread
		// and the call must come from a thread with a Looper, such as the UI thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl, mcontext);
				// The cache is filled on the worker thread before the message is sent, so by the
				// time the callback runs the entry is stored.
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		// A null return means the image will arrive later through imageCallback.
		return null;
	}

	// 从本地资源或内存中获取图片
	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback, final boolean isColor) {
		if (imageUrl != null) {
			// Unlike the two-argument form, this one never resets changeUrl, and a null imageUrl
			// skips the cache check and goes straight to a load.
			if (imageCache.containsKey(imageUrl)
					&& !imageUrl.endsWith(changeUrl)) {
				SoftReference<Drawable> softReference = imageCache
						.get(imageUrl);
				Drawable drawable = softReference.get();
				if (drawable != null) {
					return drawable;
				}
			}
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl, mcontext, isColor);
				// The entry is keyed by URL alone, so a gray and a color load of the same path
				// share one slot, and the last one stored is what the next hit returns.
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}

	// 主要是从网络获取图片
	public Drawable loadDrawableNet(final String imageUrl,
			final ImageCallback imageCallback) {
		Drawable drawable = null;
		if (imageUrl != null) {
			if (imageCache.containsKey(imageUrl)
					&& !imageUrl.endsWith(changeUrl)) {
				if (!changeUrl.equals("123")) {
					changeUrl = "123";
				}
				SoftReference<Drawable> softReference = imageCache
						.get(imageUrl);
				drawable = softReference.get();
				if (drawable != null) {
					return drawable;
				}
			}

			// The file cache is tried only after the memory cache misses, again unless the URL
			// ends in changeUrl; a disk hit is returned as is, without being put in imageCache.
			if (!imageUrl.endsWith(changeUrl)
					&& (drawable = fileCache.getImage(imageUrl)) != null) {
				return drawable;
			}
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable draw = null;
				// A path without "http:" or "https:" is read as a local file. Only network images
				// are written to the file cache, and if loading returns null the callback never
				// fires.
				if (imageUrl != null && (imageUrl.indexOf("http:")) == -1
						&& imageUrl.indexOf("https:") == -1) {
					draw = loadImageFromUrl(imageUrl, mcontext);
					if (draw != null) {
						Message message = handler.obtainMessage(0, draw);
						handler.sendMessage(message);
					}
				} else if (imageUrl != null) {
					draw = loadImageFromNet(imageUrl, mcontext);
					if (draw != null) {
						fileCache.saveBitmap(draw, imageUrl);
						Message message = handler.obtainMessage(0, draw);
						handler.sendMessage(message);
					}
				}
			}
		}.start();
		return null;
	}

	public Drawable loadDrawableNet2(final String imageUrl,
			final ImageCallback imageCallback) {
		// Preload only: no Handler is made and imageCallback is never called; a decoded image goes
		// into both caches, and the method always returns null.
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromNet2(imageUrl, mcontext);
				if (drawable != null) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(
							drawable));
					fileCache.saveBitmap(drawable, imageUrl);
				} 
			}
		}.start();
		return null;
	}

	// 从本地获取图片的方法
	public static Drawable loadImageFromUrl(String url, Context context) {
		// Decodes the file at url and rounds its corners; any exception swaps in the bundled
		// pano_thumbnail resource.
		Bitmap loadingBmp = null;
		try {
			loadingBmp = BitmapFactory.decodeFile(url);
			loadingBmp = PanoUtils.toCorner(loadingBmp);
		} catch (Exception e) {
			loadingBmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.pano_thumbnail);
		}
		return new BitmapDrawable(loadingBmp);
	}

	public static Drawable loadImageFromUrl(String url, Context context,
			boolean isColor) {
		Bitmap loadingBmp = null;
		try {
			loadingBmp = BitmapFactory.decodeFile(url);
			loadingBmp = PanoUtils.toCorner(loadingBmp);
		} catch (Exception e) {
			loadingBmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.pano_thumbnail);
		}

		// With isColor false the result is turned gray, the fallback thumbnail included.
		if (!isColor) {
			loadingBmp = PanoUtils.toGrayscale(loadingBmp);
		}
		return new BitmapDrawable(loadingBmp);
	}

	// 通过网络获取图片的方法
	public static Drawable loadImageFromNet(String url, Context context) {
		Bitmap thumbnailBmp = null;
		InputStream i = null;
		String fixedUrl = url.replace("com//", "com/");
		try {
			URL mUrl = new URL(fixedUrl);
			// A failure here is logged and leaves i null, and decoding below still runs.
			i = (InputStream) mUrl.getContent();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Bitmap m = null;
		try {
			// Any exception while decoding or rounding is dropped and leaves m null, and the
			// stream is closed either way.
			m = PanoUtils.toCorner(BitmapFactory.decodeStream(i));
		} catch (Exception e) {
		} finally {
			try {
				if (i != null) {
					i.close();
				}
			} catch (IOException e) {
			}
		}
		if (m != null) {
			thumbnailBmp = m;
		} else {
			thumbnailBmp = null;
		}

		if (thumbnailBmp == null) {
			return null;
		} else {
			return new BitmapDrawable(thumbnailBmp);
		}
	}

	public static Drawable loadImageFromNet2(String url, Context context) {
		Bitmap thumbnailBmp = null;
		InputStream i = null;
		// Here the url is used as given, and fetching and decoding share one try, so a
		// NullPointerException from either is also caught and the method returns null.
		try {
			URL mUrl = new URL(url);
			i = (InputStream) mUrl.getContent();
			thumbnailBmp = PanoUtils.toCorner(BitmapFactory.decodeStream(i));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			try {
				if (i != null) {
					i.close();
				}
			} catch (IOException e) {
			}
		}

		if (thumbnailBmp == null) {
			return null;
		} else {
			return new BitmapDrawable(thumbnailBmp);
		}
	}

	public void setChangeUrl(String changeUrl) {
		this.changeUrl = changeUrl;
	}

	/**
	 * Callers implement this; imageLoaded runs on the thread whose Looper the Handler was bound
	 * to.
	 */
	public interface ImageCallback {
		/**
		 * @param imageDrawable
		 *            图片
		 * @param imageUrl
		 *            当前图片地址
		 */
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
