/*
 * Shows the sharing links and embed snippets for a published tour or panorama, and lets the user
 * copy or email them. onCreate reads the flash link, the HTML5 link, the optional password
 * ("mima") and the pano flag from the starting intent. It fills four fields from these, and shows
 * the password row only when a password was passed. The send button builds an email from the
 * fields' current text, so edits the user makes there are what gets sent. Tapping any link field
 * copies its text through copy.
 */
package com.weltaria.photo4nex.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weltaria.photo4nex.R;

public class CodeShareActivity extends Activity {

	private Button back, send;
	private String flashurl, html5url,mima;
	private EditText flash, wangye, wangzhan, html5,medit;
	private TextView mtext;
	/**
	 * Chooses between the two email subject strings.
	 */
	private boolean isPano;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_codes);
		back = (Button) findViewById(R.id.localleft);
		send = (Button) findViewById(R.id.localright);
		mtext = (TextView) findViewById(R.id.tt03);
		medit = (EditText) findViewById(R.id.et02);
		wangye = (EditText) findViewById(R.id.et01);
		flash = (EditText) findViewById(R.id.et03);
		wangzhan = (EditText) findViewById(R.id.et04);
		html5 = (EditText) findViewById(R.id.et05);
		isPano = getIntent().getBooleanExtra("pano", false);
		flashurl = getIntent().getStringExtra("flash");
		html5url = getIntent().getStringExtra("html5");
		mima = getIntent().getStringExtra("mima");
		// Without a password extra the password label and field keep their layout visibility and
		// are left out of the email.
		if(mima!=null){
			mtext.setVisibility(View.VISIBLE);
			medit.setVisibility(View.VISIBLE);
			medit.setText(mima);
		}
		wangye.setText(html5url);
		flash.setText(flashurl);
		// The flash link is wrapped in an embed tag with a fixed 600x360 size.
		wangzhan.setText("<embed src=\"" + flashurl
				+ "\" quality=\"high\" width=\"600\" height=\"360\" "
				+ "align=\"middle\" allowNetworking=\"all\" allowScriptAccess"
				+ "=\"always\" allowFullScreen=\"true\" mode=\"transparent\" "
				+ "type=\"application/x-shockwave-flash\"></embed>");
		// The share link becomes an embed link: "sharepano" is replaced with "embedpano" and
		// "sharetour" with "embedtour", then "/" is appended before it goes into a 600x360 iframe.
		html5.setText("<iframe src=\""+html5url.replace("sharepano", "embedpano").replace("sharetour", "embedtour")+"/"
				+ "\" frameborder=\"0\" width=\"600\" height=\"360\" />");
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CodeShareActivity.this.finish();
			}
		});
		send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String smima="";
				
				// The two bodies differ only in the password line, which goes right after the
				// flash link with a single newline.
				if(mima==null){
					smima="Hi,\n\n"+getString(R.string.code_fplayer)+flash.getText().toString()+"\n\n"
							+getString(R.string.code_5player)+wangye.getText().toString()+"\n\n"
							+getString(R.string.code_fplayeryy)+wangzhan.getText().toString()+"\n\n"
							+getString(R.string.code_5playeryy)+html5.getText().toString();
				}else{
					smima="Hi,\n\n"+getString(R.string.code_fplayer)+flash.getText().toString()+"\n"
							+getString(R.string.code_mima)+":"+medit.getText().toString()+"\n\n"
							+getString(R.string.code_5player)+wangye.getText().toString()+"\n\n"
							+getString(R.string.code_fplayeryy)+wangzhan.getText().toString()+"\n\n"
							+getString(R.string.code_5playeryy)+html5.getText().toString();
				}

					// The download text is appended straight after the last snippet, with no
					// separator added here.
					smima+=	getString(R.string.code_downloadurl);
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// 指定邮件标题
				if (isPano) {
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.code_sharetext2));
				} else {
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.code_sharetext));
				}
				// 指定发送内容
				emailIntent.putExtra(Intent.EXTRA_TEXT, smima);
				// 设置邮件格式
				emailIntent.setType("message/rfc822");
				// message/rfc822 limits the chooser to apps that handle email.
				CodeShareActivity.this.startActivity(emailIntent);
			}
		});
		// The four copy listeners differ only in which field's current text they pass.
		wangye.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				copy(CodeShareActivity.this, wangye.getText().toString());
			}
		});

		flash.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				copy(CodeShareActivity.this, flash.getText().toString());
			}
		});
		wangzhan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				copy(CodeShareActivity.this, wangzhan.getText().toString());

			}
		});
		html5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				copy(CodeShareActivity.this, html5.getText().toString());
			}
		});
	}

	/**
	 * 将数据放到剪贴板上
	 * */
	public void copy(Context context, String text) {
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Surrounding whitespace is trimmed before copying.
		cmb.setText(text.trim());
		// The toast confirms the copy and uses the passed context, not this activity.
		Toast.makeText(context, context.getString(R.string.copy_success), Toast.LENGTH_SHORT)
				.show();
	}
}
