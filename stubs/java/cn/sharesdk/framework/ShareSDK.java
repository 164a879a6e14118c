// Stand-in for the ShareSDK social sharing library (not served by any registry): only the members
// the app calls. It signs in to no platform and sends nothing anywhere.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	/**
	 * An empty body: nothing is set up here, whereas the real initSDK prepares the library before
	 * platforms are fetched.
	 */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	/** One platform object per name for the whole process, so its sign-in state outlives a screen. */
	public static synchronized Platform getPlatform(Context context, String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			platform = new Platform();
			platforms.put(name, platform);
		}
		return platform;
	}
}
