/*
 * Creates or edits a tour in one of two layouts: an ordinary one with a name and description, and
 * a house one with name, area, description and room/hall/guard counts. Two buttons switch between
 * them by toggling which panel is visible, and the visible panel decides which fields are read and
 * saved. Saving always writes the tour to the local database first, keyed by uuid. A new tour is
 * then synced to the server and the pano editor opens. A stored tour with no server id returns its
 * name to the caller. A tour with a server id is edited on the server and saved locally only after
 * the server accepts.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.photo4nex.AbstractActivity;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.play.TourPlayActivity;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.utils.IResult;
import com.weltaria.photo4nex.utils.NetworkWeakAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatTourActivity extends AbstractActivity {

	private Button localleft, localright, putong, fanchang;
	private EditText name, desc, housename, houserarea, housedesc, room, hall,
			guard;
	private CheckBox ispub;
	private RelativeLayout tourpt, tourfc;
	/**
	 * A null uuid means a new tour. tourid is the server id, taken from the stored row or from the
	 * sync response. lastname is the fallback name for empty name fields.
	 */
	private String uuid, lastname, tourid;
	private AccountService accountService = new AccountService();
	/**
	 * The stored tour counter, read in onResume and used by savaTour to advance it.
	 */
	private int number;
	private TextView title, pub1, pub2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creatour);
		uuid = getIntent().getStringExtra("uuid");
		localleft = (Button) findViewById(R.id.localleft);
		localright = (Button) findViewById(R.id.localright);
		putong = (Button) findViewById(R.id.putong);
		fanchang = (Button) findViewById(R.id.fanchang);
		tourpt = (RelativeLayout) findViewById(R.id.tourpt);
		tourfc = (RelativeLayout) findViewById(R.id.tourfc);
		name = (EditText) findViewById(R.id.name);
		desc = (EditText) findViewById(R.id.desc);
		ispub = (CheckBox) findViewById(R.id.checkBox);
		housename = (EditText) findViewById(R.id.housename);
		houserarea = (EditText) findViewById(R.id.housearea);
		housedesc = (EditText) findViewById(R.id.housedesc);
		room = (EditText) findViewById(R.id.room);
		hall = (EditText) findViewById(R.id.hall);
		guard = (EditText) findViewById(R.id.guard);
		title = (TextView) findViewById(R.id.title);
		pub1 = (TextView) findViewById(R.id.pub);
		pub2 = (TextView) findViewById(R.id.pub2);
		// Edit mode hides the public option and fills the fields from the stored row.
		if (uuid != null) {
			title.setText(getString(R.string.edit_tour));
			ispub.setVisibility(View.INVISIBLE);
			pub1.setVisibility(View.INVISIBLE);
			pub2.setVisibility(View.INVISIBLE);
			getTour(uuid);
		}
		localleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CreatTourActivity.this.finish();
			}
		});
		localright.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// savaTour must run before getTourInfo, because it assigns the new uuid that
				// getTourInfo sends as LocalTourID.
				if (uuid == null) {
					if (tourfc.getVisibility() == View.VISIBLE) {
						savaTour(true);
					} else {
						savaTour(false);
					}
					new SyncTourTask(CreatTourActivity.this)
							.execute(getTourInfo());
				} else if (tourid == null) {
					if (tourfc.getVisibility() == View.VISIBLE) {
						savaTour(true);
					} else {
						savaTour(false);
					}
					Intent intent = new Intent(CreatTourActivity.this,
							TourPlayActivity.class);
					if (tourfc.getVisibility() == View.VISIBLE) {
						intent.putExtra("name", getTourHName());
					} else {
						intent.putExtra("name", getTourName());
					}
					// The ispublic extra is added only when checked, so callers see it missing
					// rather than 0.
					if (ispub.isChecked()) {
						intent.putExtra("ispublic", 1);
					}
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// The local save is left to EditTourTask, so the database changes only if the
					// server accepts the edit.
					Map map = getTourInfo();
					map.put("tourID", tourid);
					new EditTourTask(CreatTourActivity.this).execute(map);
				}

			}
		});

		putong.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each button marks itself selected and shows its own panel. Saving depends on
				// this visibility.
				putong.setBackgroundResource(R.drawable.sub_bar_btn_sel);
				fanchang.setBackgroundResource(R.drawable.sub_bar_btn_nor);
				tourpt.setVisibility(View.VISIBLE);
				tourfc.setVisibility(View.GONE);
			}
		});
		fanchang.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				putong.setBackgroundResource(R.drawable.sub_bar_btn_nor);
				fanchang.setBackgroundResource(R.drawable.sub_bar_btn_sel);
				tourpt.setVisibility(View.GONE);
				tourfc.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Builds the display name from the raw house name field, without the lastname fallback. For
	 * example, name "A", room "3", empty hall, guard "2" and empty area give "A,3" + shi + "0" +
	 * ting + "2" + wei + ",0㎡".
	 */
	private String getTourHName() {
		String na = "";
		na += housename.getText().toString() + ",";
		na += getNumString(room.getText().toString()) + getString(R.string.shi);
		na += getNumString(hall.getText().toString()) + getString(R.string.ting);
		na += getNumString(guard.getText().toString()) + getString(R.string.wei);
		na += ",";
		na += getHouseArea() + "㎡";
		return na;
	}

	/**
	 * An empty area becomes "0".
	 */
	private String getHouseArea() {
		String s = "0";
		if (!houserarea.getText().toString().equals("")
				&& houserarea.getText().toString() != null) {
			s = houserarea.getText().toString();
		}
		return s;
	}

	/**
	 * An empty field falls back to lastname: a new tour's default name, or the stored name of the
	 * tour being edited.
	 */
	private String getHouseName() {
		String s = lastname;
		if (!housename.getText().toString().equals("")
				&& housename.getText().toString() != null) {
			s = housename.getText().toString();
		}
		return s;
	}

	/**
	 * Same fallback as getHouseName, applied to the ordinary name field.
	 */
	private String getTourName() {
		String s = lastname;
		if (!name.getText().toString().equals("")
				&& name.getText().toString() != null) {
			s = name.getText().toString();
		}
		return s;
	}

	private String getNumString(String ss) {
		String s = ss;
		// Only an exactly empty string becomes "0". Spaces are kept as typed.
		if (ss.equals("")) {
			s = "0";
		}
		return s;
	}

	/**
	 * Builds the server request from the visible layout. Keys are capitalised and every value is a
	 * string, so TourType is "1" for house and "0" for ordinary, and HouseType is
	 * "room,hall,guard", for example "3,0,2".
	 */
	private Map getTourInfo() {
		Map params = new HashMap();
		if (tourfc.getVisibility() == View.VISIBLE) {
			params.put("TourName", getHouseName());
			params.put("HouseName", getHouseName());
			params.put("HouseArea", getHouseArea());
			params.put("TourDetail", housedesc.getText().toString());
			params.put("HouseType",
					getNumString(room.getText().toString())
							+ ","
							+ getNumString(hall.getText().toString())
							+ ","
							+ getNumString(guard.getText().toString()));
			params.put("TourType", "1");
		} else {
			params.put("TourName", getTourName());
			params.put("TourDetail", desc.getText().toString());
			params.put("TourType", "0");
		}
		// Appending "" turns the account id into a string for the request.
		params.put("AccountID", app.getAccountID() + "");
		params.put("LocalTourID", uuid);
		if (ispub.isChecked()) {
			params.put("IsPublic", "1");
		} else {
			params.put("IsPublic", "0");
		}
		return params;
	}

	/**
	 * isHouse picks the house layout (true) or the ordinary one. A new tour gets a fresh uuid,
	 * Uploaded 0 and a higher name counter. An existing tour is updated by its uuid.
	 */
	void savaTour(boolean isHouse) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date());
		ContentValues values = new ContentValues();
		// Column names here are the local ones, unlike the keys in getTourInfo.
		if (isHouse) {
			values.put("tourName", getHouseName());
			values.put("houseName", getHouseName());
			values.put("houseArea", getHouseArea());
			values.put("tourDetail", housedesc.getText().toString());
			values.put("houseType", getNumString(room.getText().toString())
					+ "," + getNumString(hall.getText().toString()) + ","
					+ getNumString(guard.getText().toString()));
			values.put("tourType", 1);
		} else {
			values.put("tourName", getTourName());
			values.put("tourDetail", desc.getText().toString());
			values.put("tourType", 0);
		}
		values.put("AccountID", app.getAccountID());
		if (ispub.isChecked()) {
			values.put("isPublic", 1);
		} else {
			values.put("isPublic", 0);
		}
		// Only a new tour gets a uuid, a creation time, tourState "0" and Uploaded 0. Later saves
		// then take the update branch.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			values.put("CreateTime", date);
			values.put("tourState", "0");
			values.put("uuid", uuid);
			values.put("Uploaded", 0);
			DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
			helper.getWritableDatabase();
			helper.insertTours(values);
			helper.close();
			// This writes number + 1, so a counter of 4 becomes 5 and the next new tour's default
			// name ends in 6.
			SharedPreferences sp = getSharedPreferences(
					"com.weltaria.photo4nex", MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt("tour", number + 1);
			ed.commit();
		} else {
			DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
			helper.getWritableDatabase();
			helper.updateTour(values, uuid);
			helper.close();
		}
	}

	/**
	 * Reads only the first matching row. tourid stays null when the stored row has no server id,
	 * which later selects the local-only save path.
	 */
	void getTour(String uuid) {
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		Cursor c = helper.queryTourForuuid(uuid);
		if (c.moveToFirst()) {
			int type = c.getInt(c.getColumnIndex("tourType"));
			tourid = c.getString(c.getColumnIndex("tourID"));
			lastname = c.getString(c.getColumnIndex("tourName"));
			if (type == 0) {
				name.setText(c.getString(c.getColumnIndex("tourName")));
				desc.setText(c.getString(c.getColumnIndex("tourDetail")));
			} else {
				// House tours switch the screen to the house panel, as the fanchang button does.
				putong.setBackgroundResource(R.drawable.sub_bar_btn_nor);
				fanchang.setBackgroundResource(R.drawable.sub_bar_btn_sel);
				tourpt.setVisibility(View.GONE);
				tourfc.setVisibility(View.VISIBLE);

				housename.setText(c.getString(c.getColumnIndex("houseName")));
				houserarea.setText(c.getString(c.getColumnIndex("houseArea")));
				housedesc.setText(c.getString(c.getColumnIndex("tourDetail")));
				// houseType is stored as "room,hall,guard"
				String[] s = c.getString(c.getColumnIndex("houseType")).split(
						",");
				room.setText(s[0]);
				hall.setText(s[1]);
				// With only two parts, guard reuses the hall value, so "3,1" fills room 3, hall 1
				// and guard 1.
				guard.setText(s.length > 2 ? s[2] : s[1]);
			}
			// This only unchecks the box. A public tour keeps the checkbox's layout default.
			if (c.getInt(c.getColumnIndex("IsPublic")) == 0) {
				ispub.setChecked(false);
			}
		}
		c.close();
		helper.close();
	}

	@Override
	protected void onResume() {
		// New tours only. The default name is the roma string plus count + 1, so a count of 4
		// gives suffix 5. It is set on the first resume only, so a name typed since stays.
		if (uuid == null && lastname == null) {
			SharedPreferences sp = getSharedPreferences(
					"com.weltaria.photo4nex", MODE_PRIVATE);
			number = sp.getInt("tour", 0);
			lastname = getString(R.string.roma) + (number + 1);
			name.setText(lastname);
		}
		super.onResume();
	}

	/**
	 * Sends the request map to AccountService.SyncTour. State 1 stores the server ids through
	 * saveData, state 0 shows the server message, and other states do nothing. Whatever the
	 * outcome, the screen then closes and the pano editor opens with the uuid and tourid, so
	 * tourid is null there if the sync did not succeed.
	 */
	class SyncTourTask extends
			NetworkWeakAsyncTask<Object, Void, Void, CreatTourActivity> {

		public SyncTourTask(CreatTourActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(CreatTourActivity target, Object... params) {
			IResult result;
			Map map = (Map) params[0];
			try {
				result = accountService.SyncTour(map, app.getAccountID(),
						app.getUserKey());
				if (result.getRetState() == 1) {
					saveData(result.getData().toString());
				} else {
					switch (result.getRetState()) {
					case 0:
						target.toast(result.getMessage());
						break;

					default:
						break;
					}
				}
			} catch (Exception e) {
				// a failed sync still opens the editor with the local tour
			}

			CreatTourActivity.this.finish();
			Intent i = new Intent(CreatTourActivity.this, EditPanoActivity.class);
			// Any result that EditPanoActivity sets is passed on to the activity that started this
			// one, since this one finishes first.
			i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			i.putExtra("uuid", uuid);
			i.putExtra("tourid", tourid);
			startActivity(i);
			return null;
		}

	}

	/**
	 * Edits the tour on the server. On state 1 it saves locally and returns the display name and
	 * public flag, as the local-only path does. Any other state shows the server message, and an
	 * exception shows the no-network text. Neither failure closes the screen, so the user can
	 * retry.
	 */
	class EditTourTask extends
			NetworkWeakAsyncTask<Object, Void, Void, CreatTourActivity> {

		public EditTourTask(CreatTourActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(CreatTourActivity target, Object... params) {
			IResult result;
			Map map = (Map) params[0];
			try {
				result = accountService.EditTour(map, app.getAccountID(),
						app.getUserKey());
				if (result.getRetState() == 1) {
					if (tourfc.getVisibility() == View.VISIBLE) {
						savaTour(true);
					} else {
						savaTour(false);
					}
					Intent intent = new Intent(CreatTourActivity.this,
							TourPlayActivity.class);
					if (tourfc.getVisibility() == View.VISIBLE) {
						intent.putExtra("name", getTourHName());
					} else {
						intent.putExtra("name", getTourName());
					}
					if (ispub.isChecked()) {
						intent.putExtra("ispublic", 1);
					}
					setResult(RESULT_OK, intent);
					finish();
				} else {
					target.toast(result.getMessage());
				}
			} catch (Exception e) {
				target.toast(getString(R.string.nonetwork));
			}

			return null;
		}

	}

	/**
	 * Stores the server's ids and links on the local row and marks it Uploaded 3. tourid is
	 * assigned before the other keys are read, so if a later key is missing tourid stays set in
	 * memory while the row is not updated. JSON errors are only logged, and the helper is closed
	 * in every case.
	 */
	private void saveData(String result) {
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		helper.getWritableDatabase();
		try {
			JSONObject obj = new JSONObject(result);
			ContentValues values = new ContentValues();
			tourid = obj.getString("TourID");
			values.put("tourID", tourid);
			values.put("tourSN", obj.getString("TourSN"));
			values.put("FlashLink", obj.getString("FlashLink"));
			values.put("Html5Link", obj.getString("Html5Link"));
			values.put("Uploaded", 3);
			helper.updateTour(values, uuid);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			helper.close();
		}
	}
}
