/*
 * Gives IBody implementations empty lifecycle and loading methods, plus helpers that turn bitmaps
 * into GL textures. Loading by resource id runs loadBitmap, which decodes a raw resource as
 * RGB_565 and passes it through resize so both sides are powers of two. The Bitmap overload then
 * uploads the result and recycles it. setContext must run first, because loadBitmap reads
 * resources through context.
 */
package com.weltaria.photo4nex.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

abstract public class AbstractBody implements IBody {
	
	protected Context context;
	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}
	@Override
	public void onCreated( GL10 gl, EGLConfig config) {	}

	
	@Override
	public void destroy() { }
	

	
	@Override
	public void loadResource(IResourceLoadListener listener) {}
	
	public void loadResourceNet(IResourceLoadListener listener) {}
	
	@Override
	public void render(GL10 gl) { }

	@Override
	public int loadTexture(GL10 gl,Uri uri) { return 0; }

	@Override
	public int loadTexture(GL10 gl, int resourceId) {
		Bitmap bitmap = loadBitmap(resourceId);
		return loadTexture(gl, bitmap);
	}

	
	/**
	 * Creates one texture name, binds it, uploads the bitmap as level 0 and returns the name,
	 * which stays bound. The bitmap is recycled, so callers must not use it again.
	 */
	protected int loadTexture(GL10 gl, Bitmap bitmap)
	{
		//Generate one texture pointer...
		int textures[] = new int[1];
		
		//Generate a texture
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		
		//Set up texture filters
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		  
		//Set up texture wrap mode
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		  
		//Set up how the texture gets combined with color
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		  
		//Bind texture to the bitmap
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		  
		//All done, now clear out
		bitmap.recycle();
		  
		//Return the index out of the texture array
		return textures[0];
	}
	
	/**
	 * Copies the w-by-h region whose top-left corner is (x, y) into a new RGB_565 bitmap, placed
	 * at its origin.
	 */
	protected Bitmap cut(Bitmap bitmap, int x, int y, int w, int h)
	{
		bitmap.getConfig();
		Bitmap	result = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas  canvas = new Canvas(result);

		Rect src=new Rect();
		src.left=x;
		src.top=y;
		src.right=src.left+w;
		src.bottom=src.top+h;
		Rect dest=new Rect();
		dest.left=0;
		dest.top=0;
		dest.right=dest.left+w;
		dest.bottom=dest.top+h;
		canvas.drawBitmap(bitmap, src, dest, null);
		return result;
	}
	
	/**
	 * Scales down to the largest power of two not above each side, so 1000x600 becomes 512x512 and
	 * the source is recycled. A null input gives null, and an exception while scaling returns the
	 * original bitmap unchanged.
	 */
	protected Bitmap resize(Bitmap bitmap)
	{
		Bitmap result = null;
		if(bitmap!=null)
		{
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int newW = 0;
			int newH = 0;
			
			try {
				if(isPowerOf2(w) && isPowerOf2(h)) 
					result = bitmap;
				else
				{
					newW = prevPowerOf2(w);
					newH = prevPowerOf2(h);

					Bitmap.Config cfg = bitmap.getConfig();
			
					Log.i("bitmap size",w+" "+h+" "+newW+" "+newH);
					
					if(cfg==null) cfg = Bitmap.Config.RGB_565;
					
					// From 512*512 = 262144 pixels up (1000x600 is 600000), the copy uses RGB_565
					// whatever the source config.
					if(w*h>=512*512)
					{
						cfg = Bitmap.Config.RGB_565;
					}
					
					result = Bitmap.createBitmap(newW, newH, cfg);
					
					Canvas  canvas = new Canvas(result);
					Rect src=new Rect();
					src.left=0;
					src.top=0;
					src.right=src.left+w;
					src.bottom=src.top+h;
					Rect dest=new Rect();
					dest.left=0;
					dest.top=0;
					dest.right=dest.left+newW;
					dest.bottom=dest.top+newH;
					canvas.drawBitmap(bitmap, src, dest, null);
					bitmap.recycle();
					bitmap = result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = bitmap;
		}
		return result;
	}
	protected Bitmap loadBitmap(int resourceId)
	{
		InputStream stream = context.getResources().openRawResource(resourceId);
		Bitmap bitmap = null;
		BitmapFactory.Options opts;
		try
		{
			opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeStream(stream,null,opts);
			bitmap = resize(bitmap);
		}
		finally
		{
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;		
	}
	

	
	
	public static boolean isPowerOf2(int x)
	{   
	    // ~x+1 is -x, and -x & x keeps only the lowest set bit, which equals x only when x has a
	    // single bit set: 8 gives 8, while 12 gives 4. The test also returns true for 0.
	    return ((~x+1)&x)==x;  
	}
	
	public static int nextPowerOf2(int k)
	{
		int n;

		// Subtracting one keeps exact powers unchanged, the shifts copy the top set bit into every
		// lower bit, and adding one carries to the next power: 600 becomes 599, then 1023, then
		// 1024.
		n = k - 1;
		n |= n >>> 16;
		n |= n >>> 8;
		n |= n >>> 4;
		n |= n >>> 2;
		n |= n >>> 1;
		n += 1;

		return n;
	}

	public static int prevPowerOf2(int val)
	{
		// A power of two maps to itself; any other value gets half the next power, so 600 gives
		// 512.
		return isPowerOf2(val) ? nextPowerOf2(val) : nextPowerOf2(val) >> 1;	
	}
}
