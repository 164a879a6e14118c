/*
 * Robolectric tests that open WebPlayActivity from VIEW intents carrying photo4nex links, once for
 * a single pano by pid and once for a tour by tsn, then check what its views, gallery adapter and
 * toasts show. setUp runs Host's server and install steps, then publishes a pano named Hall for a
 * second account and keeps the "o" object of that reply for its ID and Html5Link. Loading is
 * asynchronous, so every check on loaded content first waits in Host.settle until its condition
 * holds.
 */
package com.weltaria.photo4nex.play;

import static com.weltaria.photo4nex.play.PicPlayToolsTest.tools;
import static com.weltaria.photo4nex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.google.gson.Gson;
import com.weltaria.photo4nex.Host;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.entity.TestGson;
import com.weltaria.photo4nex.utils.AccountService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** A shared link opens the web player, which loads the pano or tour from the server. */
@RunWith(RobolectricTestRunner.class)
public class WebPlayActivityTest {

	/**
	 * The "o" object of the Hall publish reply, shared by both tests; its ID goes into the pid
	 * links and into the tour's PanoList.
	 */
	private JSONObject hall;

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.install();
		hall = new JSONObject(Host.publish("other@example.com", "Hall")).getJSONObject("o");
	}

	@Test
	public void opensASharedPanoAndASharedTour() throws Exception {
		// The %20 in the last segment is decoded, so the name view must read "Great hall"; with a
		// single pano the tour name row stays hidden.
		WebPlayActivity pano = open("photo4nex://open/pid/" + hall.getString("ID") + "/Great%20hall");
		Host.settle(() -> pano.gallery.getAdapter().getCount() == 1);
		assertEquals("Great hall", text(pano, R.id.panoname));
		assertEquals(View.GONE, pano.findViewById(R.id.tourname).getVisibility());
		assertEquals("456", tools(pano));

		String kitchen = new JSONObject(Host.publish("other@example.com", "Kitchen")).getJSONObject("o").getString("ID");
		TestGson other = new Gson().fromJson(Host.account("other@example.com"), TestGson.class);
		Map<String, String> tour = new HashMap<String, String>();
		tour.put("TourName", "Open house");
		// PanoList is comma-separated pano IDs, and the order Hall then Kitchen is what makes the
		// first position read "Hall 1/2" and the next "Kitchen 2/2".
		tour.put("PanoList", hall.getString("ID") + "," + kitchen);
		// SyncTour needs the owner's AccountID and UserKey, read from Host.account through
		// TestGson; the TourSN in its reply's Data is what the tsn link carries.
		String sn = new AccountService().SyncTour(tour, other.getAccountID(), other.getUserKey()).getData()
				.getString("TourSN");
		WebPlayActivity player = open("photo4nex://open/tsn/" + sn + "/Open%20house");
		// For a tour, tourname shows the current pano with its position, while panoname takes the
		// tour name from the link.
		Host.settle(() -> text(player, R.id.tourname).equals("Hall 1/2"));
		assertEquals("Open house", text(player, R.id.panoname));
		assertEquals(2, player.gallery.getAdapter().getCount());
		// No wait follows the click: stepping moves within the gallery already loaded, so the text
		// must change during performClick itself.
		player.findViewById(R.id.nextpano2).performClick();
		assertEquals("Kitchen 2/2", text(player, R.id.tourname));
	}

	@Test
	public void linkParsing() throws Exception {
		// the manifest sends the app's own scheme with a tsn or pid path here, nothing else
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		// Only the tsn and pid paths of the photo4nex scheme resolve to the player; another path
		// of that scheme, and the pano's own Html5Link, resolve to no activity at all.
		assertEquals(WebPlayActivity.class.getName(), packages.resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("photo4nex://any/tsn/ab12/Tour")), 0).activityInfo.name);
		assertNull(packages.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("photo4nex://any/sharepano/ab12")), 0));
		assertNull(packages.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(hall.getString("Html5Link"))), 0));

		// a link without a name plays its pano
		WebPlayActivity bare = open("photo4nex://open/pid/" + hall.getString("ID"));
		// With no name segment the pid alone still loads its one pano.
		Host.settle(() -> bare.gallery.getAdapter().getCount() == 1);

		// an unknown tour: the server's message, nothing to play, nothing to turn to or share
		ActivityController<WebPlayActivity> gone = Robolectric.buildActivity(WebPlayActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("photo4nex://open/tsn/nosuchtour/Gone"))).setup();
		WebPlayActivity player = gone.get();
		Host.settle(() -> ShadowToast.getLatestToast() != null);
		assertEquals(0, player.gallery.getAdapter().getCount());
		// Nothing was loaded, so panoname keeps the name taken from the link.
		assertEquals("Gone", text(player, R.id.panoname));
		// These clicks carry no assertion: the test only needs each button to do nothing that
		// throws while the gallery is empty.
		for (int button : new int[] { R.id.prepano2, R.id.nextpano2, R.id.pbutton4, R.id.pbutton5, R.id.pbutton6 }) {
			player.findViewById(button).performClick();
		}
		// closed, the view no longer turns by itself
		gone.destroy();
		// After destroy the render view's handler must hold no pending runnable, so its
		// self-repeating turn ends with the screen.
		assertFalse(player.renderView.handler.hasCallbacks(player.renderView.runnable));
	}

	/**
	 * setup() runs create, start and resume, so the returned activity has already begun loading
	 * the link.
	 */
	private static WebPlayActivity open(String link) {
		return Robolectric.buildActivity(WebPlayActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)))
				.setup().get();
	}
}
