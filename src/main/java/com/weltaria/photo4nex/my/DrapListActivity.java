/*
 * Shows the panoramas picked on the previous screen as a reorderable list and saves that order as
 * one tour's panoramas. Each resume reloads the rows from the local database by the keys passed in
 * under "list". The left button returns to EditPanoActivity with the current local IDs, so those
 * picks come back first and marked. The right button saves. A tour whose ID is set and not "0" is
 * first sent to the server by UpdateTourPano behind a progress dialog and is saved locally only on
 * success; any other tour is saved locally at once, and RESULT_OK goes back with the uuid.
 */
package com.weltaria.photo4nex.my;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.weltaria.photo4nex.AbstractActivity;
import com.weltaria.photo4nex.MyActivity;
import com.weltaria.photo4nex.R;
import com.weltaria.photo4nex.entity.PanoNet;
import com.weltaria.photo4nex.utils.AccountService;
import com.weltaria.photo4nex.utils.DatabaseHelper;
import com.weltaria.photo4nex.utils.IResult;
import com.weltaria.photo4nex.utils.NetworkWeakAsyncTask;
import com.weltaria.photo4nex.view.DragListAdapter;
import com.weltaria.photo4nex.view.MyDragListView;

import java.util.ArrayList;
import java.util.List;

public class DrapListActivity extends AbstractActivity {
	private Button left;
	private Button right;
	private ProgressDialog dialog;
	/**
	 * Keys read from the "list" extra; getFileDirfordb2 looks each one up with queryForUrl.
	 */
	private ArrayList select;
	private MyDragListView mExampleList;
	private DragListAdapter mExampleArrayAdapter;
	public List<PanoNet> dataArray = new ArrayList<PanoNet>();
	private String uuid;
	private String tourID;
	/**
	 * Server pano IDs joined by commas with no trailing comma; filled by getpanolist or
	 * saveTourPanos and sent as the task's second parameter.
	 */
	private String panolist="";
	/**
	 * Local pano IDs in list order, each followed by a comma, handed back to EditPanoActivity as
	 * "panolist".
	 */
	private String panoList2 = "";
	private AccountService accountService = new AccountService();
	/**
	 * Bound to the thread that builds the activity, so the dismiss runs there whichever thread
	 * sends the message; any message closes the dialog if it is showing.
	 */
	private Handler myhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		};
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draplist);
		 left = (Button) findViewById(R.id.localleft);
		 right = (Button) findViewById(R.id.localright);
		 select = getIntent().getIntegerArrayListExtra("list");
		 mExampleList = (MyDragListView) findViewById(R.id.draglist2);
		 mExampleArrayAdapter = new DragListAdapter(getApplicationContext(), mExampleList,dataArray);
		 
		 mExampleList.setAdapter(mExampleArrayAdapter);
		 uuid = getIntent().getStringExtra("uuid");
		 tourID = getIntent().getStringExtra("tourid");
		 left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DrapListActivity.this,EditPanoActivity.class);
				// Passes a result set further on to this screen's caller, since this screen
				// finishes right away.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				intent.putExtra("uuid", uuid);
				intent.putExtra("tourid", tourID);
				intent.putExtra("panolist", panoList2);
				startActivity(intent);
				finish();
			}
		});
		
		right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tour ID of null or "0" counts as not on the server, so only the local tables
				// change.
				if(tourID!=null&&!tourID.equals("0")){
					shouDialog();
					// Must run before execute so that panolist holds the current order.
					getpanolist();
					new UpdateTourPano(DrapListActivity.this).execute(tourID, panolist);
				}else {
					saveTourPanos();
					Intent intent = new Intent(DrapListActivity.this,MyActivity.class);
					intent.putExtra("uuid", uuid);
					setResult(RESULT_OK,intent);
					finish();
				}
					
			}
		});
	}
	@Override
	protected void onResume() {
		getFileDirfordb2();
		mExampleArrayAdapter.notifyDataSetChanged();
		super.onResume();
	}
	public void getFileDirfordb2() {
		// Rebuilt on each resume; a key with no matching row is skipped, so the list can be
		// shorter than select.
		dataArray.clear();
		panoList2 = "";
		DatabaseHelper medatabase = new DatabaseHelper(getApplicationContext());
		medatabase.getReadableDatabase();
		Cursor c = null;
		try {
			int i = 0;
			while (i < select.size()) {
				c = medatabase.queryForUrl((String) select.get(i));
				if(c.moveToFirst()){
					String name = c.getString(c.getColumnIndex("PanoName"));
					String url = c.getString(c.getColumnIndex("Thumbnail"));
					String path = c.getString(c.getColumnIndex("PanoPath"));
					String time = c.getString(c.getColumnIndex("ShootTime"));
					String guid = c.getString(c.getColumnIndex("Guid"));
					String id = c.getString(c.getColumnIndex("LocalPanoID"));
					String panoid = 
							c.getString(c.getColumnIndex("PanoID"));
					int upload=c.getInt(c.getColumnIndex("Uploaded"));
					dataArray.add(new PanoNet(name, time, url,path,guid,
							panoid,id,upload));
					// The trailing comma is kept: IDs 4 and 7 give "4,7,", and String.split drops
					// the empty last piece when the string is read back.
					panoList2 = panoList2 + id + ",";
				}
				c.close();
				i++;
			}
		} catch (Exception ex) {
		} finally {
			medatabase.close();
		}
	}
	private void getpanolist() {
		panolist="";
		for(int i=0;i<dataArray.size();i++){
			panolist = panolist + dataArray.get(i).getPanoID() +",";
		}
		// Drops the last comma: IDs 12 and 15 give "12,15".
		panolist = panolist.substring(0, panolist.length()-1);
	}
	
	class UpdateTourPano extends NetworkWeakAsyncTask<Object, Void, Void, DrapListActivity> {

		public UpdateTourPano(DrapListActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(DrapListActivity target, Object... params) {
			try {
				String tourid = (String)params[0];
				String panoList = (String)params[1];
				IResult result = accountService.UpdateTourPano(app.getAccountID(),app.getUserKey(),tourid,panoList);
				myhandler.sendEmptyMessage(0);
				// State 1 is success: the local tables are rewritten to match and the screen
				// closes. Any other state shows the server's message.
				if (result.getRetState() == 1) {
					saveTourPanos();
					finish();
				} else {
						result.getRetState();
						target.toast(result.getMessage());
				}
			} catch (Exception e) {
				target.toast(getString(R.string.nonetwork));
				myhandler.sendEmptyMessage(0);
			}
			
			return null;
		}
	}
	protected void shouDialog() {
		// The dialog is built once and shown again on later clicks.
		if (dialog==null) {
			dialog = ProgressDialog.show(this, null,
					getString(R.string.please_waiting));
		}else {
			dialog.show();
		}
		
	}
	public void saveTourPanos(){
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		db.getWritableDatabase();
		// The old bindings go first, so the inserts below replace the tour's list instead of
		// adding to it.
		db.deleteBindForTour(uuid);
		panolist="";
		for(int i=0;i<dataArray.size();i++){
			ContentValues values = new ContentValues();
			values.put("TourUUID", uuid);
			values.put("PanoID",dataArray.get(i).getPanoID());
			panolist=panolist+ dataArray.get(i).getPanoID()+",";
			db.insertBind(values);
		}
		panolist = panolist.substring(0, panolist.length()-1);
		ContentValues value = new ContentValues();
		value.put("panoCount", dataArray.size());
		value.put("tourState","1");
		// The first item in the current order becomes the tour's cover thumbnail.
		value.put("tourFacePano",dataArray.get(0).getThumbnail());
		value.put("panoList", panolist);
		db.updateFacePanoid(value, uuid);
		db.close();
	}

}
