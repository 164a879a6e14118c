/*
 * Tests the player's tool buttons (pbutton1 to pbutton8) for imported, uploaded and others' public
 * panos, with the player opened from the My or Pub tab of a fresh MainTab. Each test signs in
 * where it needs to, imports a 2:1 picture, clicks tools and waits until the visible set changes.
 * Results are checked three ways: tools gives the visible button numbers, row gives the account's
 * local database row, and AccountService gives what the server lists. Settling on the visible tool
 * string is how each test knows an asynchronous upload or flip has finished.
 */
package com.weltaria.photo4nex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltaria.photo4nex.Host;
import com.weltaria.photo4nex.MainTab;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.entity.TestGson;
import com.weltaria.photo4nex.my.EditNameActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.utils.SDCardUtil;
import com.weltaria.photo4nex.view.PlayButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The player's tools for a pano, as the My and Pub tabs open the player. */
@RunWith(RobolectricTestRunner.class)
public class PicPlayToolsTest {

	/**
	 * The name importPano stores the picture under, without its extension, and the name the Thumbs
	 * and Images files are checked under.
	 */
	private static final String IMPORTED = "Photo_2024-01-01_10-00-00.jpg";
	/**
	 * Set by each test's sign-in; row, myPanos and importPano all read it, so they must run after
	 * Host.signIn.
	 */
	private TestGson me;

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.install();
	}

	@Test
	public void uploadsEditsSavesAndDeletesAnImportedPano() throws Exception {
		// This account is the owner of the imported pano.
		me = Host.signIn("me@example.com");
		// the More tab's default: new panos are public
		RuntimeEnvironment.getApplication().getSharedPreferences("com.weltaria.photo4nex", 0).edit()
				.putInt("IsPublic", 1).commit();
		importPano();
		PicPlayActivity player = openFromMyTab();

		// Upload: the test waits until the visible tools change from 12678 to 1345678, the
		// uploaded-and-public set.
		player.findViewById(R.id.pbutton2).performClick();
		Host.settle(() -> tools(player).equals("1345678"));
		ContentValues row = row();
		// Import leaves Uploaded at 1, and a finished upload leaves it at 3.
		assertEquals("3", row.getAsString("Uploaded"));
		// The public preference set above has reached the row.
		assertEquals("1", row.getAsString("IsPublic"));
		assertTrue(new File(SDCardUtil.getImageName2(row.getAsString("Thumbnail"))).exists());
		assertTrue(new AccountService().getPanolist(0, 1, 10).getJsonArray().contains("\"Pano 1\""));
		// The label offers the state a click would switch to: play_private while the pano is
		// public.
		assertEquals(player.getString(R.string.play_private), label(player, R.id.pbutton8));

		player.findViewById(R.id.pbutton1).performClick();
		// The edit screen is started for a result; its intent is fed to a real EditNameActivity.
		Intent edit = shadowOf(player).getNextStartedActivityForResult().intent;
		EditNameActivity editor = Robolectric.buildActivity(EditNameActivity.class, edit).setup().get();
		assertEquals("Pano 1", ((EditText) editor.findViewById(R.id.name)).getText().toString());
		((EditText) editor.findViewById(R.id.name)).setText("Harbour");
		((CheckBox) editor.findViewById(R.id.checkBox)).setChecked(false);
		editor.findViewById(R.id.localright).performClick();
		Host.settle(() -> editor.isFinishing());
		// The editor's result is handed back to the player as startActivityForResult would.
		shadowOf(player).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("Harbour", ((TextView) player.findViewById(R.id.panoname)).getText().toString());
		// Now private, so tool 3 is gone: 145678.
		assertEquals("145678", tools(player));
		assertEquals("Harbour", row().getAsString("PanoName"));
		// The account's list holds one pano; its brackets are stripped to parse the single object.
		JSONObject mine = new JSONObject(myPanos().substring(1, myPanos().length() - 1));
		assertEquals("Harbour", mine.getString("PanoName"));
		assertEquals(0, mine.getInt("IsPublic"));

		// Tool 6 writes one picture here; the folder is made first so its listing is not null.
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		player.findViewById(R.id.pbutton6).performClick();
		assertEquals(1, camera.list().length);

		// Delete asks first; the negative button is the one that confirms.
		player.findViewById(R.id.pbutton7).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Deleting finishes the player; only then are the server list and row checked.
		Host.settle(() -> player.isFinishing());
		assertEquals("[]", myPanos());
		assertEquals(null, row());
	}

	@Test
	public void toolsOfPublicAndLocalPanosAndLocalDelete() throws Exception {
		// A pano of another account, opened from the Pub tab, shows only tools 3, 4 and 5.
		Host.publish("other@example.com", "Kitchen");
		assertEquals("345", tools(openFromPubTab()));

		me = Host.signIn("me@example.com");
		importPano();
		PicPlayActivity player = openFromMyTab();
		// An imported, not uploaded, private pano shows 12678, and tool 8 offers play_public.
		assertEquals("12678", tools(player));
		assertEquals(player.getString(R.string.play_public), label(player, R.id.pbutton8));

		// a local pano is deleted here only, with its files
		player.findViewById(R.id.pbutton7).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle(() -> player.isFinishing());
		assertEquals(null, row());
		// Both the thumbnail and the image copy of the local pano are gone.
		File folder = new File(Environment.getExternalStorageDirectory(), "Photo4nex");
		assertFalse(new File(folder, "Thumbs/" + IMPORTED).exists());
		assertFalse(new File(folder, "Images/" + IMPORTED).exists());
	}

	@Test
	public void publicFlagFlipsInTheRowThenOnTheServer() throws Exception {
		me = Host.signIn("me@example.com");
		importPano();
		PicPlayActivity player = openFromMyTab();

		// not uploaded: only the row changes
		player.findViewById(R.id.pbutton8).performClick();
		// Flipping before upload changes the row only (IsPublic 0 to 1); the server still lists
		// nothing.
		Host.settle(() -> label(player, R.id.pbutton8).equals(player.getString(R.string.play_private)));
		assertEquals("1", row().getAsString("IsPublic"));
		assertEquals("[]", myPanos());

		// the upload carries the row's flag, then the flip goes to the server
		player.findViewById(R.id.pbutton2).performClick();
		Host.settle(() -> tools(player).equals("1345678"));
		assertTrue(new AccountService().getPanolist(0, 1, 10).getJsonArray().contains("\"Pano 1\""));
		// Once uploaded, the flip also reaches the server, which removes the pano from the public
		// list and hides tool 3.
		player.findViewById(R.id.pbutton8).performClick();
		Host.settle(() -> label(player, R.id.pbutton8).equals(player.getString(R.string.play_public)));
		assertEquals("0", row().getAsString("IsPublic"));
		assertEquals("[]", new AccountService().getPanolist(0, 1, 10).getJsonArray());
		assertFalse(tools(player).contains("3"));
	}

	/** The numbers of the tool buttons shown (pbutton1..8), e.g. "345". */
	static String tools(Activity player) {
		// Position i in this array is button i + 1; a missing or hidden button adds nothing, and
		// the digits are joined in order.
		int[] ids = { R.id.pbutton1, R.id.pbutton2, R.id.pbutton3, R.id.pbutton4, R.id.pbutton5,
				R.id.pbutton6, R.id.pbutton7, R.id.pbutton8 };
		String shown = "";
		for (int i = 0; i < ids.length; i++) {
			View button = player.findViewById(ids[i]);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				shown += i + 1;
			}
		}
		return shown;
	}

	static String label(Activity player, int id) {
		return ((PlayButton) player.findViewById(id)).getText().toString();
	}

	/** The Pub tab (offline) once its list shows the one published pano, and the player its row opens. */
	public static PicPlayActivity openFromPubTab() throws Exception {
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		Activity pub = main.getLocalActivityManager().getCurrentActivity();
		ListView list = ((PullToRefreshListView) pub.findViewById(R.id.locallist)).getRefreshableView();
		// The list is filled after loading, so the test waits until it has more than two children;
		// child 1 is the row tapped.
		Host.settle(() -> list.getChildCount() > 2);
		list.getChildAt(1).performClick();
		return Robolectric.buildActivity(PicPlayActivity.class, shadowOf(pub).getNextStartedActivity()).setup().get();
	}

	/** The My tab (online), a tap on its first pano, and the player it opens. */
	private PicPlayActivity openFromMyTab() {
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		Activity my = main.getLocalActivityManager().getCurrentActivity();
		// No waiting here: the My tab's list already holds the imported pano's row at child 1
		// after setup.
		View row = ((PullToRefreshListView) my.findViewById(R.id.locallist)).getRefreshableView().getChildAt(1);
		// A down and up touch on the row opens the player.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		return Robolectric.buildActivity(PicPlayActivity.class, shadowOf(my).getNextStartedActivity()).setup().get();
	}

	/** A 2:1 picture imported from the gallery as the My tab does it (row Uploaded 1, "Pano 1"). */
	private void importPano() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Photo4nex");
		new File(folder, "Thumbs").mkdirs();
		new File(folder, "Images").mkdirs();
		// A blank 400x200 JPEG stands for the picture picked from the gallery.
		File picture = File.createTempFile("picked", ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The date string and "Pano 1" become the row's date and name; the file name is passed
		// without ".jpg".
		SDCardUtil.panoToSdcard(picture.getPath(), IMPORTED.replace(".jpg", ""), "2024-01-01 10:00:00",
				"Pano 1", me.getAccountID(), RuntimeEnvironment.getApplication());
	}

	/** The account's pano row, or null. */
	private ContentValues row() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor cursor = helper.query(me.getAccountID());
		ContentValues row = null;
		// Only the first row the query returns is read; with no row the result stays null.
		if (cursor.moveToFirst()) {
			row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, row);
		}
		// Both the cursor and the helper are closed so each call starts fresh.
		cursor.close();
		helper.close();
		return row;
	}

	private String myPanos() {
		return new AccountService().getMyPanolist(me.getAccountID(), me.getUserKey()).getJsonArray();
	}
}
