/*
 * Drives the app's pub tab against a ReplacementServer, on which accounts publish panos and tours.
 * Each test seeds the server through publish and tour, and then opens MainTab with start, which
 * hands back its "pub" activity once dataArray holds the expected count. The tests then act
 * through touch gestures (drag) and clicks, and read rows or cells back through shown. setUp runs
 * before every test, so each test begins with a fresh server from Host.server and a fresh
 * Host.install.
 */
package com.weltaria.photo4nex;

import static com.weltaria.photo4nex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltaria.photo4nex.entity.PanoNet;
import com.weltaria.photo4nex.entity.TestGson;
import com.weltaria.photo4nex.play.PicPlayActivity;
import com.weltaria.photo4nex.play.TourPlayActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.ImageFileCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

import replacement.ReplacementServer;

/** The pub tab, browsing what another account published on the servers' replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PubActivityTest {
	/**
	 * Kept so that a test can stop the server partway through and check what the tab shows from
	 * its cache.
	 */
	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.install();
	}

	/** A start of the app on its pub tab, once the pano list holds rows rows. */
	public static PubActivity start(final int rows) throws Exception {
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		final PubActivity pub = (PubActivity) main.getLocalActivityManager().getActivity("pub");
		// The activity is returned only after its pano list has loaded exactly rows entries, so
		// callers can read the rows straight away.
		Host.settle(() -> pub.dataArray.size() == rows);
		return pub;
	}

	/** Ann publishes a pano; its PanoID. */
	public static String publish(String name) throws Exception {
		// Host.publish returns a JSON reply, and the new pano's ID sits under its "o" object;
		// tests join these IDs with commas to build a tour's PanoList.
		return new JSONObject(Host.publish("ann@example.com", name)).getJSONObject("o").getString("ID");
	}

	/** Ann makes a public tour of these panos, as the app's tour sync sends it. */
	static void tour(String name, String panoList) {
		// The account is read back from the server so that SyncTour gets Ann's own AccountID and
		// UserKey.
		TestGson ann = new Gson().fromJson(Host.account("ann@example.com"), TestGson.class);
		Map<String, String> tour = new HashMap<String, String>();
		tour.put("TourName", name);
		// IsPublic is "1", so the tour appears on the pub tab's tour grid.
		tour.put("IsPublic", "1");
		tour.put("PanoList", panoList);
		new AccountService().SyncTour(tour, ann.getAccountID(), ann.getUserKey());
	}

	/** A finger drawn down (1) or up (-1) over most of the view, slowly enough not to fling. */
	static void drag(View view, int direction, int times) {
		float x = view.getWidth() / 2f;
		// For direction 1 on a view of height 1000, dy is 800 and y starts at 100, so the finger
		// moves from 100 down to 900; for -1 it moves from 900 up to 100.
		float dy = direction * view.getHeight() * 0.8f;
		float y = (view.getHeight() - dy) / 2;
		for (int n = 0; n < times; n++) {
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// The ten moves are 1000 ms apart and the release comes at 11000 ms, so the speed
			// stays low enough that the view does not fling.
			for (int i = 1; i <= 10; i++) {
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
			}
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11000, MotionEvent.ACTION_UP, x, y + dy, 0));
		}
	}

	/** The shown row or cell at index (from the first one shown). */
	public static View shown(ViewGroup list, int index) {
		// A ListView's header views, such as a pull-to-refresh header, come before its rows among
		// the children, so they are skipped; a GridView has no headers and starts at 0.
		int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
		return list.getChildAt(headers + index);
	}

	@Test
	public void browsesPublishedPanos() throws Exception {
		publish("Harbour");
		publish("Square");
		// The list shows the newest pano first, so Square comes before Harbour.
		final PubActivity pub = start(2);
		final ListView list = pub.list.getRefreshableView();
		assertEquals("Square", text(shown(list, 0), R.id.panoname));
		assertEquals("ann@example.com", text(shown(list, 0), R.id.panoauthor));
		assertEquals("Harbour", text(shown(list, 1), R.id.panoname));
		// the thumbnail replaces the placeholder once downloaded, and stays in the file cache
		Host.settle(() -> {
			ImageView image = (ImageView) shown(list, 0).findViewById(R.id.panoimage);
			// The pixel at (60, 30) must be mostly blue with little red before the check passes,
			// which tells the downloaded thumbnail apart from the placeholder.
			int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(60, 30);
			return Color.blue(pixel) > 150 && Color.red(pixel) < 100;
		});
		assertNotNull(new ImageFileCache().getImage(pub.dataArray.get(0).getThumbnail()));

		publish("Pier");
		// A pull down starts a refresh, and the refresh must still be running right after the
		// gesture; afterwards the new pano Pier is on top and Harbour has moved to the third row.
		drag(pub.list, 1, 1);
		assertTrue(pub.list.isRefreshing());
		Host.settle(() -> !pub.list.isRefreshing());
		assertEquals("Pier", text(shown(list, 0), R.id.panoname));
		assertEquals("Harbour", text(shown(list, 2), R.id.panoname));
	}

	@Test
	public void browsesPublishedTours() throws Exception {
		String panos = publish("Harbour") + "," + publish("Square");
		// Eleven tours is one more than the first page of 10, so the second page holds only Tour
		// 1.
		for (int i = 1; i <= 11; i++) {
			tour("Tour " + i, panos);
		}
		final PubActivity pub = start(2);
		// The roma button switches the tab from the pano list to the tour grid, which then loads
		// its first page.
		pub.findViewById(R.id.roma).performClick();
		Host.settle(() -> pub.Tours.size() == 10);
		final GridView grid = pub.mPullRefreshGridView.getRefreshableView();
		Host.settle(() -> grid.getChildCount() > 0);
		assertTrue(grid.isShown());
		assertFalse(pub.list.isShown());
		assertEquals("Tour 11", text(shown(grid, 0), R.id.tourName));
		assertEquals("2 panoramas", text(shown(grid, 0), R.id.tourCount));

		// Pulling up four times at the grid's end loads the next page; when it has loaded, the
		// oldest tour, Tour 1, is at index 10.
		drag(pub.mPullRefreshGridView, -1, 4);
		Host.settle(() -> pub.Tours.size() == 11 && !pub.mPullRefreshGridView.isRefreshing());
		assertEquals("Tour 1", pub.Tours.get(10).getTourName());

		tour("Tour 12", publish("Attic"));
		drag(pub.mPullRefreshGridView, 1, 4);
		// Pulling down refreshes the grid, and Tour 12, built from the new pano Attic, becomes its
		// first cell.
		Host.settle(() -> "Tour 12".equals(text(shown(grid, 0), R.id.tourName)));
		// its cover comes by download; a newer tour with no pano yet then takes its cell
		Host.settle(() -> new ImageFileCache().getImage(pub.Tours.get(0).getTourFacePano()) != null);
		// Tour 13 has an empty PanoList, so it has no cover; its cell's image must have no
		// drawable rather than keep the cover that Tour 12 showed in the same cell.
		tour("Tour 13", "");
		drag(pub.mPullRefreshGridView, 1, 1);
		Host.settle(() -> "Tour 13".equals(text(shown(grid, 0), R.id.tourName)));
		assertNull(((ImageView) shown(grid, 0).findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void opensAPanoAndATour() throws Exception {
		String panos = publish("Harbour") + "," + publish("Square");
		tour("Old town", panos);
		final PubActivity pub = start(2);
		// Row 1 is Harbour; the player gets it at pos 1 of max 2, with local false because it
		// comes from the server.
		shown(pub.list.getRefreshableView(), 1).performClick();
		Intent pano = shadowOf(pub).getNextStartedActivity();
		assertEquals(PicPlayActivity.class.getName(), pano.getComponent().getClassName());
		assertEquals("Harbour", ((PanoNet) pano.getSerializableExtra("pano")).getPanoName());
		assertEquals(1, pano.getIntExtra("pos", -1));
		assertEquals(2, pano.getIntExtra("max", -1));
		assertFalse(pano.getBooleanExtra("local", true));

		pub.findViewById(R.id.roma).performClick();
		GridView grid = pub.mPullRefreshGridView.getRefreshableView();
		// The tour grid holds the single tour Old town.
		Host.settle(() -> grid.getCount() == 1);
		grid.performItemClick(shown(grid, 0), 0, 0);
		Intent tour = shadowOf(pub).getNextStartedActivity();
		assertFalse(tour.getBooleanExtra("local", true));
		final TourPlayActivity play = Robolectric.buildActivity(TourPlayActivity.class, tour).setup().get();
		final TextView name = play.findViewById(R.id.tourname);
		// The tour player names the pano and its place in the tour, Harbour 1/2, and hides its
		// loading view once done.
		Host.settle(() -> "Harbour 1/2".equals(name.getText().toString()) && play.loading.getVisibility() == View.GONE);
	}

	@Test
	public void pagesOnWithoutRepeatingTheCachedPage() throws Exception {
		// Twelve panos fill page 1 with 10 rows and page 2 with 2.
		for (int i = 1; i <= 12; i++) {
			publish("Pano " + i);
		}
		final PubActivity first = start(10);
		drag(first.list.getRefreshableView(), -1, 2);
		Host.settle(() -> first.dataArray.size() == 12);

		// the next start shows the cached page 1 at once, refreshes it, then pages on to page 2
		final PubActivity again = start(10);
		drag(again.list.getRefreshableView(), -1, 2);
		Host.settle(() -> again.dataArray.size() >= 12);
		assertEquals(12, again.dataArray.size());
		assertEquals("Pano 1", again.dataArray.get(11).getPanoName());
	}

	@Test
	public void fallsBackToThePageCacheWhenTheServerIsDown() throws Exception {
		String panos = publish("Harbour") + "," + publish("Square");
		tour("Old town", panos);
		final PubActivity first = start(2);
		first.findViewById(R.id.roma).performClick();
		Host.settle(() -> first.Tours.size() == 1);
		// Both the pano page and the tour page were loaded while the server was up, so the next
		// start has to rely on the page cache alone.
		server.stop();

		final PubActivity again = start(2);
		// The refresh fails against the stopped server, yet the list still shows the cached panos,
		// newest first.
		drag(again.list, 1, 1);
		Host.settle(() -> !again.list.isRefreshing());
		assertEquals("Square", text(shown(again.list.getRefreshableView(), 0), R.id.panoname));
		assertEquals(2, again.dataArray.size());
		again.findViewById(R.id.roma).performClick();
		Host.settle(() -> again.Tours.size() == 1);
		assertEquals("Old town", again.Tours.get(0).getTourName());
	}
}
