/*
 * Loads images for display from a memory cache, files under the "Photo4nex" storage folder,
 * content URIs or HTTP, and converts bitmaps into the tiled ".panoeasy" pano format. A single
 * shared instance keeps a small bitmap cache, a set of urls whose download failed, and a map of
 * in-flight urls to waiting callbacks. Lookups go from loadLocalImage (memory, then disk) to
 * readNetImage on a five-thread pool, which downloads through asByteArray, writes the bytes to
 * disk, decodes them and caches small results. Results always reach callbacks through the handler,
 * not on pool threads. Static helpers name cache files from urls, sniff image signatures and cut
 * bitmaps into blocks.
 */
package com.weltaria.photo4nex.play;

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

import com.weltaria.photo4nex.utils.SDCardUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader
{
	public static final String PANO_FORMAT_EXT = ".panoeasy";
	
	public final static int JPG = 1;
    public final static int PNG = 2;
    public final static int GIF = 3;
    public final static int BMP = 4;
    public final static int TIF = 5;
    

	/**
	 * Created eagerly at class load, so every caller shares the same caches, pool and in-flight
	 * map.
	 */
	private static ImageLoader instance = new ImageLoader();

	private ExecutorService executorService;

	private final Handler handler = new Handler();

	/**
	 * Bitmaps keyed by "folder/name" or "folder/suffix_name"; only images passing cacheImage's
	 * pixel limit go in through the load paths.
	 */
	public ICache imageCache;
	
	/**
	 * Urls whose last download gave no picture; a later successful download removes the mark, and
	 * isNull reads it.
	 */
	private ICache nullCache;
	/**
	 * Maps a url being downloaded to every callback waiting on it; readNetImage uses this so
	 * concurrent requests for one url share a single download.
	 */
	private Map<String, List<IImageLoadCallback>> loaddings;

	/**
	 * Static and set from outside; asByteArray needs application set before it opens a content or
	 * file url.
	 */
	public static IHttpChannel httpChannel;
	public static Application application;
	
	private ImageLoader()
	{
		// Ten cached bitmaps, five download threads, and fifteen failure marks.
		this.imageCache = new FIFOCache(10);
		executorService = Executors.newFixedThreadPool(5);
		nullCache = new FIFOCache(15);
		loaddings = new ConcurrentHashMap<String, List<IImageLoadCallback>>();
	}

	public static ImageLoader getInstance()
	{
		return instance;
	}
	
	
	/**
	 * Gives a file under Photo4nex/temp on external storage, creating parent folders and an empty
	 * file if needed; returns null when storage is not mounted.
	 */
	public static File createTempFile(String name){
		String status = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(status)){
        	File file = new File(Environment.getExternalStorageDirectory() +File.separator + "Photo4nex"+File.separator+"temp"+File.separator+name);
        	File parent = file.getParentFile();
			if(!parent.exists()){
				parent.mkdirs();
			}
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return file;
        }
        return null;
	}

	
	public static File downLoad(String path,String url){
		String name = url.hashCode() + url.substring(url.lastIndexOf('.'));
		String fileName = path+File.separator+name;
		File file = SDCardUtil.getFile("Photo4nex", fileName, false);
		if(file == null || !file.exists() || !file.isFile()){
			byte[] data = asByteArray(url, null);
			if(data != null){
				SDCardUtil.writeFile("Photo4nex", fileName, new ByteArrayInputStream(data));
				file = SDCardUtil.getFile("Photo4nex", fileName, false);
			}
		}
		return file;
	}
	
	
	public byte[] loadFile(String path)
	{
		byte[] bytes = null;
		InputStream inputStream = null;
		try
		{
			if (path.startsWith("file:///mnt/sdcard"))
			{
				path = path.substring("file:///mnt/sdcard".length());
			}
			
			if (path.startsWith("/"))
			{
				File file = SDCardUtil.getFile(path);
				
				inputStream = new FileInputStream(file);
				bytes = SDCardUtil.readFile(inputStream);
			}
			else
			{
				bytes = asByteArray(path,null);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bytes;
	}
	
	public String getCacheSDCardFile(String path,String folder){
		String name = getImageName(path);
		String fileName = folder+File.separator+name;
		File file = SDCardUtil.getFile("Photo4nex", fileName, false);
		return file.getAbsolutePath();
	}

	public byte[] loadFile(String path,String folder)
	{
		String name = getImageName(path);
		String fileName = folder+File.separator+name;
		byte[] bytes = null;
		InputStream inputStream = null;
		try
		{

			File file = SDCardUtil.getFile("Photo4nex", fileName, false);
			
			inputStream = new FileInputStream(file);
			bytes = SDCardUtil.readFile(inputStream);
			// Falls back to fetching the original path when the cached copy reads as null.
			if(bytes == null){
				bytes = asByteArray(path,null);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bytes;
	}

	public Bitmap loadLocalImage(String folder, String imageUrl)
	{
		return loadLocalImage(folder,imageUrl, 1);
	}
	
	public Bitmap loadLocalImage(String folder, String imageUrl,int size)
	{
		return loadLocalImage(folder,imageUrl, size,null);
	}

	/**
	 * Memory is checked before disk, and a disk hit is put in memory through cacheImage, so the
	 * size limit applies here too. With a suffix the key becomes "folder/suffix_name", a separate
	 * entry from the unsuffixed one.
	 */
	public Bitmap loadLocalImage(String folder, String imageUrl,int size,String suffix) {
		Bitmap image = null;
		if (imageUrl == null)
		{

		}
		else
		{
			String name = this.getImageName(imageUrl);
			String cacheFileName  = folder+File.separator+name;
			String cacheSuffiFileName = folder+File.separator+suffix+"_"+name;
			if(suffix != null){
				image = (Bitmap) imageCache.get(cacheSuffiFileName);
			}else{
				image = (Bitmap) imageCache.get(cacheFileName);
			}
			if (image == null) {
				if(suffix != null){
					image = SDCardUtil.readBitmap("Photo4nex", cacheSuffiFileName,size);
					if(image != null){
						cacheImage(cacheSuffiFileName,image);
					}
				}else{
					image = SDCardUtil.readBitmap("Photo4nex", cacheFileName,size);
					if (image != null) {
						cacheImage(cacheFileName,image);
					}
				}
			}
		}
		return image;
	}

	public boolean isNull(String imageUrl)
	{
		return nullCache.contains(imageUrl);
	}
	
	public void loadImage(final String folder, final String url,final IImageLoadCallback callback)
	{
		loadImage(folder,url,callback,1,null,0,0);
	}
	
	public void loadImage(final String folder, final String url,final IImageLoadCallback callback,final int size)
	{
		loadImage(folder,url,callback,size,null,0,0);
	}
	public void loadImage(final String folder, final String url,final IImageLoadCallback callback,int size,final String suffix,int width,int height) {
		// A hit is still delivered through the handler so callers always get results
		// asynchronously and on the handler's thread.
		Bitmap image = loadLocalImage(folder, url,size,suffix);
		if (image != null) {
			final Bitmap fImage = image;
			handler.post(new Runnable() {
				public void run() {
					String name = getImageName(url);
					String cacheFileName  = folder+File.separator+name;
					callback.imageLoaded(fImage, url, cacheFileName);
				}
			});
		} else {
			executorService.submit(new Runnable() {
				public void run() {
					try{
						readNetImage(folder,url,callback,size,suffix,width,height);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	private void cacheImage(String url,Bitmap image){
		// Data that did not decode gives a null bitmap; nothing is cached then.
		if(image == null){
			return;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		// Only images under 80,000 pixels are kept in memory: 200x300 (60,000) is cached, 400x300
		// (120,000) is not.
		if(w*h < 800*100){
			imageCache.put(url, image);
		}
	}

	public void loadNetImage(final String folder, final String url,final IImageLoadCallback callback){
		loadNetImage(folder,url,callback,1);
	}
	
	public void loadNetImage(final String folder, final String imageUrl,final IImageLoadCallback callback,final int size){
		loadNetImage(folder,imageUrl,callback,size,null,0,0);
	}
	public void loadNetImage(final String folder, final String imageUrl,
			final IImageLoadCallback callback, final int size,final String suffix,
			final int width,final int height) {
		executorService.submit(new Runnable() {
			public void run() {
				try {
					readNetImage(folder, imageUrl, callback, size,
							suffix, width, height);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void readNetImage(final String folder, final String url,final IImageLoadCallback callback,int size,final String suffix,int width,int height) {
		Bitmap image = null;
		String cacheFileName = null;
		if (url != null)
		{
			List<IImageLoadCallback> loadding;
			// The first request for a url installs an empty list and goes on to download; later
			// requests only add their callback to that list and return, without starting another
			// download.
			synchronized (loaddings) {
				loadding = loaddings.get(url);
				if (null == loadding) {
					loaddings.put(url, new CopyOnWriteArrayList<IImageLoadCallback>());
				} else {
					loadding.add(callback);
				}
			}
			if (null == loadding)
			{
				// The entry stays in the map until the handler removes it, so reading it outside
				// the lock still finds the list.
				loadding = loaddings.get(url);
				loadding.add(callback);

				String name = getImageName(url);
				cacheFileName  = folder+File.separator+name;
				String cacheSuffiFileName = folder+File.separator+suffix+"_"+name;
				byte[] data = asByteArray(url,callback);
				if (data != null)
				{
					// The original bytes are always stored under the unsuffixed name; with a
					// suffix a resized copy is also written and that copy is what gets decoded and
					// cached.
					SDCardUtil.writeFile("Photo4nex", cacheFileName,new ByteArrayInputStream(data));
					
					if(suffix != null){
						this.saveBackImage(data, width, height, cacheSuffiFileName);
						image = SDCardUtil.readBitmap("Photo4nex", cacheSuffiFileName,size);
						cacheImage(cacheSuffiFileName,image);
 					}else{
 						image = SDCardUtil.readBitmap("Photo4nex", cacheFileName,size);
						cacheImage(cacheFileName,image);
 					}
					nullCache.remove(url);
				}
				else
				{
					// A null result also happens when the callback turns inactive mid-download, so
					// that url is marked as failed too.
					nullCache.put(url, true);
				}

				final String fCacheFileName = cacheFileName;
				final Bitmap fImage = image;
				final List<IImageLoadCallback> fLoadding = loadding;
				handler.post(new Runnable() {
					public void run() {
						// The url is removed under the same lock as a joining request, so every
						// callback that joined is in the list; a later request loads anew.
						synchronized (loaddings) {
							loaddings.remove(url);
						}
						for (IImageLoadCallback l : fLoadding) {
							l.imageLoaded(fImage, url, fCacheFileName);
						}
					}
				});
			}

		}

	}
	
	/**
	 * Stretches the decoded image to exactly width by height, ignoring aspect ratio, and saves it
	 * as JPEG at quality 100; data that does not decode writes nothing.
	 */
	private void saveBackImage(byte[] bms,int width,int height,String suffixFileName){
		Bitmap t = BitmapFactory.decodeByteArray(bms, 0, bms.length);
		if(t == null){
			return;
		}
		Bitmap b=Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(b);
		Rect sr = new Rect();
		sr.left = 0;
		sr.top = 0;
		sr.right = sr.left + t.getWidth();
		sr.bottom = sr.top + t.getHeight();
		Rect dr = new Rect();
		dr.left = 0;
		dr.top = 0;
		dr.right = dr.left + width;
		dr.bottom = dr.top + height;
		canvas.drawBitmap(t, sr, dr, null);
		t.recycle();
		try{
			FileOutputStream fos = null;
			File file = SDCardUtil.getFile("Photo4nex", suffixFileName, false);
			fos = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			b.recycle();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Deletes only the unsuffixed disk file and memory entry; suffixed variants for the same url
	 * are left in place.
	 */
	public void refreshCache(String folder, String url)
	{
		if (url != null && url.length() != 0)
		{
			String name = this.getImageName(url);
			String fileName  = folder+File.separator+name;

			File file = SDCardUtil.getFile("Photo4nex", fileName, false);
			file.delete();
			imageCache.remove(fileName);
		}
	}

	/**
	 * Writes the new bytes to disk and puts the decoded bitmap straight into memory, skipping
	 * cacheImage's size limit.
	 */
	public void refreshCache(String path,String url,byte[] data)
	{
		if (url != null && url.length() != 0)
		{
			String name = getImageName(url);
			String cacheName = path+File.separator+name;
			InputStream stream = new ByteArrayInputStream(data);
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			SDCardUtil.writeFile("Photo4nex", path+File.separator+name, new ByteArrayInputStream(data));
			imageCache.put(cacheName, bitmap);
		}
	}
	public static byte[] asByteArray(String url,IImageLoadCallback callback)
	{
		try
		{
			InputStream is = null;
			Log.e("asByteArray ", url +" 11");
			// Urls starting with "content" or "file" are opened through the content resolver;
			// anything else goes through URLConnection with five-second connect and read timeouts.
			if(url.startsWith("content") || url.startsWith("file")){
				Uri uri = Uri.parse(url);
				is = ImageLoader.application.getContentResolver().openInputStream(uri);
			}else{
				URL imageUrl = new URL(url);
				URLConnection conn = imageUrl.openConnection();

				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.setDoInput(true);
				conn.connect();

				is = conn.getInputStream();
				if(callback != null){
					// The reported total is the connection's content length, which may be -1 when
					// the server does not send one.
					callback.setTotalSize(conn.getContentLength());
				}
			}
			Log.e("asByteArray ", url +" 22");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (is != null)
			{
				byte[] buffer = new byte[1024];
				int num = 0;
				int len = 0;
				while ((num = is.read(buffer)) != -1)
				{
					// Checked before each 1024-byte chunk is kept, so a caller that goes inactive
					// stops the read and gets null.
					if(callback != null && !callback.isActive()){
						return null;
					}
					out.write(buffer, 0, num);
					len += num;
					if(callback != null){
						callback.setLoadedSize(len);
					}
				}

				Log.e("Read Image from net", "success " + len +" "+url);

				byte[] bytes = new byte[4];
				byte[] source = out.toByteArray();
				// A body shorter than four bytes is checked with zeros in place of the missing ones.
				System.arraycopy(source, 0, bytes, 0, Math.min(4, source.length));
				is.close();
				// Only the first four bytes are sniffed; bodies whose signature is not accepted by
				// isPicture are dropped and null is returned.
				if(!isPicture(bytes)){
					Log.e("Read Image from net", "is not a picture");
					source = null;
				}
				return source;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 将byte数组转换为十六进制字符串
	 */
	public static String bytesToHexString(byte[] bArray) {
		StringBuilder sb = new StringBuilder();
		if(bArray != null && bArray.length > 0){
			for(int i=0;i<bArray.length;i++){
				int v = bArray[i]&0xff;
				String hv = Integer.toHexString(v);
				if(hv.length()<2){
					sb.append(0);
				}
				sb.append(hv);
			}
			return sb.toString();
		}
		return null;
	}
	/**
	 * 获得文件扩展
	 */
	public static int getTypeByStream(byte[] bStream) {
		// Signatures are tested in the order JPG, PNG, GIF, TIF, BMP and the first found wins;
		// contains lets a match start anywhere in the given bytes, and -1 means none matched.
		String filetypeHex = bytesToHexString(bStream).toUpperCase();
		int type = -1;
		if(filetypeHex.contains("FFD8FF")){
			type = JPG;
		}else if(filetypeHex.contains("89504E47")){
			type=  PNG;
		}else if(filetypeHex.contains("47494638")){
			type=  GIF;
		}else if(filetypeHex.contains("49492A00")){
			type=  TIF;
		}else if(filetypeHex.contains("424D")){
			type=  BMP;
		}
		return type;
	}
	
	public static boolean isPicture(byte[] type){
		int t = getTypeByStream(type);
		// TIF is recognised by getTypeByStream but not accepted here, so TIF data is treated as
		// not a picture.
		return t == JPG || t == PNG || t == GIF || t == BMP;
	}

	public ImageFormat loadPano(File file)
	{
		if (file == null)
		{
			return null;
		}
		else
		{
			Log.e("Load ImageFormat", file.getAbsolutePath());
			return new ImageFormat(file.getAbsolutePath());
		}
	}
	
	/**
	 * The stream is wrapped in a buffer and read config first, then data; any failure gives null
	 * after the stream is closed.
	 */
	public ImageFormat loadPano(InputStream inputStream)
	{
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(inputStream);
			ImageFormat imageFormat = new ImageFormat("");
			imageFormat.readConfig(is);
			imageFormat.readData(is);
			return imageFormat;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	

	public static String getImageName(String url)
	{
		String name = url;
		name = name.replace("Thumbs", "Images");
		int index = name.indexOf("/Images/");
		name = name.substring(index + "/Images/".length(), name.length());
		return name;
	}
	
	public static String getImageName2(String url)
	{
		String name = "";
		url = url.replace('?', '_');
		url = url.replace('=', '_');
		int index = url.lastIndexOf('/');
		url = url.replace('.', '_');
		int count = 0;
		while (index != -1 && index !=0 && index != url.length()-1 && count < 4)
		{
			name = url.substring(index + 1) + name;
			url = url.substring(0, index);
			index = url.lastIndexOf('/');
			count++;
		}

		return name;
	}
	
	public void loadPanoLocal(String url,final IImageLoadCallback callback){
		String name = ImageLoader.getImageName(url);
		// The pano cache name is the image name with ".jpg" replaced, so "a/b.jpg" maps to
		// "PanoCache/a/b.panoeasy"; on a miss the already-downloaded copy under "Images" is
		// decoded as RGB_565 and converted first.
		String cacheFile = "PanoCache"+File.separator+name.replace(".jpg", ".panoeasy");
		File file = SDCardUtil.getFile("Photo4nex",cacheFile, false);
		if (file != null && file.exists() && file.isFile()){
			ImageFormat imf = loadPano(file);
			callback.imageForamtLoaded(imf, url, cacheFile);
		}else{
			String imageName  = "Images"+File.separator+name;
			File real = SDCardUtil.getFile("Photo4nex",imageName, false);
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = BitmapFactory.decodeFile(real.getPath(),op);
			if(bitmap != null){
				ImageLoader.formatBitmap(bitmap, cacheFile);
				ImageFormat imf = loadPano(file);
				callback.imageForamtLoaded(imf, url, cacheFile);
				bitmap.recycle();
			}else{
				callback.imageForamtLoaded(null, url, cacheFile);
			}
		}
	}
	
	/**
	 * Names the pano file with getImageName2; on a miss the image is fetched into "Images" and the
	 * wrapper forwards progress and the active check to the caller's callback.
	 */
	public void loadPano(String url,final IImageLoadCallback callback){
		String name = ImageLoader.getImageName2(url);
		String cacheFile = "PanoCache"+File.separator+name+".panoeasy";
		File file = SDCardUtil.getFile("Photo4nex",cacheFile, false);
		if (file != null && file.exists() && file.isFile()){
			ImageFormat imf = loadPano(file);
			callback.imageForamtLoaded(imf, url, cacheFile);
		}else{
			this.loadNetImage("Images", url, new IImageLoadCallback() {

				public void imageLoaded(Bitmap bitmap,String url,String cacheFileName) {
					// The name comes from the url, as the outer method's did. So the pano file
					// written here is the one checked on the next call.
					String cacheName = ImageLoader.getImageName2(url);
					String cacheFile = "PanoCache"+File.separator+cacheName+".panoeasy";
					if(bitmap != null){
						ImageLoader.formatBitmap(bitmap, cacheFile);
						ImageFormat imf = loadPano(file);
						callback.imageForamtLoaded(imf, url, cacheFile);
					}else{
						callback.imageForamtLoaded(null, url, cacheFile);
					}
					
				}

				public void imageForamtLoaded(ImageFormat imf, String url,String cacheFileName) {
					
				}

				public boolean isActive() {
					return callback.isActive();
				}

				public void setLoadedSize(int loadedSize) {
					callback.setLoadedSize(loadedSize);
				}

				public void setTotalSize(int totalSize) {
					callback.setTotalSize(totalSize);
				}
				
			}, 1, null, 0, 0);
		}
	}
	
	/**
	 * Cuts the bitmap into a grid of blocks sized by ImageFormat and writes them, JPEG-compressed,
	 * to the file named by url.
	 */
	public static void formatBitmap(Bitmap bitmap,String url){
		if(bitmap != null){
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			ImageFormat imf = new ImageFormat("",width,height);
			int blockWidth = imf.getBlockWidth();
			int blockHeight = imf.getBlockHeight();
			// Columns and rows are rounded up: a 1000-pixel width with 256-pixel blocks gives 3
			// full columns plus one, whose real width is 1000 - 768 = 232.
			int wLen = width / blockWidth;
			int hLen = height / blockHeight;
			if(width % blockWidth != 0){
				wLen++;
			}
			if(height % blockHeight != 0){
				hLen++;
			}
			for(int j=0;j<hLen;j++){
				for(int i=0;i<wLen;i++){
					int realWidth = blockWidth;
					int realHeight = blockHeight;
					if(i == wLen-1){
						realWidth = width - i * blockWidth;
					}
					if(j == hLen-1){
						realHeight = height - j * blockHeight;
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Every block bitmap has the full block size; an edge block's smaller piece is
					// drawn at its top-left and the rest keeps the new bitmap's initial pixels.
					Bitmap b=Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.RGB_565);
			        Canvas canvas = new Canvas(b);
			        Rect sr = new Rect();
			        sr.left = i*blockWidth;
			        sr.top = j * blockHeight;
			        sr.right = sr.left+realWidth;
			        sr.bottom = sr.top + realHeight;
			        Rect dr = new Rect();
			        dr.left = 0;
			        dr.top = 0;
			        dr.right = dr.left + realWidth;
			        dr.bottom = dr.top + realHeight;
			        canvas.drawBitmap(bitmap, sr, dr, null);
					b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					
					// Block indexes run row by row, j*wLen+i, so block (i=1, j=2) in a 4-column
					// grid is number 9.
					ImageFormat.ImageBlock block = new ImageFormat.ImageBlock(baos.size(),baos.toByteArray(),j*wLen+i);
					imf.addBlock(block);
					b.recycle();
				}
			}
			FileOutputStream fos = null;
			try{
				File file = SDCardUtil.getFile("Photo4nex", url, false);
				Log.e("FormatImage", file.getAbsolutePath()+" "+url);
				fos = new FileOutputStream(file);
				imf.output(fos);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(fos != null){
					try{
						fos.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	}
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, Float r) { 
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565); 
        Canvas canvas = new Canvas(output); 
        Paint paint = new Paint(); 
        paint.setFilterBitmap(false);
        
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); 
        RectF rectF = new RectF(rect); 
        // The corner radius is r times the width: r = 0.1 on a 200-pixel-wide bitmap gives 20
        // pixels.
        float roundPx = r*bitmap.getWidth();
        paint.setAntiAlias(true); 
        canvas.drawARGB(0, 0, 0, 0); 
        paint.setColor(0xff424242); 
       
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 
        // SRC_IN draws the source only where the rounded rectangle was painted, so pixels outside
        // the rounded corners keep the canvas's initial content.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
        canvas.drawBitmap(bitmap, rect, rect, paint); 
        paint.setXfermode(null);
        return output; 
  }
}
