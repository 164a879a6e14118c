/*
 * Readies the Robolectric host for the app and gives the tests their shared steps: starting the
 * servers' replacement and pointing the app at it, granting permissions and mounting storage,
 * registering and signing in accounts through the app's own AccountService, publishing a pano from
 * another account, waiting for background work, reading texts and saving screen pictures. server
 * comes before any AccountService call, since the property it sets is where the app sends its
 * requests.
 */
package com.weltaria.photo4nex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.google.gson.Gson;
import com.weltaria.photo4nex.entity.TestGson;
import com.weltaria.photo4nex.utils.AccountService;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import replacement.ReplacementServer;

/**
 * What the device and its installer give the app under Robolectric: the servers' replacement
 * on a free local port (the setting photo4nex.server points the app at it), the manifest's
 * permissions granted, external storage mounted; and waiting for the app's background work.
 */
public class Host {

	/** Starts a fresh servers' replacement and points the app at it. */
	public static ReplacementServer server() {
		// Port 0 lets the replacement take a free port, so each call yields a new server with its
		// own URL; the property then points at the newest.
		ReplacementServer server = ReplacementServer.start(0);
		System.setProperty("photo4nex.server", server.url());
		return server;
	}

	/**
	 * Grants what the manifest asks for and mounts external storage, as an installed app has, and
	 * lets URL.getContent() answer as on Android.
	 */
	public static void install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		// Every permission the manifest requests is granted, as at install time.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// Mounted storage lets the app write under Environment.getExternalStorageDirectory(),
		// where the camera tests find the shots.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An ActivityGroup (MainTab) launches its tabs through ActivityThread, which under this
		// flag asks a system context that Robolectric's ActivityThread lacks; devices of the app's
		// age have no such flag.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// Replaces the static flag holder so that Flags reads the fake.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// Android's URL.getContent() gives the response's InputStream whatever its type (the app's
		// image loader reads it so); the JVM's own handlers turn images into AWT producers. The
		// factory can be set once per JVM.
		try {
			URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
				@Override
				public ContentHandler createContentHandler(String mimetype) {
					return new ContentHandler() {
						@Override
						public Object getContent(URLConnection connection) throws IOException {
							return connection.getInputStream();
						}
					};
				}
			});
		} catch (Error alreadySet) {
		}
	}

	/** Runs the main looper, with the app's threads going on, until done holds (at most 20 s). */
	public static void settle(Callable<Boolean> done) throws Exception {
		// The deadline is 20000 ms from now; the condition is checked after every idle pass, so
		// one that is already true returns after a single pass.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there in time");
			}
			// The 50 ms sleep is what lets the app's own threads progress between passes.
			Thread.sleep(50);
		}
	}

	/**
	 * Registers account on the replacement (password "secret") and logs it in, through the app's
	 * AccountService; returns the login's Data, the account as the app stores it.
	 */
	public static String account(String account) {
		AccountService service = new AccountService();
		// The account string serves as both of the first two registration arguments, and the
		// password is always secret.
		service.register(account, account, "secret");
		// The login result's Data, turned into a string, is JSON that signIn and publish parse
		// into TestGson.
		return service.login(account, "secret").getData().toString();
	}

	/** Puts the logged-in account into the app, as a login does: online, with its profile. */
	public static TestGson signIn(String account) {
		JtApplication app = (JtApplication) RuntimeEnvironment.getApplication();
		app.setGs(new Gson().fromJson(account(account), TestGson.class));
		// Online is set too, because the camera tab refuses a choice while offline.
		app.setOnline(true);
		return app.getGs();
	}

	/**
	 * Another account publishes a 2:1 pano named name through the app's own upload
	 * (AccountService.uploadPano); returns the upload's reply.
	 */
	public static String publish(String account, String name) throws Exception {
		TestGson who = new Gson().fromJson(account(account), TestGson.class);
		File file = File.createTempFile("pano", ".jpg");
		// 400 x 200 gives the 2:1 shape, written as a JPEG of quality 90 to a temporary file.
		Bitmap pano = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		pano.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(file);
		pano.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Map<String, String> params = new HashMap<String, String>();
		params.put("panoname", name);
		params.put("panodesc", name);
		// Published as public, with the uploader's user key; the account ID goes as a separate
		// argument.
		params.put("IsPublic", "1");
		params.put("UserKey", who.getUserKey());
		return new AccountService().uploadPano(params, who.getAccountID(), file.getPath());
	}

	/** The text shown by the TextView id under root. */
	public static String text(View root, int id) {
		// The id must name a TextView under root; a missing id fails with a NullPointerException.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text shown by the TextView id of the activity. */
	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Writes a picture of the activity's screen as a PNG. */
	public static void picture(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Sized by the decor view, so the activity must already be laid out; a zero width or
		// height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// Creates missing folders, such as target for target/start.png.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
