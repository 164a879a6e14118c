/*
 * Drives the my tab of MainTab for a signed-in account. Helpers write pano, tour and bind rows
 * through DatabaseHelper, and JPEG files under external storage, the way the camera and tour
 * screens leave them; myTab then builds a new MainTab that reads them. Taps, swipes and drags are
 * touch sequences from finger, and rows and grid cells are read from the laid-out views. Results
 * are checked in the views, in the database, and in the server's own lists through AccountService.
 * Work the app does after a click returns, or on the server, is awaited with Host.settle. The
 * h1000dp qualifier makes the screen 1000dp tall, and row and cell only find views that are laid
 * out on it.
 */
package com.weltaria.photo4nex;

import static com.weltaria.photo4nex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.photo4nex.entity.PanoNet;
import com.weltaria.photo4nex.entity.TestGson;
import com.weltaria.photo4nex.my.CreatTourActivity;
import com.weltaria.photo4nex.my.DrapListActivity;
import com.weltaria.photo4nex.my.EditPanoActivity;
import com.weltaria.photo4nex.play.PicPlayActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.utils.SDCardUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import replacement.ReplacementServer;

/** The my tab, its own panos and tours, logged in against the servers' replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MyTabTest {

	/**
	 * The email of the account the tests publish to and sign in as.
	 */
	private static final String ANN = "ann@example.com";
	/**
	 * Set by myTab. Tests pause and resume it to make the tab read its data again.
	 */
	private ActivityController<MainTab> tabs;
	private MainTab main;
	/**
	 * Tests that expect a fetch from the server call setReflash(true) on it before myTab.
	 */
	private JtApplication app;
	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.install();
		app = (JtApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listsPanosWithTheirStateAndTours() throws Exception {
		// (9 - i) gives the first name the latest ShootTime and the last name the earliest. The
		// list, read newest first, therefore keeps the array order.
		int id = Host.signIn(ANN).getAccountID();
		String[] names = { "p3", "p2", "p1", "p0", "failed" };
		// The states pair with the texts checked below: 3 is Synced, 2 and 1 are Not synced, 0 is
		// Not stitched, and -1 is Stitching failed.
		int[] states = { 3, 2, 1, 0, -1 };
		for (int i = 0; i < names.length; i++) {
			pano(id, names[i], ext("Photo4nex/Thumbs/" + names[i] + ".jpg").getPath(), "2020-01-0" + (9 - i) + " 10:00:00", states[i]);
		}
		tour(id, "Loft", 0, null, 2);
		// Only p3's thumbnail exists as a real image file, and it becomes Loft's cover.
		jpeg(ext("Photo4nex/Thumbs/p3.jpg"), 200, 100);
		DatabaseHelper db = new DatabaseHelper(app);
		ContentValues cover = new ContentValues();
		cover.put("tourFacePano", ext("Photo4nex/Thumbs/p3.jpg").getPath());
		// tour stores the name as the uuid too, so the key given to updateTour matches Loft either
		// way.
		db.updateTour(cover, "Loft");
		db.close();
		MyActivity my = myTab();

		String[] texts = { "Synced", "Not synced", "Not synced", "Not stitched", "Stitching failed" };
		for (int i = 0; i < texts.length; i++) {
			assertEquals(names[i], text(row(my, i), R.id.panoname));
			assertEquals(texts[i], text(row(my, i), R.id.panoupload));
		}
		// a tap opens the player on that row; a capture not stitched yet opens nothing
		finger(row(my, 1), 10, 10, 10, 10);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(PicPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("p2", ((PanoNet) play.getSerializableExtra("pano")).getPanoName());
		assertEquals(1, play.getIntExtra("pos", -1));
		// Row 3 is p0, state 0, and tapping it starts nothing.
		finger(row(my, 3), 10, 10, 10, 10);
		assertNull(shadowOf(main).getNextStartedActivity());

		// roma switches to the tour grid: the pano list hides and the left button becomes "New
		// tour".
		my.findViewById(R.id.roma).performClick();
		assertEquals(View.GONE, my.list.getVisibility());
		assertEquals("New tour", ((TextView) my.findViewById(R.id.localleft)).getText());
		View cell = cell(my);
		assertEquals("Loft", text(cell, R.id.tourName));
		// The count comes from the row's panoCount of 2, although no pano is bound to Loft.
		assertEquals("2 panoramas", text(cell, R.id.tourCount));
		// marked as not uploaded yet
		assertEquals(View.VISIBLE, cell.findViewById(R.id.up).getVisibility());
		// a newer tour with no cover yet takes the first cell, without Loft's cover
		Host.settle(() -> ((ImageView) cell.findViewById(R.id.image)).getDrawable() != null);
		// Attic starts with count 0, and the earlier CreateTime written next puts it in the first
		// cell, ahead of Loft.
		tour(id, "Attic", 0, null, 0);
		ContentValues newer = new ContentValues();
		newer.put("CreateTime", "2020-01-01 10:00:00");
		db.updateTour(newer, "Attic");
		db.close();
		// Pause and resume make the tab read its tours again.
		tabs.pause().resume();
		assertEquals("Attic", text(cell(my), R.id.tourName));
		// Attic has no tourFacePano, and the reused first cell must not keep the image Loft showed
		// in it.
		assertNull(((ImageView) cell(my).findViewById(R.id.image)).getDrawable());
		my.findViewById(R.id.picture).performClick();
		assertEquals(View.VISIBLE, my.list.getVisibility());
		assertEquals("Import", ((TextView) my.findViewById(R.id.localleft)).getText());
	}

	@Test
	public void refreshesFromTheServerAfterALoginAndOnAPull() throws Exception {
		// A pano published on the server before sign-in. Its server ID is read from o.ID in the
		// JSON reply.
		String roof = new JSONObject(Host.publish(ANN, "roof")).getJSONObject("o").getString("ID");
		TestGson ann = Host.signIn(ANN);
		AccountService service = new AccountService();
		Map<String, String> loft = new HashMap<String, String>();
		loft.put("TourName", "Loft");
		loft.put("LocalTourID", "loft");
		// Creates the tour on the server and binds the published pano to it. No local rows exist,
		// so everything the tab shows has to come from the server.
		String tourId = "" + service.SyncTour(loft, ann.getAccountID(), ann.getUserKey()).getData().getInt("TourID");
		service.UpdateTourPano(ann.getAccountID(), ann.getUserKey(), tourId, roof);
		// Marks the app for a refresh, so the tab that opens next fetches from the server.
		app.setReflash(true);
		final MyActivity my = myTab();

		// Both the pano list and the tour list must have arrived before anything is checked.
		Host.settle(() -> my.dataArray.size() == 1 && my.Tours.size() == 1);
		assertEquals("roof", text(row(my, 0), R.id.panoname));
		assertEquals("Synced", text(row(my, 0), R.id.panoupload));
		my.findViewById(R.id.roma).performClick();
		View cell = cell(my);
		assertEquals("Loft", text(cell, R.id.tourName));
		assertEquals("1 panoramas", text(cell, R.id.tourCount));

		my.findViewById(R.id.picture).performClick();
		// The second pano is published only after the first load. settle(() -> true) lets pending
		// work finish before the pull.
		Host.publish(ANN, "yard");
		Host.settle(() -> true);
		// A drag from y 10 down to y 900 over the list is the pull that refreshes it.
		finger(my.list, 50, 10, 50, 900);
		Host.settle(() -> my.dataArray.size() == 2);
		// The newer pano comes first.
		assertEquals("yard", text(row(my, 0), R.id.panoname));
	}

	@Test
	public void importsA21PanoramaPickedFromTheGallery() throws Exception {
		int id = Host.signIn(ANN).getAccountID();
		MyActivity my = myTab();

		// 800 by 400 is exactly 2:1.
		pick(my, 800, 400);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// panos returns the rows newest first, so index 0 is the imported one.
		ContentValues row = panos(id).get(0);
		assertEquals("Pano 1", row.getAsString("PanoName"));
		// Uploaded 1 is what shows as Not synced.
		assertEquals(1, (int) row.getAsInteger("Uploaded"));
		String thumb = row.getAsString("Thumbnail");
		assertTrue(thumb, thumb.contains("/Photo4nex/Thumbs/Photo_") && new File(thumb).exists());
		// The full image sits next to the thumbnail, with Images in place of Thumbs in the path.
		assertTrue(new File(thumb.replace("/Thumbs/", "/Images/")).exists());
		assertEquals("Not synced", text(row(my, 0), R.id.panoupload));
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(PicPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(thumb, ((PanoNet) play.getSerializableExtra("pano")).getThumbnail());
		assertEquals(0, play.getIntExtra("pos", -1));
		// The import opens the player at once on position 0, flagged as local.
		assertTrue(play.getBooleanExtra("local", false));
	}

	@Test
	public void refusesAPictureThatIsNot21() throws Exception {
		int id = Host.signIn(ANN).getAccountID();
		MyActivity my = myTab();

		// 800 by 401 misses 2:1 by one pixel, which is enough to be refused.
		pick(my, 800, 401);
		assertEquals("This picture is not a 2:1 panorama", ShadowToast.getTextOfLatestToast());
		assertTrue(panos(id).isEmpty());
		// The Thumbs folder is not even created, so nothing was written before the ratio check.
		assertFalse(ext("Photo4nex/Thumbs").exists());
		// The stored "pano" value stays at its default of 0.
		assertEquals(0, my.getSharedPreferences("com.weltaria.photo4nex", 0).getInt("pano", 0));
	}

	@Test
	public void stitchesTheCapturesOnline() throws Exception {
		TestGson ann = Host.signIn(ANN);
		// A null stitch id means this capture has not been uploaded yet.
		String thumb = capture(ann.getAccountID(), "Photo_2020-01-01_10-00-00", null);
		final MyActivity my = myTab();
		assertEquals("1 captures wait to be stitched: tap to stitch online", text(my, R.id.picount));

		// piliang starts stitching every waiting capture. pingnow is the progress panel shown
		// while that runs.
		my.findViewById(R.id.piliang).performClick();
		Host.settle(() -> my.findViewById(R.id.pingnow).isShown());
		assertEquals("Stitching 1/1", text(my, R.id.pingcount));
		// the service answers "running" once: one wait of the app's 5 s poll
		Host.settle(() -> my.findViewById(R.id.piliang).getVisibility() == View.GONE);
		assertFalse(my.findViewById(R.id.pingnow).isShown());
		assertEquals("Synced", text(row(my, 0), R.id.panoupload));
		ContentValues row = panos(ann.getAccountID()).get(0);
		// After stitching, the row holds Uploaded 3, a server thumbnail URL and an Html5Link. The
		// full image is downloaded to the path SDCardUtil.getImageName2 derives from that URL.
		assertEquals(3, (int) row.getAsInteger("Uploaded"));
		String url = row.getAsString("Thumbnail");
		// The thumbnail is now a loopback http URL instead of a file path.
		assertTrue(url, url.startsWith("http://127.0.0.1:"));
		assertNotNull(row.getAsString("Html5Link"));
		assertTrue(new File(SDCardUtil.getImageName2(url)).exists());
		// The fisheye shots are gone after the upload. The first one's path is derived from the
		// thumbnail by swapping Thumbs for FishEyeImages and adding _1.
		assertFalse(new File(thumb.replace("Thumbs", "FishEyeImages").replace(".jpg", "_1.jpg")).exists());
		// The server's own list names the pano after the capture.
		JSONArray mine = new JSONArray(new AccountService().getMyPanolist(ann.getAccountID(), ann.getUserKey()).getJsonArray());
		assertEquals("Photo_2020-01-01_10-00-00", mine.getJSONObject(0).getString("PanoName"));
	}

	@Test
	public void aFailedStitchShowsItsFailureAndCancelStopsTheRest() throws Exception {
		int id = Host.signIn(ANN).getAccountID();
		// an older capture whose stitch the service doesn't know, and a new one
		capture(id, "Photo_2020-01-01_10-00-00", "unknown");
		capture(id, "Photo_2020-01-02_10-00-00", null);
		final MyActivity my = myTab();

		my.findViewById(R.id.piliang).performClick();
		// The run reaches the second of the two captures, so the failing older one did not stop
		// it.
		Host.settle(() -> "Stitching 2/2".equals(text(my, R.id.pingcount)));
		// pingxx cancels the run, and the panel must disappear.
		my.findViewById(R.id.pingxx).performClick();
		Host.settle(() -> true);
		assertFalse(my.findViewById(R.id.pingnow).isShown());
		// the list is read again once the stitching thread ends
		Host.settle(() -> "Stitching failed".equals(text(row(my, 1), R.id.panoupload)));
		assertEquals("Not stitched", text(row(my, 0), R.id.panoupload));
		assertEquals("1 captures wait to be stitched: tap to stitch online", text(my, R.id.picount));
		// The newer capture, cancelled mid-run, stays at Uploaded 0 but now has a LocalPanoID,
		// which it was created without, so its upload got that far.
		assertEquals(0, (int) panos(id).get(0).getAsInteger("Uploaded"));
		assertNotNull(panos(id).get(0).getAsString("LocalPanoID"));
		// The older one is marked -1, shown as Stitching failed.
		assertEquals(-1, (int) panos(id).get(1).getAsInteger("Uploaded"));
	}

	@Test
	public void aCaptureMadeWhileStitchingWaitsForTheNextRun() throws Exception {
		int id = Host.signIn(ANN).getAccountID();
		capture(id, "Photo_2020-01-01_10-00-00", null);
		capture(id, "Photo_2020-01-02_10-00-00", null);
		final MyActivity my = myTab();
		// The test holds the server object's lock for the whole block. It waits until the thread
		// named replacement-server is BLOCKED before adding the third capture, so the run is still
		// on its first upload.
		synchronized (server) {
			my.findViewById(R.id.piliang).performClick();
			// the first upload waits at the service; meanwhile a new capture comes back to the tab
			Host.settle(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
					t -> t.getName().equals("replacement-server") && t.getState() == Thread.State.BLOCKED));
			capture(id, "Photo_2020-01-03_10-00-00", null);
			// Pause and resume make the tab read its data again while the run is still going.
			tabs.pause().resume();
		}
		// The run still counts 2 captures. The third is left Not stitched at the top of the list,
		// newest first.
		Host.settle(() -> "Stitching 2/2".equals(text(my, R.id.pingcount)));
		Host.settle(() -> !my.findViewById(R.id.pingnow).isShown());
		assertEquals("Not stitched", text(row(my, 0), R.id.panoupload));
		assertEquals("Synced", text(row(my, 1), R.id.panoupload));
		assertEquals("Synced", text(row(my, 2), R.id.panoupload));
	}

	@Test
	public void deletesAPanoBySwipeAndDialog() throws Exception {
		Host.publish(ANN, "roof");
		TestGson ann = Host.signIn(ANN);
		app.setReflash(true);
		final MyActivity my = myTab();
		Host.settle(() -> my.dataArray.size() == 1);

		// A leftward swipe of 90 px on the row reveals its delete button.
		finger(row(my, 0), 100, 10, 10, 10);
		View delete = row(my, 0).findViewById(R.id.delete_btn);
		assertTrue(delete.isShown());
		delete.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete this panorama?", shadowOf(dialog).getMessage());
		// In this dialog the negative button is the one that goes on with the deletion.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle(() -> my.dataArray.isEmpty());
		assertTrue(panos(ann.getAccountID()).isEmpty());
		// The pano is gone locally and on the server, whose list comes back as an empty JSON
		// array.
		assertEquals("[]", new AccountService().getMyPanolist(ann.getAccountID(), ann.getUserKey()).getJsonArray());
	}

	@Test
	public void editModeSavesAndDeletesTheSelectedRows() throws Exception {
		Host.publish(ANN, "roof");
		TestGson ann = Host.signIn(ANN);
		File image = ext("Photo4nex/Images/Photo_a.jpg");
		jpeg(image, 400, 200);
		// A second, local pano with Uploaded 1, whose full image file was just written. It sits
		// next to the published one.
		pano(ann.getAccountID(), "Pano 1", ext("Photo4nex/Thumbs/Photo_a.jpg").getPath(), "2020-01-01 10:00:00", 1);
		app.setReflash(true);
		final MyActivity my = myTab();
		Host.settle(() -> my.dataArray.size() == 2);
		// the stitched or viewed pano's downloaded copy, and the camera's own folder
		jpeg(new File(SDCardUtil.getImageName2(my.dataArray.get(0).getThumbnail())), 400, 200);
		File camera = ext("DCIM/Camera");
		camera.mkdirs();
		// The tab bar's radio group. Edit mode hides it and shows bottom_bar instead.
		View tabs = main.findViewById(R.id.main_radio);

		my.findViewById(R.id.localright).performClick();
		Host.settle(() -> true);
		assertEquals(View.GONE, tabs.getVisibility());
		assertTrue(my.findViewById(R.id.bottom_bar).isShown());
		// In edit mode a tap selects the row instead of playing it; the null next activity checked
		// below confirms that.
		finger(row(my, 0), 10, 10, 10, 10);
		finger(row(my, 1), 10, 10, 10, 10);
		Host.settle(() -> true);
		assertTrue(row(my, 0).findViewById(R.id.select).isShown());
		assertTrue(row(my, 1).findViewById(R.id.select).isShown());
		assertNull(shadowOf(main).getNextStartedActivity());
		// save copies the selected panos' images into DCIM/Camera, one file per selected row, the
		// local one under its own file name. Edit mode then ends and the tab bar returns.
		my.findViewById(R.id.save).performClick();
		Host.settle(() -> true);
		assertEquals(2, camera.list().length);
		assertTrue(new File(camera, "Photo_a.jpg").exists());
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertFalse(my.findViewById(R.id.bottom_bar).isShown());

		// A second round selects both rows again and deletes them, removing the local image file
		// and the server copy.
		my.findViewById(R.id.localright).performClick();
		finger(row(my, 0), 10, 10, 10, 10);
		finger(row(my, 1), 10, 10, 10, 10);
		my.findViewById(R.id.delete).performClick();
		Host.settle(() -> my.dataArray.isEmpty());
		assertFalse(image.exists());
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertEquals("[]", new AccountService().getMyPanolist(ann.getAccountID(), ann.getUserKey()).getJsonArray());
	}

	@Test
	public void createsATourOfPickedPanosInTheirDraggedOrder() throws Exception {
		String roof = new JSONObject(Host.publish(ANN, "roof")).getJSONObject("o").getString("ID");
		String yard = new JSONObject(Host.publish(ANN, "yard")).getJSONObject("o").getString("ID");
		TestGson ann = Host.signIn(ANN);
		app.setReflash(true);
		final MyActivity my = myTab();
		Host.settle(() -> my.dataArray.size() == 2);
		// dataArray[1] is the pano the drag below moves to the top, and the tour's cover must end
		// up as its thumbnail.
		String cover = my.dataArray.get(1).getThumbnail();

		my.findViewById(R.id.roma).performClick();
		// With the grid showing, localleft starts the tour-naming screen. Its intent is kept so
		// the result can be handed back to my at the end.
		my.findViewById(R.id.localleft).performClick();
		Intent create = shadowOf(main).getNextStartedActivity();
		// Each screen of the flow is built by hand from the intent the previous screen started.
		ActivityController<CreatTourActivity> naming = Robolectric.buildActivity(CreatTourActivity.class, create).setup();
		final CreatTourActivity info = naming.get();
		((TextView) info.findViewById(R.id.name)).setText("Loft");
		// the user leaves the app briefly on each of the tour's screens
		naming.pause().resume();
		info.findViewById(R.id.localright).performClick();
		// localright on the naming screen finishes it after starting EditPanoActivity.
		Host.settle(() -> info.isFinishing());
		EditPanoActivity pick = Robolectric.buildActivity(EditPanoActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		finger(pick.list.getChildAt(0), 10, 10, 10, 10);
		finger(pick.list.getChildAt(1), 10, 10, 10, 10);
		// The title counts the tapped rows.
		assertEquals("2 selected", text(pick, R.id.title));
		pick.findViewById(R.id.localright).performClick();
		ActivityController<DrapListActivity> ordering = Robolectric.buildActivity(DrapListActivity.class,
				shadowOf(pick).getNextStartedActivity()).setup();
		ordering.pause().resume();
		// back to the picks, which come picked again in their order
		ordering.get().findViewById(R.id.localleft).performClick();
		// Going back from the ordering screen starts a new EditPanoActivity, which must arrive
		// with both picks.
		ActivityController<EditPanoActivity> picking = Robolectric.buildActivity(EditPanoActivity.class,
				shadowOf(ordering.get()).getNextStartedActivity()).setup();
		picking.pause().resume();
		pick = picking.get();
		assertEquals("2 selected", text(pick, R.id.title));
		pick.findViewById(R.id.localright).performClick();
		final DrapListActivity order = Robolectric.buildActivity(DrapListActivity.class,
				shadowOf(pick).getNextStartedActivity()).setup().get();
		ListView rows = order.findViewById(R.id.draglist2);
		assertEquals("yard", text(rows.getChildAt(0), R.id.panoname));
		// A drag from inside the first row to inside the second moves yard below roof.
		finger(rows, 10, rows.getChildAt(0).getTop() + 10, 10, rows.getChildAt(1).getTop() + 10);
		Host.settle(() -> true);
		assertEquals("roof", text(rows.getChildAt(0), R.id.panoname));
		order.findViewById(R.id.localright).performClick();
		Host.settle(() -> order.isFinishing());
		// my gets RESULT_CANCELED for the naming intent, and the grid must still show the new
		// tour.
		shadowOf(my).receiveResult(create, Activity.RESULT_CANCELED, null);

		View cell = cell(my);
		assertEquals("Loft", text(cell, R.id.tourName));
		assertEquals("2 panoramas", text(cell, R.id.tourCount));
		assertEquals(cover, my.Tours.get(0).getTourFacePano());
		// The local binds and the server's PanoList both follow the dragged order.
		assertEquals(roof + "," + yard, binds(my.Tours.get(0).getUuid()));
		JSONObject tour = new JSONArray(new AccountService().getMyTourlist(ann.getAccountID(), ann.getUserKey())
				.getJsonArray()).getJSONObject(0);
		assertEquals("Loft", tour.getString("TourName"));
		assertEquals(roof + "," + yard, tour.getString("PanoList"));
	}

	@Test
	public void syncsToursMadeOfflineAtStart() throws Exception {
		String roof = new JSONObject(Host.publish(ANN, "roof")).getJSONObject("o").getString("ID");
		TestGson ann = Host.signIn(ANN);
		// a tour as its screens leave it when the server couldn't be reached
		tour(ann.getAccountID(), "Offline", 0, roof, 1);
		final MyActivity my = myTab();

		// On start the tab uploads it: Uploaded becomes 3 and a TourSN is stored, the same one the
		// server then lists.
		Host.settle(() -> my.Tours.size() == 1 && my.Tours.get(0).getUploaded() == 3);
		assertNotNull(my.Tours.get(0).getTourSN());
		my.findViewById(R.id.roma).performClick();
		assertEquals(View.GONE, cell(my).findViewById(R.id.up).getVisibility());
		JSONObject synced = new JSONArray(new AccountService().getMyTourlist(ann.getAccountID(), ann.getUserKey())
				.getJsonArray()).getJSONObject(0);
		assertEquals("Offline", synced.getString("TourName"));
		assertEquals(roof, synced.getString("PanoList"));
		assertEquals(my.Tours.get(0).getTourSN(), synced.getString("TourSN"));
	}

	@Test
	public void reorderingReplacesTheBindRowsAndCover() throws Exception {
		int id = Host.signIn(ANN).getAccountID();
		// Both panos are synced (3), so pano gives them the PanoIDs roof-id and yard-id. Their
		// thumbnails are plain strings, not files.
		pano(id, "roof", "thumb-roof", "2020-01-02 10:00:00", 3);
		pano(id, "yard", "thumb-yard", "2020-01-01 10:00:00", 3);
		// The tour's only bind points at the PanoID "old", which the reorder must replace.
		tour(id, "loft", 0, "old", 1);
		ContentValues bind = new ContentValues();
		bind.put("TourUUID", "loft");
		bind.put("PanoID", "old");
		DatabaseHelper db = new DatabaseHelper(app);
		db.insertBind(bind);
		db.close();
		// as EditPanoActivity starts it for a tour the server hasn't got (no tourid)
		Intent intent = new Intent(app, DrapListActivity.class).putExtra("uuid", "loft")
				.putStringArrayListExtra("list", new ArrayList<String>(Arrays.asList("thumb-roof", "thumb-yard")));
		DrapListActivity order = Robolectric.buildActivity(DrapListActivity.class, intent).setup().get();

		ListView rows = order.findViewById(R.id.draglist2);
		// A real drag that swaps the order to yard, roof. The two gestures after it must leave
		// that order as it is.
		finger(rows, 10, rows.getChildAt(0).getTop() + 10, 10, rows.getChildAt(1).getTop() + 10);
		// a drag the list's parent takes over (a cancel), then a finger moved right of the
		// thumbnails, which drags nothing
		long time = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, rows.getChildAt(0).getTop() + 10, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 10, rows.getChildAt(0).getTop() + 10, 0));
		int right = rows.getWidth() - 10;
		finger(rows, right, rows.getChildAt(0).getTop() + 10, right, rows.getChildAt(1).getTop() + 10);
		order.findViewById(R.id.localright).performClick();
		assertTrue(order.isFinishing());
		// Finishing rewrites the binds in the new order and drops "old". The tour row gets count
		// 2, the first pano's thumbnail as cover, and the PanoIDs joined by commas.
		assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
		assertEquals("yard-id,roof-id", binds("loft"));
		db = new DatabaseHelper(app);
		Cursor c = db.queryTourForuuid("loft");
		c.moveToFirst();
		assertEquals(2, c.getInt(c.getColumnIndex("PanoCount")));
		assertEquals("thumb-yard", c.getString(c.getColumnIndex("tourFacePano")));
		assertEquals("yard-id,roof-id", c.getString(c.getColumnIndex("panoList")));
		c.close();
		db.close();
	}

	// ---- the device and the user ----

	/** MainTab started from the launcher; it opens on the my tab when online. */
	private MyActivity myTab() throws Exception {
		// setup runs create, start and resume, and settle lets the tab's first load run. The cast
		// throws ClassCastException if another tab is current, so tests sign in before calling
		// this.
		tabs = Robolectric.buildActivity(MainTab.class).setup();
		main = tabs.get();
		Host.settle(() -> true);
		return (MyActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Taps Import and picks a width x height JPEG in the gallery: the image is in the MediaStore
	 * with its file at the path the store gives it, and the gallery returns its content Uri.
	 */
	private void pick(MyActivity my, int width, int height) throws Exception {
		my.findViewById(R.id.localleft).performClick();
		// The pick intent's data is the store Uri the gallery reads. Inserting into it gives the
		// new image's Uri, whose DATA column names the file the JPEG is then written to.
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "pano.jpg");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = my.getContentResolver().insert(gallery.getData(), image);
		Cursor c = my.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		jpeg(new File(c.getString(0)), width, height);
		c.close();
		// The result comes back as a gallery returns it: OK, with the image Uri as data.
		shadowOf(my).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		Host.settle(() -> true);
	}

	/**
	 * A capture waiting to be stitched, as the camera leaves it: its row (Uploaded 0), its
	 * thumbnail and its four fisheye shots; stitch is the service's id once it was uploaded.
	 */
	private String capture(int account, String name, String stitch) throws Exception {
		// substring(6, 16) takes the ten characters after the six-character Photo_ prefix, the day
		// part of the name, so every capture name must follow that pattern.
		String thumb = ext("Photo4nex/Thumbs/" + name + ".jpg").getPath();
		jpeg(new File(thumb), 200, 100);
		// Four fisheye shots, numbered _1 to _4.
		for (int i = 1; i <= 4; i++) {
			jpeg(ext("Photo4nex/FishEyeImages/" + name + "_" + i + ".jpg"), 300, 300);
		}
		String time = name.substring(6, 16) + " 10:00:00";
		pano(account, name, thumb, time, 0);
		ContentValues values = new ContentValues();
		values.put("Guid", name);
		values.put("Single", 0);
		values.put("LocalPanoID", stitch);
		DatabaseHelper db = new DatabaseHelper(app);
		// The extra columns are matched by the thumbnail just inserted, so thumbnails must be
		// unique between captures.
		db.update(values, "Thumbnail=?", new String[] { thumb });
		db.close();
		return thumb;
	}

	/** A pano row of the account; a synced one (3) gets PanoID "<name>-id". */
	private void pano(int account, String name, String thumbnail, String time, int uploaded) {
		ContentValues values = new ContentValues();
		values.put("PanoName", name);
		values.put("Thumbnail", thumbnail);
		// The thumbnail path with Thumbs swapped for Images, e.g. .../Thumbs/p3.jpg gives
		// .../Images/p3.jpg. A thumbnail without Thumbs, like thumb-roof, is kept as it is.
		values.put("PanoPath", thumbnail.replace("Thumbs", "Images"));
		values.put("ShootTime", time);
		values.put("AccountID", account);
		values.put("Uploaded", uploaded);
		if (uploaded == 3) {
			values.put("PanoID", name + "-id");
		}
		DatabaseHelper db = new DatabaseHelper(app);
		db.insert(values);
		db.close();
	}

	/** A tour row of the account (its uuid is its name), as the tour screens write it. */
	private void tour(int account, String name, int uploaded, String panoList, int count) {
		ContentValues values = new ContentValues();
		values.put("tourName", name);
		// Using the name as the uuid is what lets binds and queryTourForuuid find the tour by
		// name.
		values.put("uuid", name);
		values.put("AccountID", account);
		values.put("Uploaded", uploaded);
		values.put("panoList", panoList);
		values.put("panoCount", count);
		DatabaseHelper db = new DatabaseHelper(app);
		db.insertTours(values);
		db.close();
	}

	/** The account's pano rows, newest first, as the list reads them. */
	private List<ContentValues> panos(int account) {
		DatabaseHelper db = new DatabaseHelper(app);
		Cursor c = db.query(account);
		List<ContentValues> rows = new ArrayList<ContentValues>();
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			// Each row is copied into ContentValues before the cursor closes, so the result does
			// not depend on the open cursor.
			DatabaseUtils.cursorRowToContentValues(c, row);
			rows.add(row);
		}
		c.close();
		db.close();
		return rows;
	}

	/** The PanoIDs bound to a tour, in their order. */
	private String binds(String uuid) {
		DatabaseHelper db = new DatabaseHelper(app);
		Cursor c = db.queryBindUuid(uuid);
		StringBuilder ids = new StringBuilder();
		while (c.moveToNext()) {
			// Joins the PanoIDs with commas and skips the separator while the builder is empty. A
			// tour with no binds gives an empty string.
			ids.append(ids.length() == 0 ? "" : ",").append(c.getString(c.getColumnIndex("PanoID")));
		}
		c.close();
		db.close();
		return ids.toString();
	}

	private static File ext(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static void jpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		// Writes a black image of the given size as a JPEG. The parent folders are made first so
		// the write has a folder to go to.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	/** The list row showing dataArray[position]. */
	private static View row(MyActivity my, int position) {
		ListView list = my.list.getRefreshableView();
		// The child index is position + header count - first visible position. E.g. with one
		// header and the list at its top, position 0 is child 1. A row off screen gives null.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** The first cell of the tour grid, once laid out. */
	private static View cell(MyActivity my) throws Exception {
		// Lets layout run first, so that the grid has children.
		Host.settle(() -> true);
		return my.mPullRefreshGridView.getRefreshableView().getChildAt(0);
	}

	/** A finger put down at (x, y), moved in steps and lifted at (x2, y2); a tap if they match. */
	private static void finger(View view, float x, float y, float x2, float y2) {
		// Every event carries the same time. The finger moves in 20 equal steps, e.g. from y 10 to
		// y 900 each step adds 44.5. With equal ends, every move stays on the start point, which
		// makes a tap.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 20; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
					x + (x2 - x) * step / 20, y + (y2 - y) * step / 20, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x2, y2, 0));
	}
}
