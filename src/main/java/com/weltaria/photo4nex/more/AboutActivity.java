/*
 * Shows one of two screens, chosen by the intent's "type" extra. "gy" loads the about layout and
 * pushes the version text down; any other value loads the follow layout, whose buttons open
 * external pages. Both layouts must contain a button with id left, which closes the activity. On
 * destroy the content is swapped for an empty layout to drop the old views.
 */
package com.weltaria.photo4nex.more;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.photo4nex.R;

import java.util.Locale;

public class AboutActivity extends Activity {
	private TextView virsion;
	private RelativeLayout nr;
	private Button fb;
	private Button tw;
	private Button sina;
	private Button tencent;
	private Button renren;
	private Button back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra must be present, because equals is called on the returned string itself.
		if (getIntent().getStringExtra("type").equals("gy")) {
			setContentView(R.layout.activity_about);
			initabout();
		} else {
			setContentView(R.layout.activity_focus);
			initCustom();
		}
		back = (Button) findViewById(R.id.left);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
	}

	private void initabout() {
		virsion = (TextView) findViewById(R.id.version);
		nr = (RelativeLayout) findViewById(R.id.nr);

		Locale.getDefault().getLanguage();
		Locale.getDefault().getCountry();

		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		// Top padding is 58.5% of the display height, truncated to an int; for example, 1920 px
		// gives 1123.
		int top = (int) (height * 0.585);

		virsion.setPadding(0, top, 0, 0);
	}

	// initializing custom view
	public void initCustom() {
		fb = (Button) findViewById(R.id.facebook);
		tw = (Button) findViewById(R.id.twitter);
		sina = (Button) findViewById(R.id.sina);
		tencent = (Button) findViewById(R.id.tencent);
		renren = (Button) findViewById(R.id.renren);
		fb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.facebook.com/pages/Sample-App/100000000000000?ref=hl");
				// ACTION_VIEW with an http(s) URI lets the system pick an app that can show the
				// page.
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		tw.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("https://twitter.com/#!/Sample_App");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		sina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		tencent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});

		renren.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});

	}

	protected void onDestroy() {
		setContentView(R.layout.null_view);
		// nr is assigned only on the about path, so it is null after initCustom and must be
		// checked.
		if (nr != null)
			nr.setBackgroundDrawable(null);

		super.onDestroy();
	}
}
