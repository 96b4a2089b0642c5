/*
 * Keeps the app's local SQLite store behind one shared instance: a timeline table of events with a
 * cached count of visible rows, and two data-item tables that share one column layout. The inner
 * helper creates the tables and index on first open, and when upgrading from version 10 or lower
 * it drops the old tables, clears their stored sync preferences and recreates them. Timeline
 * methods insert, soft-delete, patch single columns and read rows back through getTimelineItem,
 * while totalCount is adjusted in step using the same filter that getTimelineCount queries.
 * Data-item methods pick a table from the dataDbType string, and addOrReplaceData merges incoming
 * items with stored ones inside one transaction, recording conflicts through status and
 * conflictingWithId. Background tasks scan text events, fetch fresh copies through Romeo and write
 * them back.
 */
package com.mivefen.juliet;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.mivefen.juliet.model.DataItem;
import com.mivefen.juliet.model.TimelineItem;
import com.mivefen.juliet.model.TodoItem;
import com.mivefen.juliet.model.TodoListItem;
import com.mivefen.juliet.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton: every method works on the one writable handle opened in the constructor, so callers
 * never open or close the database themselves.
 */
public class JulietDBAdapter {

	/**
	 * Set once by GetInstance; later calls reuse it and ignore the Context they pass.
	 */
	private static JulietDBAdapter instance = null;
	
	/* Public Data */
	public static final int ALL_ITEMS = 0;
	/**
	 * Filter values for getItems; any value other than MEDIA_ITEMS, ALL_ITEMS included, gives the
	 * full timeline newest first.
	 */
	public static final int MEDIA_ITEMS = 1;
	
	/**
	 * Values for the dataDbType argument; SHARED_DATA selects shared_data and any other string,
	 * null included, selects user_data.
	 */
	public static final String USER_DATA = "userData";
	public static final String SHARED_DATA = "sharedData";
	
	/* Private Data */
	private static final String TABLE_TIMELINE = "timeline";
	private static final String TABLE_USER_DATA = "user_data";
	private static final String TABLE_SHARED_DATA = "shared_data";

	/**
	 * Column names of the timeline table, shared by the schema, the ContentValues writes and
	 * getTimelineItem's reads by name.
	 */
	private static final String ITEM_ID = "itemID";
	private static final String FROM_ID = "fromID";
	private static final String EVENT_TYPE = "eventType";
	private static final String MEDIA_TYPE = "mediaType";
	private static final String PAIR_ID = "pairID";
	private static final String FILE = "file";
	private static final String TEXT = "text";
	private static final String PAIR_TYPE = "pairType";
	private static final String TIME_STAMP = "timeStamp";
	private static final String MAP_DATA = "mapData";
	private static final String SEND_ERROR = "sendError";
	private static final String MEDIA_LENGTH = "mediaLength";
	private static final String MEDIA_WIDTH = "mediaWidth";
	private static final String MEDIA_HEIGHT = "mediaHeight";
	private static final String STATE = "state";
	private static final String EXPIRED = "expired";
	private static final String SECRET = "secret";
	private static final String SECRET_EXPIRATION = "secretExpiration";
	private static final String SECRET_EXPIRATION_STATE = "secretExpirationState";
	private static final String DELETED = "deleted";
	
	/**
	 * Column names of both data tables; id is the primary key, so replace in addOrReplaceData
	 * overwrites the row with the same id.
	 */
	private static final String DATA_ID = "id";
	private static final String DATA_TYPE = "type";
	private static final String DATA_SUBTYPE = "subtype";
	private static final String DATA_STATUS = "status";
	private static final String DATA_CONFLICTING_WITH_ID = "conflictingWithId";
	private static final String DATA_URL = "url";
	private static final String DATA_CREATED_AT = "createdAt";
	private static final String DATA_CREATED_BY = "createdBy";
	private static final String DATA_UPDATED_AT = "updatedAt";
	private static final String DATA_UPDATED_BY = "updatedBy"; 
	private static final String DATA_DATA = "data";
	private static final String DATA_NUM_LOCAL_UPDATES = "numLocalUpdates";
	
	/**
	 * _id is an autoincrement row key, but all lookups use itemID, which has no unique constraint,
	 * so insertItem checks for an existing row itself. Boolean fields such as sendError, secret
	 * and deleted are stored as 0 or 1.
	 */
	private static final String CREATE_TABLE_TIMELINE = "CREATE TABLE IF NOT EXISTS " + TABLE_TIMELINE +" (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ ITEM_ID + " varchar, "
			+ FROM_ID + " varchar, "
			+ EVENT_TYPE + " varchar, "
			+ MEDIA_TYPE + " varchar, "
			+ PAIR_ID + " varchar, "
			+ FILE + " varchar, "
			+ TEXT + " varchar, "
			+ PAIR_TYPE + " varchar, "
			+ TIME_STAMP + " INT(8), "
			+ MAP_DATA + " varchar, "
			+ SEND_ERROR + " INT(1), "
			+ MEDIA_LENGTH + " INT(4), "
			+ MEDIA_WIDTH + " INT(4), "
			+ MEDIA_HEIGHT + " INT(4), "
			+ STATE + " INT(4), "
			+ EXPIRED + " INT(8), "
			+ SECRET + " INT(1), "
			+ SECRET_EXPIRATION + " INT(4), "
			+ SECRET_EXPIRATION_STATE + " INT(4), "
			+ DELETED + " INT(1)"
			+");";
	
	private static final String CREATE_TABLE_USER_DATA = "CREATE TABLE IF NOT EXISTS " + TABLE_USER_DATA + " (" 
			+ DATA_ID + " VARCHAR PRIMARY KEY, "
			+ DATA_TYPE + " VARCHAR, " 
			+ DATA_SUBTYPE + " VARCHAR, "
			+ DATA_STATUS + " INT, "
			+ DATA_CONFLICTING_WITH_ID + " VARCHAR, "
			+ DATA_URL + " VARCHAR, "
			+ DATA_CREATED_AT + " INT, "
			+ DATA_CREATED_BY + " VARCHAR, "
			+ DATA_UPDATED_AT + " VARCHAR, "
			+ DATA_UPDATED_BY + " VARCHAR, "
			+ DATA_DATA + " VARCHAR, "
			+ DATA_NUM_LOCAL_UPDATES + " INT"
			+");";
	
