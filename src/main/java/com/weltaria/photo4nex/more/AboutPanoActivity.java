/*
 * Shows a web page in a WebView, choosing the page and the title by the "type" extra: "gyjt" or
 * anything else. Link clicks stay inside the WebView. Two buttons step back and forward through
 * its history, and the webleft button closes the activity.
 */
package com.weltaria.photo4nex.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.weltaria.photo4nex.R;

public class AboutPanoActivity extends Activity {
	private WebView web;
	private Button close;
	private Button left;
	private Button right;
	private TextView text;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_more);
		web = (WebView) findViewById(R.id.moreweb);
		// The button with id webleft is the close button, while id left is used for going back.
		close = (Button) findViewById(R.id.webleft);
		left = (Button) findViewById(R.id.left);
		right = (Button) findViewById(R.id.right);
		text = (TextView) findViewById(R.id.title);
		if (getIntent().getStringExtra("type").equals("gyjt")) {
			web.loadUrl("http://www.panoapp.example/android_about_product/");
		} else {
			text.setText(R.string.more_otherproducts);
			web.loadUrl("http://www.panoapp.example/android_recommend_app/");
		}
		web.getSettings().setJavaScriptEnabled(true);
		web.requestFocus();
		web.setWebViewClient(new WebViewClient() {
			// Loading the URL here and returning true keeps navigation inside this WebView instead
			// of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				web.goBack();
			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				web.goForward();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AboutPanoActivity.this.finish();
			}
		});

	}
}
