/*
 * Contract for a GL10-drawn object that is created with the surface, rendered, given a Context,
 * loads resources reporting to a listener, makes texture ids and is destroyed.
 */
package com.weltaria.photo4nex.play;

import android.content.Context;
import android.net.Uri;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface IBody {

	void onCreated(GL10 gl, EGLConfig config);
	void render(GL10 gl);
	void setContext(Context context);
	Context getContext();
	void loadResource(IResourceLoadListener listener);
	int loadTexture(GL10 gl,Uri uri);
	void destroy();
	public int loadTexture(GL10 gl, int resourceId);
}