	/**
	 * Same layout as user_data, so every data-item method can work on either table by swapping the
	 * table name.
	 */
	private static final String CREATE_TABLE_SHARED_DATA = "CREATE TABLE IF NOT EXISTS " + TABLE_SHARED_DATA + " (" 
			+ DATA_ID + " VARCHAR PRIMARY KEY, "
			+ DATA_TYPE + " VARCHAR, " 
			+ DATA_SUBTYPE + " VARCHAR, "
			+ DATA_STATUS + " INT, "
			+ DATA_CONFLICTING_WITH_ID + " VARCHAR, "
			+ DATA_URL + " VARCHAR, "
			+ DATA_CREATED_AT + " INT, "
			+ DATA_CREATED_BY + " VARCHAR, "
			+ DATA_UPDATED_AT + " VARCHAR, "
			+ DATA_UPDATED_BY + " VARCHAR, "
			+ DATA_DATA + " VARCHAR, "
			+ DATA_NUM_LOCAL_UPDATES + " INT"
			+");";
	
	/**
	 * Column list alone, matching the two data tables, with no statement prefix or table name in
	 * front.
	 */
	private static final String CREATE_TABLE_GENERIC_DATA = " (" 
			+ DATA_ID + " VARCHAR PRIMARY KEY, "
			+ DATA_TYPE + " VARCHAR, " 
			+ DATA_SUBTYPE + " VARCHAR, "
			+ DATA_STATUS + " INT, "
			+ DATA_CONFLICTING_WITH_ID + " VARCHAR, "
			+ DATA_URL + " VARCHAR, "
			+ DATA_CREATED_AT + " INT, "
			+ DATA_CREATED_BY + " VARCHAR, "
			+ DATA_UPDATED_AT + " VARCHAR, "
			+ DATA_UPDATED_BY + " VARCHAR, "
			+ DATA_DATA + " VARCHAR, "
			+ DATA_NUM_LOCAL_UPDATES + " INT"
			+");";

		
	/**
	 * Index on itemID, the column that every timeline lookup, update and ordering uses.
	 */
	private static final String CREATE_TABLE_TIMELINE_INDEX = "CREATE INDEX IF NOT EXISTS timeline_index on " + TABLE_TIMELINE
																+ " (" + ITEM_ID
			+")";
	
	/**
	 * Cached count of visible timeline rows. 0 means not loaded, so getTimelineCount queries again
	 * whenever it is 0, even when the table truly has no visible rows; insertItem, deleteItem,
	 * updateItem and removeAllItems adjust it in place instead of requerying.
	 */
	private int totalCount = 0;

	private final Context context;

	private final DataBaseHelper dataBaseHelper;
	/**
	 * Opened once here; getWritableDatabase runs DataBaseHelper's onCreate or onUpgrade on first
	 * use when needed.
	 */
	private final SQLiteDatabase mDb;

	private JulietDBAdapter(Context context)

	{
		this.context = context;
		this.dataBaseHelper = new DataBaseHelper(context);
		this.mDb = dataBaseHelper.getWritableDatabase();
	}
	
	/**
	 * Synchronized so two threads calling at once cannot build two adapters with two database
	 * handles.
	 */
	public static synchronized JulietDBAdapter GetInstance(Context context){
		if(instance == null)
			instance = new JulietDBAdapter(context);
		return instance;
	}

	
	/**
	 * Non-static inner class so onUpgrade can read the outer context for preferences.
	 */
	private final class DataBaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "JUDB";
		/**
		 * Raising this makes existing installs run onUpgrade on the next open; onUpgrade acts only
		 * when the old version is 10 or lower.
		 */
		private static final int DATABASE_VERSION = 11;

