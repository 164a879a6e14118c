/*
 * Tests the User tab's log-in, registration, forgotten-password, profile, nickname and avatar
 * flows, plus the lens's about page, against a ReplacementServer that holds the account "ann".
 * userTab opens MainTab on its User tab and keeps the controller in main; later steps use it to
 * read the activities that MainTab starts and to pause and resume it. logIn fills in the form and
 * returns once the profile's nickname field exists. row reads the stored user row through
 * DatabaseHelper, and onReplacement reads the account as the server holds it, so a test can check
 * both sides. pull is the same pull gesture that the profile's scroll view refreshes on.
 */
package com.weltaria.photo4nex;

import static com.weltaria.photo4nex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.weltaria.photo4nex.entity.TestGson;
import com.weltaria.photo4nex.more.AboutPanoActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.view.CustomProgressDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

/** The User tab and the about-the-lens pages, with two accounts. */
@RunWith(RobolectricTestRunner.class)
public class UserTabTest {

	/**
	 * This is static and overwritten by every userTab call, so it always refers to the most
	 * recently opened MainTab.
	 */
	static ActivityController<MainTab> main;

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.install();
		// Every test starts with the server holding the account "ann"; registration tests rely on
		// it to get the duplicate-account refusal.
		Host.account("ann");
	}

	/** MainTab opened, its User tab shown. */
	static UserActivity userTab() {
		main = Robolectric.buildActivity(MainTab.class).setup();
		((RadioButton) main.get().findViewById(R.id.radio_button4)).performClick();
		return (UserActivity) main.get().getLocalActivityManager().getActivity("user");
	}

	/** Logs in through the User tab's form (password "secret") and waits for the profile. */
	static UserActivity logIn(String account) throws Exception {
		return logIn(userTab(), account);
	}

	static UserActivity logIn(final UserActivity user, String account) throws Exception {
		((EditText) user.findViewById(R.id.username)).setText(account);
		((EditText) user.findViewById(R.id.userpsw)).setText("secret");
		user.findViewById(R.id.loginok).performClick();
		// The psuedit field exists only in the profile layout, so its presence shows the login has
		// finished.
		Host.settle(() -> user.findViewById(R.id.psuedit) != null);
		return user;
	}

	/** The stored user row's column. */
	static String row(Context context, String column) {
		DatabaseHelper helper = new DatabaseHelper(context);
		Cursor row = helper.queryUser();
		// moveToLast reads the last row, and an empty table gives null; the cursor and the helper
		// are both closed before returning.
		String value = row.moveToLast() ? row.getString(row.getColumnIndex(column)) : null;
		row.close();
		helper.close();
		return value;
	}

	static TestGson onReplacement(String account) {
		return new Gson().fromJson(Host.account(account), TestGson.class);
	}

	static Bitmap avatar(UserActivity user) {
		return ((BitmapDrawable) ((ImageButton) user.findViewById(R.id.psimg)).getDrawable()).getBitmap();
	}

	@Test
	public void logInSavesTheAccountAndShowsTheProfile() throws Exception {
		UserActivity user = logIn("ann");
		// The latest dialog is the progress dialog shown during the login, and the test waits
		// until it has been dismissed.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomProgressDialog);
		Host.settle(() -> !dialog.isShowing());
		assertEquals("ann", text(user, R.id.psuedit));
		assertEquals("ann", row(user, "NickName"));
		SharedPreferences prefs = user.getSharedPreferences("com.weltaria.photo4nex", 0);
		assertEquals("ann", prefs.getString("account", null));
		// After a login the account name and auto-login flag are stored, but never the password.
		assertNull(prefs.getString("password", null));
		assertTrue(prefs.getBoolean("auto", false));
	}

	@Test
	public void wrongPasswordOrUnknownMailShowTheServersMessage() throws Exception {
		final UserActivity user = userTab();
		((EditText) user.findViewById(R.id.username)).setText("ann");
		((EditText) user.findViewById(R.id.userpsw)).setText("wrong");
		user.findViewById(R.id.loginok).performClick();
		Host.settle(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login leaves the application offline and the login button still on screen.
		assertFalse(((JtApplication) user.getApplication()).isOnline());
		assertTrue(user.findViewById(R.id.loginok).isShown());

		// The mima button opens the forgotten-password form, in which an address unknown to the
		// server gets the server's message as a toast.
		user.findViewById(R.id.mima).performClick();
		Host.settle(() -> user.findViewById(R.id.getemail) != null);
		((EditText) user.findViewById(R.id.getemail)).setText("nobody");
		user.findViewById(R.id.resok).performClick();
		Host.settle(() -> "No account has this e-mail".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void registers() throws Exception {
		final UserActivity user = userTab();
		user.findViewById(R.id.zhuce).performClick();
		Host.settle(() -> user.findViewById(R.id.resemail) != null);
		// a refused registration whose reply comes at once (the task runs within the click)
		((EditText) user.findViewById(R.id.resemail)).setText("ann");
		((EditText) user.findViewById(R.id.respsw)).setText("secret");
		// Running tasks inline makes the server's refusal arrive during the click itself;
		// resetting the executor to null straight after returns later tasks to the normal queue.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		user.findViewById(R.id.resok).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Host.settle(() -> "This account already exists".equals(ShadowToast.getTextOfLatestToast()));
		// After that immediate refusal, the submit button must be clickable again for the next
		// attempt.
		assertTrue(user.findViewById(R.id.resok).isClickable());

		((EditText) user.findViewById(R.id.resemail)).setText("bob");
		user.findViewById(R.id.resok).performClick();
		// A successful registration returns to the login form with the new account filled in, and
		// bob can then log in on the server with "secret".
		Host.settle(() -> user.findViewById(R.id.loginok) != null);
		assertEquals(user.getString(R.string.user_register_success), ShadowToast.getTextOfLatestToast());
		assertEquals("bob", text(user, R.id.username));
		assertEquals(1, new AccountService().login("bob", "secret").getRetState());
	}

	@Test
	public void forgotPasswordSendsTheMail() throws Exception {
		final UserActivity user = userTab();
		user.findViewById(R.id.mima).performClick();
		Host.settle(() -> user.findViewById(R.id.getemail) != null);
		((EditText) user.findViewById(R.id.getemail)).setText("ann");
		user.findViewById(R.id.resok).performClick();
		Host.settle(() -> user.findViewById(R.id.loginok) != null);
		assertEquals(user.getString(R.string.user_sendtoyouremail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileShowsCountsAndAvatarAndPullRefreshes() throws Exception {
		final UserActivity user = logIn("ann");
		assertEquals("ann", text(user, R.id.theeamil));
		assertEquals("0", text(user, R.id.thetext1));
		// The avatar starts at 96 pixels wide, the size the tests treat as the avatar before any
		// upload.
		Host.settle(() -> avatar(user).getWidth() == 96);

		Host.publish("ann", "Harbour");
		// Pulling the profile's scroll view refetches the account, so the new pano raises both the
		// shown count and the stored PanoCount to 1.
		pull(user.findViewById(R.id.scoll));
		Host.settle(() -> text(user, R.id.thetext1).equals("1"));
		assertEquals("1", row(user, "PanoCount"));
	}

	@Test
	public void editsTheNickname() throws Exception {
		final UserActivity user = logIn("ann");
		EditText name = (EditText) user.findViewById(R.id.psuedit);
		name.requestFocus();
		name.setText("Ann Lee");
		// Pressing done in the nickname field sends the new name, which then appears on the server
		// and in the local row.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Host.settle(() -> user.getString(R.string.user_name_modify).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Ann Lee", onReplacement("ann").getNickName());
		assertEquals("Ann Lee", row(user, "NickName"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void changesTheAvatar() throws Exception {
		final UserActivity user = logIn("ann");
		Host.settle(() -> avatar(user).getWidth() == 96);
		user.findViewById(R.id.psimg).performClick();
		// Clicking the avatar starts a picture pick for a result, and the picked Uri is then
		// handed on to a crop request.
		IntentForResult pick = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		user.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picture));
		IntentForResult crop = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(picture, crop.intent.getData());

		Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xffcc3333);
		// the tab resumes as the crop screen closes, before the upload ends
		final Runnable[] upload = new Runnable[1];
		// The upload task is caught instead of being run, so that MainTab can pause and resume
		// before it finishes; running it afterwards checks that resuming does not undo the new
		// avatar.
		ShadowPausedAsyncTask.overrideExecutor(task -> upload[0] = task);
		user.onActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		ShadowPausedAsyncTask.overrideExecutor(null);
		main.pause().resume();
		upload[0].run();
		Host.settle(() -> user.getString(R.string.user_pic_modify).equals(ShadowToast.getTextOfLatestToast()));
		// The server's photo name ends in "_1.jpg", and the shown avatar becomes the 100-pixel
		// crop instead of the 96-pixel default.
		assertTrue(onReplacement("ann").getPhoto().endsWith("_1.jpg"));
		assertEquals(100, avatar(user).getWidth());
		Host.picture(main.get(), File.createTempFile("profile", ".png"));
	}

	@Test
	public void logsInAgainAtTheNextStart() throws Exception {
		logIn("ann");
		// the next start: a new process's JtApplication (offline, no profile) runs onCreate
		JtApplication app = (JtApplication) main.get().getApplication();
		// Clearing the online flag and the profile, then calling onCreate again, mimics a new
		// process; onCreate has to log in on its own from the stored account.
		app.setOnline(false);
		app.setGs(null);
		app.onCreate();
		assertTrue(app.isOnline());
		UserActivity user = userTab();
		assertEquals("ann", text(user, R.id.psuedit));
	}

	@Test
	public void aboutTheLensOpensItsPage() throws Exception {
		UserActivity user = logIn("ann");
		user.findViewById(R.id.chickknow).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		AboutPanoActivity about = Robolectric.buildActivity(AboutPanoActivity.class, intent).setup().get();
		assertEquals("http://www.panoapp.example/android_about_product/",
				shadowOf((android.webkit.WebView) about.findViewById(R.id.moreweb)).getLastLoadedUrl());
	}

	/** saveAccount inserts the first row and updates it after; after a log-out, the next account's row. */
	@Test
	public void saveAccountInsertsThenUpdatesTheOneRow() throws Exception {
		UserActivity user = userTab();
		JSONObject ann = new JSONObject(Host.account("ann"));
		// The first saveAccount inserts a row and the second updates it, so the nickname read back
		// is Ann Lee.
		user.saveAccount(ann.toString());
		user.saveAccount(ann.put("NickName", "Ann Lee").toString());
		assertEquals("Ann Lee", row(user, "NickName"));
		DatabaseHelper helper = new DatabaseHelper(user);
		// After the user row is deleted, bob's first save inserts again and his second updates it,
		// leaving exactly one row with PanoCount 4.
		helper.deleteUser();
		JSONObject bob = new JSONObject(Host.account("bob"));
		user.saveAccount(bob.toString());
		user.saveAccount(bob.put("PanoCount", 4).toString());
		assertEquals(1, helper.queryUser().getCount());
		helper.close();
		assertEquals("4", row(user, "PanoCount"));
	}

	// ---- the password kept in memory only; the avatar's crop and folder ----

	/** After a restart (auto-login, no password kept), a pull asks the user to sign in again. */
	@Test
	public void pullAfterARestartSignsInAgain() throws Exception {
		logIn("ann");
		JtApplication app = (JtApplication) main.get().getApplication();
		app.setOnline(false);
		app.setGs(null);
		// The password is kept only in this static field, so clearing it mimics a process that has
		// lost it even though auto-login still works.
		ReflectionHelpers.setStaticField(UserActivity.class, "sessionPassword", null); // a new process
		app.onCreate();
		final UserActivity user = userTab();
		Host.settle(() -> avatar(user).getWidth() == 96);
		Host.publish("ann", "Harbour");
		pull(user.findViewById(R.id.scoll));
		// Without a password the pull cannot refetch, so the tab falls back to the login form with
		// the account already filled in; after signing in again, the profile shows the new pano's
		// count.
		Host.settle(() -> user.findViewById(R.id.loginok) != null);
		assertEquals("ann", text(user, R.id.username));
		logIn(user, "ann");
		assertEquals("1", text(user, R.id.thetext1));
	}

	/** A crop that returns no picture changes nothing; with the picture folder gone, the upload saves the avatar. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarAfterAnEmptyCropAndWithoutThePictureFolder() throws Exception {
		final UserActivity user = logIn("ann");
		Host.settle(() -> avatar(user).getWidth() == 96);
		// An intent with no "data" extra stands for a crop that returns no picture, and the avatar
		// is left as it was.
		user.onActivityResult(2, Activity.RESULT_OK, new Intent());
		File folder = new File(Environment.getExternalStorageDirectory(), "Photo4nex");
		// Sorting in reverse order deletes each folder's files before the folder itself, so the
		// whole Photo4nex tree is removed; the upload then has to recreate it to write image.jpg.
		Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		user.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Host.settle(() -> user.getString(R.string.user_pic_modify).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(folder, "image.jpg").exists());
	}

	/** A user's pull: down on the view, drag down, release. */
	static void pull(View view) {
		long time = SystemClock.uptimeMillis();
		// Starting at y 10, the finger moves in 30-pixel steps to 600, 20 moves in all, with the
		// event time in milliseconds equal to y, and it lifts at 700 ms.
		float x = view.getWidth() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 30; y <= 600; y += 30) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, x, 600, 0));
	}
}
