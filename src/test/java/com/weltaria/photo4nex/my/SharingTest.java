/*
 * Tests what the pano player, opened from the Pub tab on another account's pano Kitchen, offers
 * for sharing: the share screen with its platform switches, the mail intent, and the code screen
 * with its copy and mail actions. setUp publishes Kitchen and keeps the server's "o" object of the
 * reply, whose links and thumbnail URL the tests compare against the intents' extras.
 */
package com.weltaria.photo4nex.my;

import static com.weltaria.photo4nex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.weltaria.photo4nex.Host;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.play.PicPlayActivity;
import com.weltaria.photo4nex.play.PicPlayToolsTest;
import com.weltaria.photo4nex.utils.PanoUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sharing a public pano as the Pub tab's player offers it, and the player's mail. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	private JSONObject kitchen;
	private PicPlayActivity player;

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.install();
		kitchen = new JSONObject(Host.publish("other@example.com", "Kitchen")).getJSONObject("o");
		// The player here is the one PicPlayToolsTest opens from the Pub tab.
		player = PicPlayToolsTest.openFromPubTab();
	}

	@Test
	public void sharesToTheSwitchedOnPlatforms() throws Exception {
		player.findViewById(R.id.pbutton3).performClick();
		Intent intent = shadowOf(player).getNextStartedActivity();
		// The share screen receives the thumbnail URL that PanoUtils.getThumburl derives from the
		// server's thumbnailUrl, and its text is play_sharetext followed by the pano name.
		assertEquals(PanoUtils.getThumburl(kitchen.getString("thumbnailUrl")), intent.getStringExtra("url"));
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		assertEquals(share.getString(R.string.play_sharetext) + "Kitchen",
				((EditText) share.findViewById(R.id.sharetext)).getText().toString());

		// With no platform switched on, sharing fails and the screen stays open; after slipswitch1
		// is switched on, sharing succeeds and the screen finishes.
		share.findViewById(R.id.right).performClick();
		assertEquals(share.getString(R.string.play_sharefalse), ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
		share.findViewById(R.id.slipswitch1).performClick();
		share.findViewById(R.id.right).performClick();
		assertEquals(share.getString(R.string.play_sharesucc), ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());

		// the platform stays signed in: the next share screen shows its switch on, and off again
		ShareActivity again = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		// The switch's isSwitchOn field is read by reflection; switching it off again makes the
		// next share fail.
		assertTrue((Boolean) ReflectionHelpers.getField(again.findViewById(R.id.slipswitch1), "isSwitchOn"));
		again.findViewById(R.id.slipswitch1).performClick();
		again.findViewById(R.id.right).performClick();
		assertEquals(share.getString(R.string.play_sharefalse), ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void mailsTheLinkAndGivesTheCodes() throws Exception {
		String link = kitchen.getString("Html5Link");
		player.findViewById(R.id.pbutton4).performClick();
		Intent mail = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Kitchen"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(link));
		assertEquals(PanoUtils.getThumburl(kitchen.getString("thumbnailUrl")),
				mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring("file://".length()));

		player.findViewById(R.id.pbutton5).performClick();
		CodeShareActivity codes = Robolectric.buildActivity(CodeShareActivity.class,
				shadowOf(player).getNextStartedActivity()).setup().get();
		assertEquals(link, text(codes, R.id.et01));
		assertEquals(kitchen.getString("FlashLink"), text(codes, R.id.et03));
		assertTrue(text(codes, R.id.et04).startsWith("<embed src=\"" + kitchen.getString("FlashLink") + "\""));
		// The iframe code points to the Html5Link with "sharepano" replaced by "embedpano" and a
		// trailing slash added; et04 embeds the FlashLink, and et02 is not shown.
		String iframe = "<iframe src=\"" + link.replace("sharepano", "embedpano") + "/\"";
		assertTrue(text(codes, R.id.et05).startsWith(iframe));
		assertFalse(codes.findViewById(R.id.et02).isShown());

		// Clicking a code field copies its text to the clipboard and shows copy_success, and the
		// localright button then mails the codes.
		codes.findViewById(R.id.et05).performClick();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(iframe));
		assertEquals(codes.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
		codes.findViewById(R.id.localright).performClick();
		Intent codeMail = shadowOf(codes).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, codeMail.getAction());
		assertTrue(codeMail.getStringExtra(Intent.EXTRA_TEXT).contains(iframe));
	}
}
