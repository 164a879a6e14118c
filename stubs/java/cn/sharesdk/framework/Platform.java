// Stand-in for ShareSDK's Platform (not served by any registry). authorize() marks the account
// signed in and reports completion, removeAccount() signs it out; share() only reports
// completion. No network, no real account.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	private static final int ACTION_AUTHORIZING = 1;
	private static final int ACTION_SHARE = 9;

	private boolean valid;
	private PlatformActionListener listener;

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		valid = true;
		if (listener != null) {
			// Completion is reported at once, inside authorize() and with an empty result map; the
			// real ShareSDK first takes the user through the platform's sign-in and reports back
			// afterwards.
			listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
		}
	}

	public void removeAccount() {
		valid = false;
	}

	public boolean isValid() {
		return valid;
	}

	public void share(ShareParams params) {
		if (listener != null) {
			// params is ignored and nothing is posted, whereas the real share() sends the content
			// to the platform before reporting.
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	public static class ShareParams {
		public String text;
		public String imagePath;
	}
}