		public DataBaseHelper(Context context)

		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Trace.s("DataBaseHelper constructor " + context);
		}

		/**
		 * Runs only when the database file is new; the IF NOT EXISTS clauses also let onUpgrade
		 * call it after dropping tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)

		{						
			Trace.s("DataBaseHelper onCreate");
			db.execSQL(CREATE_TABLE_TIMELINE);
			db.execSQL(CREATE_TABLE_SHARED_DATA);
			db.execSQL(CREATE_TABLE_USER_DATA);
			db.execSQL(CREATE_TABLE_TIMELINE_INDEX);
			
			Trace.s("DataBaseHelper onCreate Done");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Trace.s("DataBaseHelper onUpgrade");
			Trace.v(null, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ".");

			/* Drop all tables and their sync markers, then recreate them */
			if(oldVersion<=10){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				
				// Tables named TimelineItem and data are dropped as well, although onCreate never
				// creates them.
				db.execSQL("DROP TABLE IF EXISTS TimelineItem");
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMELINE);
				// This stored marker is cleared together with the timeline table so saved progress
				// does not outlive the dropped rows.
				Preferences.getInstance(PollingService.getInstance()).remove("backwardDone");

				db.execSQL("DROP TABLE IF EXISTS data");
				// Each data table's updatedAt preference is removed next to its drop, so a later
				// sync does not resume from a timestamp whose rows are gone; commit writes it
				// synchronously.
				prefs.edit().remove("genericDataUpdatedAt").commit();
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHARED_DATA);
				prefs.edit().remove("sharedDataUpdatedAt").commit();
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_DATA);
				prefs.edit().remove("userDataUpdatedAt").commit();
				
				// Rebuilds all three tables and the index in the current schema.
				onCreate(db);
			}
		}

	}
	
	/**
	 * Every beginTransaction must be closed by endTransaction, which marks the transaction
	 * successful so its changes commit, or by cancelTransaction, which ends it without that mark
	 * so they roll back.
	 */
	public void beginTransaction() {
		mDb.beginTransaction();
	}
	
	public void endTransaction() {
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}
		
	public void cancelTransaction() {
		mDb.endTransaction();
	}

	/**
	 * Counts the rows getItems(ALL_ITEMS) returns: not soft-deleted, not delete or expire events,
	 * and with hide_expired_events on, secretExpirationState not 1 or 2. Example: 10 rows with one
	 * deleted and one expire event give 8.
	 */
	public int getTimelineCount() {
		if (totalCount == 0) {
			String where = DELETED + " == 0" + " and " + EVENT_TYPE + " != 'delete' and " + EVENT_TYPE + " != 'expire'";
			
			// A missing setting counts as false so the unboxing in the if below cannot throw.
			Boolean hideExpired = (Boolean)User.GetInstance(context).getSettings("hide_expired_events");
			hideExpired = (hideExpired == null) ? false : hideExpired;
			
			if (hideExpired) {
				where += " and " + SECRET_EXPIRATION_STATE + " != 1";
				where += " and " + SECRET_EXPIRATION_STATE + " != 2";
			}
			
			// count(itemID) skips rows whose itemID is null.
			String query = "Select count(" + ITEM_ID + ") from " + TABLE_TIMELINE + " where "+ where;			
			Cursor cursor = mDb.rawQuery(query, null);
			if (cursor != null){	
				cursor.moveToFirst();
				totalCount = cursor.getInt(0);
				destroyCursor(cursor);
			}
		}
		return totalCount;
	}

	/**
	 * Returns true when a not-yet-deleted row with this itemID was marked deleted.
	 */
	public boolean deleteItem(String itemID) {
		ContentValues args = new ContentValues();
		args.put(DELETED, 1);
		// This is a soft delete. The "deleted == 0" condition keeps a repeated call from matching
		// again, so totalCount is not decreased twice for the same item.
		// This loads totalCount before the decrement below.
		getTimelineCount();
		int deletedItems = mDb.update(TABLE_TIMELINE, args, ITEM_ID + "=?" + " and " + DELETED + " == 0", new String[] { String.valueOf(itemID) });
		// Decrease the total count
		totalCount -= deletedItems;
		return deletedItems > 0;
	}
	
	/**
	 * Single-column patches keyed by itemID; they match deleted rows too, leave totalCount alone
	 * and do nothing when no row matches.
	 */
	public void updateFile(String file, String itemID) {
		ContentValues args = new ContentValues();
		args.put(FILE, file);
		mDb.update(TABLE_TIMELINE, args, ITEM_ID + "=?", new String[] { String.valueOf(itemID) });
	}
	
	public void updateSecretExpiration(int secretExpiration, String itemID) {
		ContentValues args = new ContentValues();
		args.put(SECRET_EXPIRATION, secretExpiration);
		mDb.update(TABLE_TIMELINE, args, ITEM_ID + "=?", new String[] { String.valueOf(itemID) });
	}
	
	/**
	 * Returns true when at least one row was updated; the local variable counts updated rows, not
	 * deletions.
	 */
	public boolean updateSecretExpirationState(int expirationState, String itemID) {
		ContentValues args = new ContentValues();
		args.put(SECRET_EXPIRATION_STATE, expirationState);
		int deletedItems = mDb.update(TABLE_TIMELINE, args, ITEM_ID + "=?", new String[] { String.valueOf(itemID) });
		return deletedItems > 0;		
	}
	
	/**
	 * Returns true when at least one row was updated.
	 */
	public boolean updateExpired(long expired, String itemID) {
		ContentValues args = new ContentValues();
		args.put(EXPIRED, expired);
		int deletedItems = mDb.update(TABLE_TIMELINE, args, ITEM_ID + "=?", new String[] { String.valueOf(itemID) });
		return deletedItems > 0;
	}
	
	public void updateState(int state, String itemID) {
		ContentValues args = new ContentValues();
		args.put(STATE, state);
		mDb.update(TABLE_TIMELINE, args, ITEM_ID + "=?", new String[] { String.valueOf(itemID) });
	}

	/**
	 * Stored as 1 or 0, which getTimelineItem reads back with == 1.
	 */
	public void updateSendError(boolean sendError, String itemID) {
		ContentValues args = new ContentValues();
		args.put(SEND_ERROR, sendError ? 1 : 0);
		mDb.update(TABLE_TIMELINE, args, ITEM_ID + "=?", new String[] { String.valueOf(itemID) });
	}
	
	/**
	 * theItemID is the id the row is stored under now and item carries the id it should end up
	 * with; a null theItemID updates the row under item's own id in place. This method never
	 * inserts, so a missing row stays missing.
	 */
	public synchronized void updateItem(String theItemID, TimelineItem item) {
		
		// Renaming from theItemID to item's id when both already have rows visible to getItem: the
		// row under the new id is removed first so the rename cannot leave two rows with that
		// itemID. Example: rows "a" and "b" exist and item "b" arrives with theItemID "a"; row "b"
		// is deleted, totalCount drops by 1, then row "a" is rewritten as "b".
		if(theItemID != null && !theItemID.equals(item.getItemID()) && getItem(theItemID)!=null && getItem(item.getItemID())!=null){
			totalCount-=(int)mDb.delete(TABLE_TIMELINE, ITEM_ID + "=?",
					new String[] { item.getItemID() });
		}
		
		String itemID = null;
		
		if(theItemID == null){
			itemID=item.getItemID();
		}else{
			itemID=theItemID;
		}
		
		// Every column is rewritten, itemID and deleted included, so the stored row matches item
		// exactly.
		ContentValues initialValues = new ContentValues();
		initialValues.put(ITEM_ID, item.getItemID());
		initialValues.put(FROM_ID, item.getFrom());
		initialValues.put(EVENT_TYPE, item.getEventType());
		initialValues.put(MEDIA_TYPE, item.getMediaType());
		initialValues.put(PAIR_ID, item.getPairID());
		initialValues.put(FILE, item.getFile());
		initialValues.put(TEXT, item.getText());
		initialValues.put(PAIR_TYPE, item.getPairType());
		initialValues.put(TIME_STAMP, item.getTimeStamp());
		initialValues.put(MAP_DATA, item.getMapData());
		initialValues.put(SEND_ERROR, item.isSendError() ? 1 : 0);
		initialValues.put(MEDIA_LENGTH, item.getMediaLength());
		initialValues.put(MEDIA_WIDTH, item.getMediaWidth());
		initialValues.put(MEDIA_HEIGHT, item.getMediaHeight());
		initialValues.put(STATE, item.getState());
		initialValues.put(DELETED, item.isDeleted() ? 1 : 0);
		initialValues.put(EXPIRED, item.getExpired());
		initialValues.put(SECRET, item.isSecret() ? 1 : 0);
		initialValues.put(SECRET_EXPIRATION, item.getSecretExpiration());
		initialValues.put(SECRET_EXPIRATION_STATE, item.getSecretExpirationState());
		mDb.update(TABLE_TIMELINE, initialValues, ITEM_ID + "=?", new String[] { String.valueOf(itemID) });

		// Removes any row still stored under the old id after the rename and subtracts their
		// number from totalCount.
		if(theItemID !=null && !theItemID.equals(item.getItemID())){
			totalCount-=(int)mDb.delete(TABLE_TIMELINE, ITEM_ID + "=?",
					new String[] { theItemID });
		}
	}

	/**
	 * Writes a row only when the user is logged in and no row with this itemID exists in any
	 * state, soft-deleted included; returns true only when a new row was written.
	 */
	public boolean insertItem(TimelineItem item) { 
		
		final User user = User.GetInstance(context);
		if (!user.isLoggedIn())
			return false;
		
		Cursor cursor;
		// Loads the cached count first; otherwise an increment from the unloaded 0 would set
		// totalCount to 1 and getTimelineCount would return that instead of querying.
		getTimelineCount();
		cursor = mDb.query(TABLE_TIMELINE, null, ITEM_ID + "=?", new String[] { String.valueOf(item.getItemID()) }, null, null, null);
		if(!cursor.moveToFirst()){
			ContentValues initialValues = new ContentValues();
			initialValues.put(ITEM_ID, item.getItemID());
			initialValues.put(FROM_ID, item.getFrom());
			initialValues.put(EVENT_TYPE, item.getEventType());
			initialValues.put(MEDIA_TYPE, item.getMediaType());
			initialValues.put(PAIR_ID, item.getPairID());
			initialValues.put(FILE, item.getFile());
			initialValues.put(TEXT, item.getText());
			initialValues.put(PAIR_TYPE, item.getPairType());
			initialValues.put(TIME_STAMP, item.getTimeStamp());
			initialValues.put(MAP_DATA, item.getMapData());
			initialValues.put(SEND_ERROR, item.isSendError() ? 1 : 0);
			initialValues.put(MEDIA_LENGTH, item.getMediaLength());
			initialValues.put(MEDIA_WIDTH, item.getMediaWidth());
			initialValues.put(MEDIA_HEIGHT, item.getMediaHeight());
			initialValues.put(STATE, item.getState());
			initialValues.put(DELETED, item.isDeleted() ? 1 : 0);
			initialValues.put(EXPIRED, item.getExpired());
			initialValues.put(SECRET, item.isSecret() ? 1 : 0);
			initialValues.put(SECRET_EXPIRATION, item.getSecretExpiration());
			initialValues.put(SECRET_EXPIRATION_STATE, item.getSecretExpirationState());
			// insert returns the new row id, or -1 when the insert fails, so only a real insert is
			// counted.
			if (mDb.insert(TABLE_TIMELINE, null, initialValues) > 0) {
				// Only rows that getTimelineCount would count are added to the cached total, so
				// delete and expire events, deleted rows and hidden expired rows are left out.
				Boolean hideExpired = (Boolean)user.getSettings("hide_expired_events");
				boolean hiddenExpired = hideExpired != null && hideExpired
						&& (item.getSecretExpirationState() == 1 || item.getSecretExpirationState() == 2);
				if (!item.getEventType().equalsIgnoreCase("delete") && !item.getEventType().equalsIgnoreCase("expire")
						&& !item.isDeleted() && !hiddenExpired) {
					totalCount++;
				}
				destroyCursor(cursor);
						
				return true;
			}
		}
		
		destroyCursor(cursor);
		
		return false;
	}


	/**
	 * Logs the itemID of every row, deleted ones included, for debugging.
	 */
	public void printAllItems() {
		Cursor cursor = mDb.query(TABLE_TIMELINE, null, null, null, null,null, null);
		Trace.d("TML", "******************************************************");
		cursor.moveToFirst();
		for(;!cursor.isAfterLast();cursor.moveToNext()){
			String itemID = cursor.getString(cursor.getColumnIndex(ITEM_ID));
			Trace.d("TML", "The item is " + itemID);
		}
		Trace.d("TML", "******************************************************");
		
		destroyCursor(cursor);
	}
	
	/**
	 * Highest itemID over all rows, deleted rows and delete or expire events included; null on an
	 * empty table. itemID is varchar, so the order is textual: "9" sorts after "10".
	 */
	public String getLastItemId() {
		String lastItemID = null;
		Cursor cursor = mDb.query(TABLE_TIMELINE, new String[]{ITEM_ID}, null, null, null, null,ITEM_ID + " DESC", "1");
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();
			lastItemID = cursor.getString(cursor.getColumnIndex(ITEM_ID));
		}
		
		destroyCursor(cursor);

		return lastItemID;
	}

	/**
	 * Lowest itemID by the same textual order over all rows; null on an empty table.
	 */
	public String getFirstItemId() {
		String firstItemID = null;
		Cursor cursor = mDb.query(TABLE_TIMELINE, new String[]{ITEM_ID}, null, null, null, null,ITEM_ID, "1");
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();
			firstItemID = cursor.getString(cursor.getColumnIndex(ITEM_ID));
		}
		
		destroyCursor(cursor);

		return firstItemID;
	}

	/**
	 * Unpaged form: a negative limit leaves the query without a LIMIT clause.
	 */
	public ArrayList<TimelineItem> getItems(int filterType) {
		return getItems(filterType, -1, -1);
	}
	
	/**
	 * Applies the same visibility filter as getTimelineCount. Paging uses SQLite's "offset, count"
	 * form: limit 20 and offset 40 give "40, 20", rows 41 to 60 of the ordered result.
	 */
	public ArrayList<TimelineItem> getItems(int filterType, int limit, int offset)
	{
		String where = DELETED + " == 0" + " and " + EVENT_TYPE + " != 'delete' and " + EVENT_TYPE + " != 'expire'";
		String order = ITEM_ID;
		Boolean hideExpired = (Boolean)User.GetInstance(context).getSettings("hide_expired_events");
		hideExpired = (hideExpired == null) ? false : hideExpired;
		
		if (hideExpired) {
			where += " and " + SECRET_EXPIRATION_STATE + " != 1";
			where += " and " + SECRET_EXPIRATION_STATE + " != 2";
		}
		
		// The media filter keeps only media events without a send error, with state other than 3
		// and not secret, oldest first.
		if (filterType == MEDIA_ITEMS) {
			where += " and " + EVENT_TYPE + " = 'media' and " + SEND_ERROR + "=0 and " + STATE + "!=3 and " + SECRET + " == 0";
		} else {
			// Sort in descending order for regular timeline. Media filter is sorted in ascending order
			order += " DESC";
		}
		
		String sLimit = "";
		if (limit>=0) {
			sLimit = offset + ", " + limit;
		}
		
		Cursor cursor = mDb.query(TABLE_TIMELINE, null, where, null, null, null,order, sLimit);			
		if(cursor != null)
			cursor.moveToFirst();
		TimelineItem item;
		
		ArrayList<TimelineItem> array = new ArrayList<TimelineItem>();

		// The loop positions the cursor at the first row itself, so the earlier moveToFirst has no
		// effect on what is read.
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			item = getTimelineItem(cursor);
			array.add(item);
		}
		
		destroyCursor(cursor);
		
		return array;
	}

	/**
	 * Unlike getItems, this keeps expire events and ignores the hide setting; only soft-deleted
	 * rows and delete events make it return null.
	 */
	public TimelineItem getItem(String itemID)
	{	
		String where = DELETED + " == 0" + " and " + EVENT_TYPE + " != 'delete'" + " and " + ITEM_ID + "=?";
		
		Cursor cursor = mDb.query(TABLE_TIMELINE, null, where, new String[] { String.valueOf(itemID) }, null, null,null);			
		if(cursor != null && cursor.getCount()>0)
			cursor.moveToFirst();
		TimelineItem item = null;
		// An empty cursor stays before its first row, so this check yields null when nothing
		// matches.
		if(!cursor.isAfterLast()&&!cursor.isBeforeFirst() ){
			item = getTimelineItem(cursor);
		}
		
		destroyCursor(cursor);

		return item;
	}
	
	/**
	 * Reads the cursor's current row by column name, so the query must select every timeline
	 * column, as all callers here do with a null projection; 0 or 1 flags become booleans by
	 * comparing with 1.
	 */
	public TimelineItem getTimelineItem(Cursor cursor){
		TimelineItem item = new TimelineItem();
		item.setItemID(cursor.getString(cursor.getColumnIndex(ITEM_ID)));
		item.setFrom(cursor.getString(cursor.getColumnIndex(FROM_ID)));
		item.setEventType(cursor.getString(cursor.getColumnIndex(EVENT_TYPE)));
		item.setMediaType(cursor.getString(cursor.getColumnIndex(MEDIA_TYPE)));
		item.setPairType(cursor.getString(cursor.getColumnIndex(PAIR_TYPE)));
		item.setPairID(cursor.getString(cursor.getColumnIndex(PAIR_ID)));
		item.setFile(cursor.getString(cursor.getColumnIndex(FILE)));
		item.setText(cursor.getString(cursor.getColumnIndex(TEXT)));
		item.setTimeStamp(cursor.getLong((cursor.getColumnIndex(TIME_STAMP))));
		item.setMapData(cursor.getString(cursor.getColumnIndex(MAP_DATA)));
		item.setSendError(cursor.getInt(cursor.getColumnIndex(SEND_ERROR)) == 1);
		item.setDeleted(cursor.getInt(cursor.getColumnIndex(DELETED)) == 1);
		item.setMediaLength(cursor.getInt(cursor.getColumnIndex(MEDIA_LENGTH)));
		item.setMediaWidth(cursor.getInt(cursor.getColumnIndex(MEDIA_WIDTH)));
		item.setMediaHeight(cursor.getInt(cursor.getColumnIndex(MEDIA_HEIGHT)));
		item.setState(cursor.getInt(cursor.getColumnIndex(STATE)));
		item.setExpired(cursor.getLong(cursor.getColumnIndex(EXPIRED)));
		item.setSecret(cursor.getInt(cursor.getColumnIndex(SECRET)) == 1);
		item.setSecretExpiration(cursor.getInt(cursor.getColumnIndex(SECRET_EXPIRATION)));
		item.setSecretExpirationState(cursor.getInt(cursor.getColumnIndex(SECRET_EXPIRATION_STATE)));
		return item;
	}
	
	/**
	 * Runs once per install on a low-priority background task, guarded by the audio_note_upgrade
	 * preference. Each non-deleted text event whose text contains the marker string is fetched
	 * again through Romeo and every returned item is written back; the flag is set after the scan
	 * even when some fetches failed.
	 */
	public void upgradeAudioNotes() {
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			@Override
			public void run() {
				Preferences prefs = Preferences.getInstance(context);
				boolean exists = prefs.getBoolean("audio_note_upgrade", false);
				if(!exists){
					String where = DELETED + " == 0" + " and " + EVENT_TYPE + " == 'text' ";
					Cursor cursor = mDb.query(TABLE_TIMELINE, null, where, null, null, null,ITEM_ID);			
					cursor.moveToFirst();
					for(;!cursor.isAfterLast();cursor.moveToNext()){
						String text = cursor.getString(cursor.getColumnIndex(TEXT));
						if(text!=null && text.indexOf("(e28346)")!=-1){
							String eventID = cursor.getString(cursor.getColumnIndex(ITEM_ID));
							JulietResponse response = Romeo.getInstance(context).event(eventID);
							if(response.didSucceed()){
								JSONArray items = (JSONArray)response.getData();
								for (int i=0; i<items.length(); i++){
									try {
										TimelineItem item = TimelineItem.getItemFromObject(items.getJSONObject(i));
										// updateItem alone never adds a row and insertItem skips
										// an existing one, so calling both refreshes a stored
										// event or adds a missing one.
										updateItem(null, item);
										insertItem(item);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}				
					}

					destroyCursor(cursor);
					// Set after the whole scan, so a later call skips the work even if some
					// fetches failed.
					prefs.setBoolean("audio_note_upgrade", true);
				}
			}
		});
	}
	
	/**
	 * The sticker_upgrade flag is read on the calling thread and the scan runs on a low-priority
	 * background task. Matching text events are refreshed with updateItem only, so events without
	 * a row are not added.
	 */
	public void upgradeStickersIfNeeded() {
		int result = "1.7".compareTo("1.7");
		if(result>=0) {
			boolean exists = Preferences.getInstance(context).getBoolean("sticker_upgrade", false);
			Trace.d(null, "Upgrading stickers if needed" + exists);
			
			if(!exists){

				GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
					@Override
					public void run() {
						boolean upgradeDone = true;
						String where = DELETED + " == 0" + " and " + EVENT_TYPE + " == 'text' ";
						Cursor cursor = mDb.query(TABLE_TIMELINE, null, where, null, null, null,ITEM_ID);				
						cursor.moveToFirst();
						for(;!cursor.isAfterLast();cursor.moveToNext()){
							String text = cursor.getString(cursor.getColumnIndex(TEXT));
							if(text!=null && text.indexOf("(e78537)")!=-1){
								String eventID = cursor.getString(cursor.getColumnIndex(ITEM_ID));
								JulietResponse response = Romeo.getInstance(context).event(eventID);
								if(response.didSucceed()){
									JSONArray items = (JSONArray)response.getData();
									
									for (int i=0; i<items.length(); i++){
										try {
											TimelineItem item = TimelineItem.getItemFromObject(items.getJSONObject(i));
											updateItem(null,item);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}else{
									// A failed fetch leaves the flag unset, so the next call
									// rescans every matching event.
									upgradeDone = false;
								}
							}
						}
						
						destroyCursor(cursor);
						if(upgradeDone)
							Preferences.getInstance(context).setBoolean("sticker_upgrade", true);
					}

				});
			}
		}
	}
	
	/**
	 * Asks Romeo to expire each non-deleted row whose secretExpirationState is 2; no row is
	 * changed here, so a row stays in this set until something else updates it.
	 */
	public void expireEventsIfNeeded() {
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			@Override
			public void run() {
				String where = DELETED + " == 0 and " + SECRET_EXPIRATION_STATE +  " == 2";
				Cursor cursor = mDb.query(TABLE_TIMELINE, null, where, null, null, null,ITEM_ID);			
				cursor.moveToFirst();
				for(;!cursor.isAfterLast();cursor.moveToNext()){
					TimelineItem item = getTimelineItem(cursor);
					Romeo.getInstance(context).expireEvent(item.getItemID());
				}
				destroyCursor(cursor);
			}
		});
	}
	
	/**
	 * Null-tolerant close used by every timeline query.
	 */
	public static void destroyCursor(Cursor cursor){
		if(cursor!=null)
			cursor.close();
	}

	/**
	 * Hard-deletes every timeline row; setting totalCount to 0 also makes the next
	 * getTimelineCount query again.
	 */
	public void removeAllItems() {
		Trace.d("DB", "Removing all items");
		mDb.delete(TABLE_TIMELINE, null, null);
		totalCount = 0;
	}
	
	//
	// DataItem
	//

	public ArrayList<DataItem> getAllData( String dataDbType )
	{
		// Every row of the chosen table.
		return getAllDataFiltered(dataDbType,null,null);
	}

	public ArrayList<DataItem> getAllDataFilteredByType( String dataDbType, String type )
	{
		// Rows whose type equals the given string exactly.
		return getAllDataFiltered(dataDbType, DATA_TYPE + "=?", new String[] {type});
	}
	
	public ArrayList<DataItem> getAllDataNotSynced( String dataDbType )
	{
		// Rows whose status is anything other than 0.
		return getAllDataFiltered(dataDbType, DATA_STATUS + "!=?", new String[] {String.valueOf(0)});
	}
	
	/**
	 * Never returns null: on an exception it logs and returns the items read before the failure,
	 * possibly none. numLocalUpdates is not read into the items.
	 */
	private ArrayList<DataItem> getAllDataFiltered( String dataDbType, String selection, String[] selectionArgs )
	{
		String table;
		if (SHARED_DATA.equals(dataDbType)) {
			table = TABLE_SHARED_DATA;
		} else {
			table = TABLE_USER_DATA;
		}

		Trace.s("GetAllDataFiltered " + selection + ", " + (selectionArgs != null ? Arrays.asList(selectionArgs) : null) + " from table " + table);
		
		Cursor cursor = null;
		ArrayList<DataItem> array = new ArrayList<DataItem>();
		try {
			Trace.s("GetAllDataFiltered DB = " + mDb);
			// Only logs the names of existing tables; nothing below uses the result.
			String mySql = "SELECT name FROM sqlite_master WHERE type='table'";
			Cursor cc = mDb.rawQuery(mySql, null);
			while (cc.moveToNext()) {
			  String table_name = cc.getString(0);
			  Trace.s("GetAllDataFiltered DB table = " + table_name);
			}
			cc.close();
		
			Trace.s("GetAllDataFiltered DB query data items from table " + table);
			// The index-based reads below depend on this column order; adding or moving a column
			// means changing both.
			cursor = mDb.query(table,
				new String[] { DATA_ID, DATA_TYPE, DATA_SUBTYPE, DATA_STATUS, DATA_CONFLICTING_WITH_ID,
								DATA_URL, DATA_CREATED_AT, DATA_CREATED_BY, DATA_UPDATED_AT, DATA_UPDATED_BY,
								DATA_DATA },
				selection,
				selectionArgs,
				null,
				null,
				null, null);
	
			Trace.s("GetAllDataFiltered cursor count " + cursor.getCount());
			// Starting before the first row, moveToNext visits every row and does nothing on an
			// empty result.
			while (cursor.moveToNext()) {
				// The item object is built through DataItem.createFromType from the type column
				// before its fields are filled.
				DataItem dataItem = DataItem.createFromType(cursor.getString(1));
				dataItem.setId(cursor.getString(0));
				dataItem.setType(cursor.getString(1));
				dataItem.setSubtype(cursor.getString(2));
				dataItem.setStatus(cursor.getInt(3));
				dataItem.setConflictingWithId(cursor.getString(4));
				dataItem.setUrl(cursor.getString(5));
				dataItem.setCreatedAt(cursor.getLong(6));
				dataItem.setCreatedBy(cursor.getString(7));
				dataItem.setUpdatedAt(cursor.getLong(8));
				dataItem.setUpdatedBy(cursor.getString(9));
				dataItem.setData(cursor.getString(10));
				array.add(dataItem);
			}
		}
		catch (Exception e){
			e.printStackTrace();
			Trace.v(null, "Exception in getAllData: " + e.toString() + " from table " + table);
			Trace.s("GetAllDataFiltered Exception " + e.toString() + " from table " + table);
		}
		finally {
			try {
				// cursor is still null if the exception came before the query; the empty catch
				// absorbs that.
				cursor.close();
			}catch (Exception excep){}
		}
		Trace.s("GetAllDataFiltered Done");
		return array;
	}
	
	/**
	 * Wraps one item in a list; returns whether a conflict branch ran.
	 */
	public boolean addOrReplaceDataItem( String dataDbType, DataItem dataItem )
	{
		ArrayList<DataItem> array = new ArrayList<DataItem>(1);
		array.add(dataItem);
		return addOrReplaceData(dataDbType,array);
	}

	/**
	 * Merges each incoming item into the chosen table within one transaction and returns true if
	 * any conflict branch ran. If an exception escapes, setTransactionSuccessful is skipped and
	 * the whole batch rolls back, while the returned flag keeps whatever was set before.
	 */
	public boolean addOrReplaceData( String dataDbType, ArrayList<DataItem> array )
	{
		String table;
		if (SHARED_DATA.equals(dataDbType)) {
			table = TABLE_SHARED_DATA;
		} else {
			table = TABLE_USER_DATA;
		}
		
		boolean hasConflicts = false;
		
		User user = User.GetInstance(context);
		
		Cursor cursor = null;
		DataItem oldDataItem;
    	ContentValues cv = new ContentValues();
		int numLocalUpdates;

		// Start the transaction.
		try {
			mDb.beginTransaction();
			
			DataItem newDataItem;
			int numItems = array.size();
			for (int i=0; i < numItems; i++) {
				// Reset per item, so an item with no stored copy starts from 0 local updates.
				numLocalUpdates = 0;
			
				newDataItem = array.get(i);
				// Status 5 removes the stored row by id and writes nothing; no cursor is opened
				// for it.
				if (newDataItem.getStatus() == 5) {
					Trace.s("Deleting item " + newDataItem.getId() + " from table " + table);
					mDb.delete(table, "id=?", new String[] { newDataItem.getId() });
				}
				else {
					cursor = mDb.query(table,
							new String[] { DATA_ID, DATA_TYPE, DATA_SUBTYPE, DATA_STATUS, DATA_CONFLICTING_WITH_ID,
											DATA_URL, DATA_CREATED_AT, DATA_CREATED_BY, DATA_UPDATED_AT, DATA_UPDATED_BY, DATA_DATA,
											DATA_NUM_LOCAL_UPDATES },
							"id=?",
							new String[] { newDataItem.getId() },
							null,
							null,
							null );
					
					// The rules below run only when a row with this id is stored; otherwise the
					// item is written as it came.
					if (cursor.moveToFirst()) {
						oldDataItem = DataItem.createFromType(cursor.getString(1));
						oldDataItem.setId(cursor.getString(0));
						oldDataItem.setType(cursor.getString(1));
						oldDataItem.setSubtype(cursor.getString(2));
						oldDataItem.setStatus(cursor.getInt(3));
						oldDataItem.setConflictingWithId(cursor.getString(4));
						oldDataItem.setUrl(cursor.getString(5));
						oldDataItem.setCreatedAt(cursor.getLong(6));
						oldDataItem.setCreatedBy(cursor.getString(7));
						oldDataItem.setUpdatedAt(cursor.getLong(8));
						oldDataItem.setUpdatedBy(cursor.getString(9));
						oldDataItem.setData(cursor.getString(10));
						numLocalUpdates = cursor.getInt(11);
						
						String userUuid = user.getUserUUID();
						// Status 4 wins on either side: the result keeps 4 and the later
						// updatedAt, so new 100 against stored 150 gives 150.
						if (oldDataItem.getStatus() == 4 || newDataItem.getStatus() == 4) {
							// Ignore everything if we already have an insert conflict - keep syncing until resolved.
							newDataItem.setStatus(4);
							newDataItem.setUpdatedAt(Math.max(newDataItem.getUpdatedAt(), oldDataItem.getUpdatedAt()));
						}
						else if (userUuid.equalsIgnoreCase(newDataItem.getUpdatedBy()) &&
								 userUuid.equalsIgnoreCase(oldDataItem.getUpdatedBy())) {
							// Both versions were last updated by the current user.
							if (newDataItem.getStatus() == 0 && numLocalUpdates > 1 && !newDataItem.equals(oldDataItem)) {
								newDataItem.setStatus(2);
								newDataItem.setData(oldDataItem.getData());
							}
							else {
								if (newDataItem.getUpdatedAt() < oldDataItem.getUpdatedAt() && !newDataItem.equals(oldDataItem)) {
									newDataItem.setStatus(2);
									newDataItem.setUpdatedAt(oldDataItem.getUpdatedAt());
								}
							}
						}
						else if (newDataItem.getUpdatedAt() > oldDataItem.getUpdatedAt() && oldDataItem.getStatus() == 2) {
							Trace.v(null, "Conflict! New item coming but the old one is not synced: " + newDataItem.getId() + " in table " + table);
							
							hasConflicts = true;
							if (newDataItem instanceof TodoListItem || newDataItem instanceof TodoItem) {
								newDataItem.setConflictingWithId(newDataItem.getId());
							} else {
								oldDataItem.setId(UUID.randomUUID().toString());
								oldDataItem.setStatus(1);
								oldDataItem.setConflictingWithId(newDataItem.getId());
							
								cv.clear();
								cv.put(DATA_ID,	oldDataItem.getId());
								cv.put(DATA_TYPE, oldDataItem.getType());
								cv.put(DATA_SUBTYPE, oldDataItem.getSubtype());
								cv.put(DATA_STATUS, oldDataItem.getStatus());
								cv.put(DATA_CONFLICTING_WITH_ID, oldDataItem.getConflictingWithId());
								cv.put(DATA_URL, oldDataItem.getUrl());
								cv.put(DATA_CREATED_AT, oldDataItem.getCreatedAt());
								cv.put(DATA_CREATED_BY, oldDataItem.getCreatedBy());
								cv.put(DATA_UPDATED_AT, oldDataItem.getUpdatedAt());
								cv.put(DATA_UPDATED_BY,	oldDataItem.getUpdatedBy());
								cv.put(DATA_DATA, oldDataItem.getData());
								cv.put(DATA_NUM_LOCAL_UPDATES, numLocalUpdates+1);

								// Renames the stored row in place to its new UUID, freeing the
								// original id for the replace below.
								mDb.update(table, cv, "id=?", new String[] { newDataItem.getId() });
							}
						}
						else if (newDataItem.getUpdatedAt() < oldDataItem.getUpdatedAt()) {
							Trace.v(null, "Conflict! New item has older update at: " + newDataItem.getId() + " in table " + table);
							hasConflicts = true;
							if (newDataItem instanceof TodoListItem || newDataItem instanceof TodoItem) {
								newDataItem.setConflictingWithId(newDataItem.getId());
							} else {
								newDataItem.setId(UUID.randomUUID().toString());
								newDataItem.setStatus(1);
								newDataItem.setConflictingWithId(oldDataItem.getId());
							}
						}
					}
					
					// Status 0 clears the counter; any other status adds one to the stored count,
					// so stored 2 with incoming status 2 gives 3.
					if (newDataItem.getStatus() == 0) {
						numLocalUpdates = 0;
					}
					else {
						numLocalUpdates += 1;
					}
					
					Trace.v(null, "Inserting item " + newDataItem.getId() + ". Number local updates: " + numLocalUpdates + " table: " + table);
					Trace.s("Inserting item " + newDataItem.getId() + " in table " + table);

					cv.clear();
			    	cv.put(DATA_ID, newDataItem.getId());
			    	cv.put(DATA_TYPE, newDataItem.getType());
			    	cv.put(DATA_SUBTYPE, newDataItem.getSubtype());
			    	cv.put(DATA_STATUS, newDataItem.getStatus());
			    	cv.put(DATA_CONFLICTING_WITH_ID, newDataItem.getConflictingWithId());
			    	cv.put(DATA_URL, newDataItem.getUrl());
			    	cv.put(DATA_CREATED_AT, newDataItem.getCreatedAt());
			    	cv.put(DATA_CREATED_BY, newDataItem.getCreatedBy());
			    	cv.put(DATA_UPDATED_AT, newDataItem.getUpdatedAt());
			    	cv.put(DATA_UPDATED_BY, newDataItem.getUpdatedBy());
			    	cv.put(DATA_DATA, newDataItem.getData());
			    	cv.put(DATA_NUM_LOCAL_UPDATES, numLocalUpdates);
	
			    	// replace deletes any row with the same id before inserting, so this acts as
			    	// an insert-or-overwrite.
			    	mDb.replace(table, null, cv);
					
			    	try {
			    		cursor.close();
			    	}
			    	catch (Exception excep) {
			    		Trace.v(null, "Error closing cursor in addOrReplaceData.");
			    	}

				}
			}
			
			// Reached only when no exception was thrown, so only then does endTransaction commit.
			mDb.setTransactionSuccessful();
		}
		catch (Exception e){
			Trace.v(null, "Exception in addOrReplaceData: " + e.toString() + " in table " + table);
		}
		finally {
			mDb.endTransaction();
			try {
				cursor.close();
			}catch (Exception excep){}
		}
		
		return hasConflicts;
	}
	
	/**
	 * id is the primary key, so at most one item matches; null when none does.
	 */
	public DataItem getDataItemById( String dataDbType, String id )
	{
		ArrayList<DataItem> array = getAllDataFiltered(dataDbType,"id=?",new String[] {id});
		if (array != null && array.size() > 0) {
			return array.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Deletes by id in its own transaction; an exception is logged and the delete rolls back.
	 */
	public void deleteDataItem( String dataDbType, DataItem dataItem )
	{
		String table;
		if (SHARED_DATA.equals(dataDbType)) {
			table = TABLE_SHARED_DATA;
		} else {
			table = TABLE_USER_DATA;
		}
		
		try {
			mDb.beginTransaction();
			
			mDb.delete(table, "id=?", new String[] {dataItem.getId()});
			
			mDb.setTransactionSuccessful();
		}
		catch (Exception e){
			Trace.v(null, "Exception in deleteDataItem: " + e.toString() + " in table " + table);
		}
		finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * Clears the chosen table in its own transaction; the updatedAt preferences that onUpgrade
	 * removes are left untouched here.
	 */
	public void deleteAllData( String dataDbType ) {
		String table;
		if (SHARED_DATA.equals(dataDbType)) {
			table = TABLE_SHARED_DATA;
		} else {
			table = TABLE_USER_DATA;
		}
		
		try {
			mDb.beginTransaction();
			
			mDb.delete(table, null, null);
			
			mDb.setTransactionSuccessful();
		}
		catch (Exception e){
			Trace.v(null, "Exception in deleteAllData: " + e.toString() + " in table " + table);
		}
		finally {
			mDb.endTransaction();
		}
	}
	
}
