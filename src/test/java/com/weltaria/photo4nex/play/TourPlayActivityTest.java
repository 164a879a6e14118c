/*
 * Tests the tour player with a local tour opened from the My tab and a public tour opened from the
 * Pub tab's grid, checking its titles, gallery and tool buttons. The local test syncs two
 * published panos into the database and writes a tour row with its bind rows directly, then plays,
 * syncs, shares, publishes, renames and deletes the tour. After each step it compares the tour row
 * (tourRow) with the account's tour list on the server (myTours). The public test makes the tour
 * on the server for another account and checks the reduced tool set. tools and label come from
 * PicPlayToolsTest, so button numbering matches there.
 */
package com.weltaria.photo4nex.play;

import static com.weltaria.photo4nex.Host.text;
import static com.weltaria.photo4nex.play.PicPlayToolsTest.label;
import static com.weltaria.photo4nex.play.PicPlayToolsTest.tools;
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
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.weltaria.photo4nex.Host;
import com.weltaria.photo4nex.JtApplication;
import com.weltaria.photo4nex.MainTab;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.entity.TestGson;
import com.weltaria.photo4nex.my.CreatTourActivity;
import com.weltaria.photo4nex.my.EditPanoActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** The tour player, as the My tab (a local tour) and the Pub tab (a public tour) open it. */
@RunWith(RobolectricTestRunner.class)
public class TourPlayActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.install();
	}

	@Test
	public void playsSyncsEditsAndDeletesALocalTour() throws Exception {
		// The two panos are published for the signed-in account; Hall's thumbnail address becomes
		// the tour's face.
		TestGson me = Host.signIn("me@example.com");
		String face = new JSONObject(Host.publish("me@example.com", "Hall")).getJSONObject("o").getString("thumbnailUrl");
		Host.publish("me@example.com", "Kitchen");
		JtApplication app = (JtApplication) RuntimeEnvironment.getApplication();
		// setReflash(true) is set before MainTab starts; the test then waits until the My tab's
		// sync has stored both panos in the local table.
		app.setReflash(true);
		ActivityController<MainTab> main = Robolectric.buildActivity(MainTab.class).setup();
		Activity my = main.get().getLocalActivityManager().getCurrentActivity();
		Host.settle(() -> count(new DatabaseHelper(app).query(me.getAccountID())) == 2);
		my.findViewById(R.id.roma).performClick();
		// a tour made while the server was out of reach, as the tour editor and the pano picker
		// leave it: not uploaded, private, its two panos bound in order, the first one its face
		DatabaseHelper helper = new DatabaseHelper(app);
		ContentValues tour = new ContentValues();
		tour.put("tourName", "House");
		tour.put("tourType", 0);
		tour.put("uuid", "tour-1");
		tour.put("AccountID", me.getAccountID());
		tour.put("IsPublic", 0);
		tour.put("Uploaded", 0);
		// The list is comma-ended, "1,2,", and the server keeps that form.
		tour.put("panoList", "1,2,");
		tour.put("tourFacePano", face);
		helper.insertTours(tour);
		// Bind rows tie the tour's uuid to pano ids 1 and 2, which the player shows as Hall then
		// Kitchen.
		for (String id : new String[] { "1", "2" }) {
			ContentValues bind = new ContentValues();
			bind.put("TourUUID", "tour-1");
			bind.put("PanoID", id);
			helper.insertBind(bind);
		}
		helper.close();
		// Pausing and resuming makes the My tab reread its tours, so the new row appears in the
		// grid.
		main.pause().resume();
		((PullToRefreshGridView) my.findViewById(R.id.gview)).getRefreshableView().performItemClick(null, 0, 0);
		TourPlayActivity player = Robolectric.buildActivity(TourPlayActivity.class,
				shadowOf(my).getNextStartedActivity()).setup().get();

		assertEquals("House", text(player, R.id.panoname));
		// The line reads the current pano's name, its position and the count.
		assertEquals("Hall 1/2", text(player, R.id.tourname));
		assertEquals(2, player.gallery.getAdapter().getCount());
		player.findViewById(R.id.nextpano2).performClick();
		assertEquals("Kitchen 2/2", text(player, R.id.tourname));
		player.findViewById(R.id.prepano2).performClick();
		assertEquals("Hall 1/2", text(player, R.id.tourname));
		// An unsynced private tour shows 12378.
		assertEquals("12378", tools(player));

		// Sync: the test waits until tools become 125678, then checks that the row reads Uploaded
		// 3.
		player.findViewById(R.id.pbutton3).performClick();
		Host.settle(() -> tools(player).equals("125678"));
		ContentValues row = tourRow(app);
		assertEquals("3", row.getAsString("Uploaded"));
		// The server holds one tour; its brackets are stripped to parse it, and its TourSN must
		// match the row's tourSN.
		JSONObject synced = new JSONObject(myTours(me).substring(1, myTours(me).length() - 1));
		assertEquals(row.getAsString("tourSN"), synced.getString("TourSN"));
		assertEquals("1,2,", synced.getString("PanoList"));
		player.findViewById(R.id.pbutton6).performClick();
		// Tool 6 passes the tour's FlashLink as the "flash" extra.
		assertEquals(synced.getString("FlashLink"), shadowOf(player).getNextStartedActivity().getStringExtra("flash"));
		player.findViewById(R.id.pbutton5).performClick();
		Intent mail = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail text carries the Html5Link, the more_mima string, a quote mark and the
		// SharePwd, in that order.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(
				synced.getString("Html5Link") + player.getString(R.string.more_mima) + "\"" + synced.getString("SharePwd")));

		// Making the tour public adds tool 4 (1245678), sets IsPublic 1 in the row and puts House
		// in the public tour list.
		player.findViewById(R.id.pbutton8).performClick();
		Host.settle(() -> label(player, R.id.pbutton8).equals(player.getString(R.string.play_private)));
		assertEquals("1245678", tools(player));
		assertEquals("1", tourRow(app).getAsString("IsPublic"));
		assertTrue(new AccountService().getTourlist(0, null, "1").getJsonArray().contains("\"House\""));
		player.findViewById(R.id.pbutton4).performClick();
		// Tool 4 passes the Html5Link as the "sn" extra.
		assertEquals(synced.getString("Html5Link"), shadowOf(player).getNextStartedActivity().getStringExtra("sn"));

		player.findViewById(R.id.pbutton1).performClick();
		Intent edit = shadowOf(player).getNextStartedActivityForResult().intent;
		// The player's result intent drives a real CreatTourActivity; its result is handed back
		// below.
		CreatTourActivity editor = Robolectric.buildActivity(CreatTourActivity.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.name)).setText("Villa");
		editor.findViewById(R.id.localright).performClick();
		Host.settle(() -> editor.isFinishing());
		shadowOf(player).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("Villa", text(player, R.id.panoname));
		// The new name reaches both the title and the server.
		assertTrue(myTours(me).contains("\"Villa\""));

		player.findViewById(R.id.pbutton2).performClick();
		Intent pick = shadowOf(player).getNextStartedActivity();
		assertEquals(EditPanoActivity.class.getName(), pick.getComponent().getClassName());
		// Tool 2 opens the pano picker for this tour's uuid.
		assertEquals("tour-1", pick.getStringExtra("uuid"));

		player.findViewById(R.id.pbutton7).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After confirming with the negative button, the test waits until the tour row is gone,
		// then checks the server list and the bind rows.
		Host.settle(() -> count(new DatabaseHelper(app).queryTourForuuid("tour-1")) == 0);
		assertEquals("[]", myTours(me));
		assertEquals(0, count(new DatabaseHelper(app).queryBindUuid("tour-1")));
	}

	@Test
	public void playsAPublicTourFromThePubTab() throws Exception {
		String hall = new JSONObject(Host.publish("other@example.com", "Hall")).getJSONObject("o").getString("ID");
		String kitchen = new JSONObject(Host.publish("other@example.com", "Kitchen")).getJSONObject("o").getString("ID");
		TestGson other = new Gson().fromJson(Host.account("other@example.com"), TestGson.class);
		Map<String, String> tour = new HashMap<String, String>();
		tour.put("TourName", "Open house");
		tour.put("IsPublic", "1");
		// Kitchen is listed first, so it opens as 1/2.
		tour.put("PanoList", kitchen + "," + hall);
		// The tour is made directly on the server for the other account; its Html5Link is what the
		// player must hand on.
		String link = new AccountService().SyncTour(tour, other.getAccountID(), other.getUserKey()).getData()
				.getString("Html5Link");

		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		Activity pub = main.getLocalActivityManager().getCurrentActivity();
		pub.findViewById(R.id.roma).performClick();
		GridView grid = ((PullToRefreshGridView) pub.findViewById(R.id.gview2)).getRefreshableView();
		// The grid fills after loading, so the test waits for the one tour.
		Host.settle(() -> grid.getCount() == 1);
		grid.performItemClick(null, 0, 0);
		TourPlayActivity player = Robolectric.buildActivity(TourPlayActivity.class,
				shadowOf(pub).getNextStartedActivity()).setup().get();

		// The pano names load after the player starts, hence the wait.
		Host.settle(() -> text(player, R.id.tourname).equals("Kitchen 1/2"));
		assertEquals("Open house", text(player, R.id.panoname));
		assertEquals(2, player.gallery.getAdapter().getCount());
		// A public tour of another account shows only tools 4, 5 and 6.
		assertEquals("456", tools(player));
		player.findViewById(R.id.pbutton6).performClick();
		Intent code = shadowOf(player).getNextStartedActivity();
		// Tool 6 here passes the Html5Link as "html5" and leaves out "mima".
		assertEquals(link, code.getStringExtra("html5"));
		assertFalse(code.hasExtra("mima"));
	}

	private static int count(Cursor cursor) {
		// Closes the cursor after counting, so callers can pass a fresh query inline.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private static ContentValues tourRow(JtApplication app) {
		// Reads the first row for uuid "tour-1" into a fresh ContentValues.
		Cursor cursor = new DatabaseHelper(app).queryTourForuuid("tour-1");
		cursor.moveToFirst();
		ContentValues row = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, row);
		cursor.close();
		return row;
	}

	private static String myTours(TestGson me) {
		return new AccountService().getMyTourlist(me.getAccountID(), me.getUserKey()).getJsonArray();
	}
}
