/*
 * Receives a loaded Bitmap or ImageFormat with its url and file, progress sizes, and an isActive
 * flag.
 */
package com.weltaria.photo4nex.play;

import android.graphics.Bitmap;

public interface IImageLoadCallback {
	void imageLoaded(Bitmap bitmap, String url, String file);
 	void imageForamtLoaded(ImageFormat format, String url, String file);
 	
 	boolean isActive();
 	void setLoadedSize(int size);
 	void setTotalSize(int size);
 	
}
