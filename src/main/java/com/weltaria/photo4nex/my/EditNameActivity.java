/*
 * Loads the pano row that matches the thumbnail into the form when the screen opens. On confirm it
 * either posts the change to the server through EditPanoTask, under a wait dialog, or writes
 * straight to the local database. Both paths end in savePano, which updates the row and returns
 * the new name and public flag as RESULT_OK. uploaded and panoid, read in getPano, choose the
 * path, so a row that was never found is edited locally only.
 */
package com.weltaria.photo4nex.my;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.weltaria.photo4nex.AbstractActivity;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.play.PicPlayActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.utils.IResult;
import com.weltaria.photo4nex.utils.NetworkWeakAsyncTask;
import com.weltaria.photo4nex.view.CustomProgressDialog;

/**
 * Edits the name, description and public flag of the pano whose thumbnail is the "url" extra.
 * A pano on the server (Uploaded 3) is changed there first and locally only after success;
 * others only locally. The result carries "name" and "ispublic".
 */
public class EditNameActivity extends AbstractActivity {

	private Button localleft, localright;
	private EditText name, desc;
	private CheckBox ispub;
	/**
	 * url identifies the row; savePano matches it against the Thumbnail column.
	 */
	private String url, panoid;
	private int uploaded;
	private AccountService accountService = new AccountService();
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_name);
		url = getIntent().getStringExtra("url");
		localleft = (Button) findViewById(R.id.localleft);
		localright = (Button) findViewById(R.id.localright);
		name = (EditText) findViewById(R.id.name);
		desc = (EditText) findViewById(R.id.desc);
		ispub = (CheckBox) findViewById(R.id.checkBox);
		getPano();
		localleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel leaves without setting a result, so the caller gets RESULT_CANCELED.
				EditNameActivity.this.finish();
			}
		});
		localright.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Needs both the uploaded state and a server id, so a row with Uploaded 3 but no
				// PanoID is saved only locally.
				if (uploaded == 3 && panoid != null) {
					progressDialog = CustomProgressDialog.createDialog(EditNameActivity.this);
					// Not cancellable, so back does not dismiss it while the request runs.
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getString(R.string.please_waiting));
					progressDialog.show();
					new EditPanoTask(EditNameActivity.this).execute();
				} else {
					savePano();
				}
			}
		});
	}

	/**
	 * Fills the form from the row. IsPublic 3 stands for the default of the More tab's switch.
	 */
	void getPano() {
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		Cursor c = helper.queryForUrl(url);
		// With no matching row the form stays empty, uploaded stays 0 and panoid stays null, so
		// confirm takes the local path.
		if (c.moveToFirst()) {
			name.setText(c.getString(c.getColumnIndex("PanoName")));
			desc.setText(c.getString(c.getColumnIndex("PanoDetail")));
			int ispublic = c.getInt(c.getColumnIndex("IsPublic"));
			if (ispublic == 3) {
				SharedPreferences sp = getSharedPreferences(
						"com.weltaria.photo4nex", MODE_PRIVATE);
				// A preference that was never set reads as 0, so the box starts unchecked.
				ispublic = sp.getInt("IsPublic", 0);
			}
			// Only 1 counts as public; any other stored value leaves the box unchecked.
			ispub.setChecked(ispublic == 1);
			uploaded = c.getInt(c.getColumnIndex("Uploaded"));
			panoid = c.getString(c.getColumnIndex("PanoID"));
		}
		c.close();
		helper.close();
	}

	/**
	 * Writes the form to the row found by the thumbnail and returns it to the player.
	 */
	void savePano() {
		// Read from the form again, so what is saved is what shows at the moment of confirming.
		int ispublic = ispub.isChecked() ? 1 : 0;
		ContentValues values = new ContentValues();
		values.put("PanoName", name.getText().toString());
		values.put("PanoDetail", desc.getText().toString());
		values.put("IsPublic", ispublic);
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		helper.getWritableDatabase();
		helper.update(values, "Thumbnail=?", new String[] { url });
		helper.close();
		// The intent only carries the result back; PicPlayActivity is not started here.
		Intent intent = new Intent(EditNameActivity.this, PicPlayActivity.class);
		intent.putExtra("name", name.getText().toString());
		intent.putExtra("ispublic", ispublic);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The server's copy is changed first; the row only after it returns 1. Otherwise a toast is
	 * shown and the screen stays open.
	 */
	class EditPanoTask extends
			NetworkWeakAsyncTask<Object, Void, Void, EditNameActivity> {

		public EditPanoTask(EditNameActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(EditNameActivity target, Object... params) {
			try {
				// Values are read from the form when the task runs, and the public flag goes as
				// the string "1" or "0".
				IResult result = accountService.updatePanoif(app.getAccountID(),
						app.getUserKey(), panoid, name.getText().toString(),
						desc.getText().toString(), ispub.isChecked() ? "1" : "0");
				if (result.getRetState() == 1) {
					savePano();
				} else {
					// The server's own message is shown, and the row is left unchanged.
					target.toast(result.getMessage());
				}
			} catch (Exception e) {
				// Any exception, not only a network one, shows the no-network message and leaves
				// the row unchanged.
				target.toast(getString(R.string.nonetwork));
			}
			// Dismissed on every path, so the form can be used again after a failure.
			progressDialog.dismiss();
			return null;
		}

	}
}
