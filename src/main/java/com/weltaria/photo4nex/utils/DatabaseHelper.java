/*
 * Keeps the app's local SQLite store of four tables: "ptoto" rows keyed by PanoID and PanoSN, a
 * "user" table, tours in "tour", and "bind" rows that link a TourUUID to a PanoID. Each public
 * method first fetches the database through getWritableDatabase if the cached handle is null. It
 * then runs one insert, update, query or delete on one table, so callers can use the methods in
 * any order after construction. The first open on a device without the file makes SQLiteOpenHelper
 * call onCreate, which builds the four tables, and close drops the cached handle so the next call
 * reopens it. Query methods hand back an open Cursor that the caller must close.
 */
package com.weltaria.photo4nex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{



	private static final String DB_NAME = "photo_db.db";
	private static final String TBL_NAME = "ptoto";
	private static final String TBL_NAME2 = "user";
	private static final String TBL_NAME3 = "tour";
	private static final String TBL_NAME4 = "bind";

	/**
	 * Pano table. AccountID, GisX, GisY and the counts are declared text, so the query methods
	 * pass account ids as strings to match them. Uploaded and Type are int columns that queryPano,
	 * deletePano and queryFish filter on.
	 */
	private static final String CREATE_TBL = " create table  "+TBL_NAME+ "" +
			"(_id integer primary key autoincrement," +
			"PanoID text," +
			"PanoSN text," +
			"LocalPanoID text," +
			"IsVideo int,"+
			"AccountID text," +
			"AuthorName text," +
			"PhotoURl text,"+
			"PanoName text," +
			"PanoDetail text," +
			"Address text," +
			"GisX text," +
			"GisY text," +
			"PanoUrl text," +
			"PanoPath text," +
			"PanoPathSmall text," +
			"Thumbnail text," +
			"FlashLink text," +
			"Html5Link text," +
			"PanoType text," +
			"VideoType text," +
			"VideoFilePathH text," +
			"VideoFilePathL text," +
			"VideoLength text,"+
			"ShootTime date," +
			"CreateTime date," +
			"ModifyTime date," +
			"CommentCount text," +
			"CollectCount text," +
			"ShareCount text," +
			"ViewCount text," +
			"RecommendCount text," +
			"IsPublic int," +
			"IsDisplayLocation int," +
			"IsCollected int," +
			"IsRecommend int," +
			"Uploaded int," +
			"FromWhere text," +
			"Guid text," +
			"Infourl text,"+
			"ThumbnailUrl text,"+
			"Type int,"+
			"SharePwd text,"+
			"Single int)";
	/**
	 * Account table, read whole by queryUser, updated without a WHERE clause by updateUser and
	 * emptied by deleteUser.
	 */
	private static final String CREATE_TBL2 = " create table  "+TBL_NAME2+ "" +
			"(_id integer primary key autoincrement," +
			"PanoCount int," +
			"TourCount int," +
			"ViewCount int," +
			"FollowerCount int," +
			"AccountID int," +
			"NickName text," +
			"ContactEmail text," +
			"HasLensCode int," +
			"NewCommentCount int," +
			"Country text," +
			"ZipCode text," +
			"Photo text," +
			"City text," +
			"NewFollowerCount int," +
			"State text," +
			"Email text," +
			"Address text," +
			"Gender text," +
			"FollowingCount int," +
			"Mobile text," +
			"LensCode text," +
			"PushToken text," +
			"Intro text," +
			"Version text," +
			"UserKey text," +
			"Lm360 int," +
			"Hotmini int," +
			"PanoLogoType int,"+
			"PanoLogoUrl text)";

	/**
	 * Tour table, where rows are found by uuid or tourSN and the bind table joins them to pano
	 * rows through uuid. CreateTime is text, so the "CreateTime desc" order in queryTours is
	 * string order, not parsed-date order.
	 */
	private static final String CREATE_TBL3 = " create table  "+TBL_NAME3+ "" +
			"(_id integer primary key autoincrement," +
			"tourSN text," +
			"tourName text," +
			"tourID int," +
			"LocalTourID text," +
			"tourType int," +
			"tourDetail text," +
			"PanoCount int," +
			"CommentCount int," +
			"CollectCount int," +
			"ShareCount int," +
			"tourState int," +
			"houseID text," +
			"houseArea text," +
			"houseName text," +
			"houseType text," +
			"AccountID int," +
			"AgentID int," +
			"AgentName text," +
			"AgentPhone text," +
			"IsPublic int," +
			"isActive int," +
			"ViewCount int," +
			"RecommendCount int," +
			"IsCollected int," +
			"IsRecommend int," +
			"CreateTime text," +
			"ModifyTime text," +
			"FlashLink text," +
			"Html5Link text," +
			"tourFacePano text," +
			"uuid text," +
			"Uploaded int," +
			"panoList text,"+
			"FromWhere text," +
			"SharePwd text)" ;

	/**
	 * One row per tour/pano pair. No unique constraint is declared, so inserting the same pair
	 * twice gives two rows, and both go on a matching delete.
	 */
	private static final String CREATE_TBL4 = " create table  "+TBL_NAME4+ "" +
			"(_id integer primary key autoincrement," +
			"TourUUID text," +
			"PanoID text)" ;


	/**
	 * Handle shared by every method. It is set lazily by getWritableDatabase or by onCreate, and
	 * cleared by close.
	 */
	private SQLiteDatabase db;

	public DatabaseHelper(Context context)
	{
		// Schema version 1 with a null CursorFactory. SQLiteOpenHelper calls onCreate only when
		// the file has no schema yet, and onUpgrade only if this number is raised.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Keeps the handle SQLiteOpenHelper is opening, so later calls skip getWritableDatabase.
		this.db=db;
		// The CREATE statements have no IF NOT EXISTS, so they depend on onCreate running against
		// an empty database; an execSQL failure throws SQLException out of the open call.
		db.execSQL(CREATE_TBL);
		db.execSQL(CREATE_TBL2);
		db.execSQL(CREATE_TBL3);
		db.execSQL(CREATE_TBL4);
	}

	/**
	 * SQLiteDatabase.insert reports failure by returning -1 rather than throwing. These insert
	 * methods return nothing, so the outcome is not visible to callers.
	 */
	public void insert(ContentValues values)
	{
		if(db==null)
			db=getWritableDatabase();
		db.insert(TBL_NAME, null, values);
	}
	public void insertUser(ContentValues values)
	{
		if(db==null)
			db=getWritableDatabase();
		db.insert(TBL_NAME2, null, values);
	}
	public void insertTours(ContentValues values)
	{
		if(db==null)
			db=getWritableDatabase();
		db.insert(TBL_NAME3, null, values);
	}
	public void insertBind(ContentValues values)
	{
		if(db==null)
			db=getWritableDatabase();
		db.insert(TBL_NAME4, null, values);
	}
	

	/**
	 * Updates every tour row whose uuid matches, the same statement as updateFacePanoid.
	 */
	public void updateTour(ContentValues values, String uuid)
	{
		if (db==null)
		{
			db = getWritableDatabase();
		}
		db.update(TBL_NAME3, values, "uuid=?", new String[] { uuid});

	}
	public Cursor query(int AccountID)
	{
		if(db==null)
			db=getWritableDatabase();
		// The int id becomes a string argument (42 gives "42") to match the text AccountID column.
		// Rows come back newest ShootTime first.
		return db.query(TBL_NAME, null,"AccountID = ?",new String[]{AccountID+""},null, null, "ShootTime desc");
	}
	public Cursor queryUser()
	{
		if(db==null)
			db=getWritableDatabase();
		return db.query(TBL_NAME2, null,null,null,null, null, null);
	}
	public Cursor queryTours(int AccountID)
	{
		if(db==null)
			db=getWritableDatabase();
		// Here AccountID is an int column, and SQLite converts the "42" argument to a number for
		// the comparison because the column has integer affinity.
		return db.query(TBL_NAME3, null,"AccountID = ?",new String[]{AccountID+""},null, null, "CreateTime desc");
	}
	
		public Cursor queryTourId(String id)
		{
			if(db==null)
				db=getWritableDatabase();
			return db.query(TBL_NAME3, null,"uuid = ?",new String[]{id},null, null, null);
		}
	
	public Cursor queryPano(int accountID)
	{
		if(db==null)
			db=getWritableDatabase();
		// Returns the account's rows whose Uploaded is anything but 0. Rows with Uploaded NULL are
		// left out too, because NULL != 0 is not true in SQL.
		return db.query(TBL_NAME, null,"Uploaded != ? and AccountID = ?",new String[]{"0",accountID+""},null, null, "ShootTime desc");
	}
	public Cursor queryPano2(int accountID)
	{
		if(db==null)
			db=getWritableDatabase();
		// Same selection and order as query(int).
		return db.query(TBL_NAME, null,"AccountID = ?",new String[]{accountID+""},null, null, "ShootTime desc");
	}
	public Cursor queryforPanoid(String panoid)
	{
		if(db==null)
			db=getWritableDatabase();
		return db.query(TBL_NAME, null,"PanoID = ?",new String[]{panoid},null, null, null);
	}
	public Cursor queryBindUuid(String uuid)
	{
		if(db==null)
			db=getWritableDatabase();
		return db.query(TBL_NAME4, null,"TourUUID = ?",new String[]{uuid},null, null, null);
	}

	public Cursor queryforPanoSN(String sn)
	{
		if(db==null)
			db=getWritableDatabase();
		return db.query(TBL_NAME, null,"PanoSN = ?",new String[]{sn},null, null, null);
	}
	public Cursor queryforTourSN(String snID)
	{
		if(db==null)
			db=getWritableDatabase();
		return db.query(TBL_NAME3, null,"tourSN = ?",new String[]{snID},null, null, null);
	}
	public Cursor queryFish()
	{
		if(db==null)
			db=getWritableDatabase();
		// Rows whose Type is 0, across all accounts.
		return db.query(TBL_NAME, null,"Type = ?",new String[]{"0"},null, null, null);
	}


	
		public Cursor queryForUrl(String facePano)
		{
			if(db==null)
				db=getWritableDatabase();
			// Matches on the Thumbnail column, which deleteForUrl and updateTourforPhoto also use
			// as their key, so the argument must equal the stored text exactly.
			return db.query(TBL_NAME,null,"Thumbnail=?",new String[]{facePano},null, null, null);
		}
		
	public Cursor queryTourForuuid(String uuid)
	{
		if(db==null)
			db=getWritableDatabase();
		return db.query(TBL_NAME3,null,"uuid=?",new String[]{uuid},null, null, null);
	}
	
	
	public void delete(int pid)
	{
		if(db==null)
			db=getWritableDatabase();
		// Deletes by the row's own _id, not by PanoID.
		db.delete(TBL_NAME, "_id=?", new String[]{String.valueOf(pid)});
	}

	public void deleteForUrl(String ThrumbnailUrl)
	{
		if(db==null)
			db=getWritableDatabase();
		db.delete(TBL_NAME, "Thumbnail=?", new String[]{ThrumbnailUrl});

	}
	
		public void deleteBindForPanoid(String panoID)
		{
			if(db==null)
				db=getWritableDatabase();
			db.delete(TBL_NAME4, "PanoID=?", new String[]{panoID});

		}
		public void deleteBindForTour(String uuid)
		{
			if(db==null)
				db=getWritableDatabase();
			db.delete(TBL_NAME4, "TourUUID=?", new String[]{uuid});

		}
		
		public void deleteTour(String uuid)
		{
			if(db==null)
				db=getWritableDatabase();
			db.delete(TBL_NAME3, "uuid=?", new String[]{uuid});

		}

	public void deleteTourinBind(String uuid)
	{
		if (db == null)
		{
			db = getWritableDatabase();
		}
		// Deletes the same bind rows as deleteBindForTour.
		db.delete(TBL_NAME4, "TourUUID = ?", new String[]{uuid});
	}

	public void deleteUser()
	{
		if(db==null)
			db=getWritableDatabase();
		// A null where clause deletes all rows.
		db.delete(TBL_NAME2, null, null);
	}   
	public void deletePano(int accountID)
	{
		if(db==null)
			db=getWritableDatabase();
		// Only the account's rows with Uploaded equal to 3 are removed; other Uploaded values
		// stay.
		db.delete(TBL_NAME, " Uploaded = ? and  AccountID = ?", new String[]{"3",accountID+""});
	}
	public void deleteAllPano()
	{
		if(db==null)
			db=getWritableDatabase();
		db.delete(TBL_NAME, null, null);
	}
	/**
	 * Unlike deleteTour(String), this overload keys on the account and Uploaded = 3, not on a
	 * uuid.
	 */
	public void deleteTour(int accountID)
	{
		if(db==null)
			db=getWritableDatabase();
		db.delete(TBL_NAME3, " Uploaded = ? and  AccountID = ?", new String[]{"3",accountID+""});
	}
	public void deleteAllTour()
	{
		if(db==null)
			db=getWritableDatabase();
		db.delete(TBL_NAME3, null, null);
	}

	@Override
	public void close()
	{
		// The null check makes a second close call do nothing.
		if (db!=null)
		{
			db.close();
			// lets the next call reopen the database
			db = null;
		}
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	public  void update(ContentValues values, String whereClause, String[] whereArgs) {
		if (db==null) {
			db = getWritableDatabase();
		}
		db.update(TBL_NAME, values, whereClause, whereArgs);
	}
	/**
	 * Same statement as update. Both pass whereClause and whereArgs straight through, so a null
	 * whereClause updates every pano row.
	 */
	public  void updateLoad(ContentValues values, String whereClause, String[] whereArgs) {
		if (db==null) {
			db = getWritableDatabase();
		}
		db.update(TBL_NAME, values, whereClause, whereArgs);
	}
	
		public void updateTourforPhoto(ContentValues values,String Thrumbnail)
		{
			if(db==null)
			{
				db = getWritableDatabase();
			}
			db.update(TBL_NAME, values , "Thumbnail=?", new String[]{Thrumbnail});
		}
		public void updateUser(ContentValues values)
		{
			if(db==null)
			{
				db = getWritableDatabase();
			}
			// Changes the one user row, whatever its _id (a login after a log-out inserts a new _id).
			db.update(TBL_NAME2, values , null, null);
		}
		public void updateFacePanoid(ContentValues values,String uuids)
		{
			if(db==null)
			{
				db = getWritableDatabase();
			}
			db.update(TBL_NAME3, values , "uuid=?", new String[]{uuids});
		}
}
