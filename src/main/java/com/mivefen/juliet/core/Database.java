/*
 * Stores a messaging timeline and two synced data tables in one SQLite database, behind a
 * process-wide singleton. Timeline rows are keyed by an item id that need not be unique. They are
 * written by server batches, single inserts and field setters, and tombstone rows (deleted = 1)
 * keep an id from coming back. The in-memory timelineSize counter mirrors the count of visible
 * rows; writers adjust it per row or recount when duplicates or a failure make the adjustment
 * unreliable. The shared and user data tables share one schema and go through a merge that tracks
 * local edits and turns concurrent edits into conflict copies, while several upgrade and expiry
 * passes run on a background dispatcher and refetch events through the server client.
 */
package com.mivefen.juliet.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mivefen.juliet.core.model.DataItem;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.TodoItem;
import com.mivefen.juliet.core.model.TodoListItem;
import com.mivefen.juliet.core.model.UnlockItem;
import com.mivefen.juliet.core.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

public class Database {
	/**
	 * Selector keys that callers pass to the data methods; they pick a table and are not table
	 * names themselves.
	 */
	public static final String SHARED_DATA = "sharedData";
	public static final String USER_DATA = "userData";
	/**
	 * Values for the type argument of getTimelineItems; any value other than MEDIA_ITEMS or
	 * IMAGE_ITEMS behaves like ALL_ITEMS.
	 */
	public static final int ALL_ITEMS = 0;
	public static final int MEDIA_ITEMS = 1;
	public static final int IMAGE_ITEMS = 2;

	/**
	 * Opens JUDB and builds or rebuilds its schema; as an inner class, its onUpgrade reads the
	 * outer context field, which the Database constructor sets before creating the helper.
	 */
	private final class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding an older
		 * file, during the first getWritableDatabase call.
		 */
		private static final int DATABASE_VERSION = 11;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Trace.s("DatabaseHelper constructor " + context);
		}

		/**
		 * Runs for a new database file and again from onUpgrade after the drops; the IF NOT EXISTS
		 * clauses keep a repeat run from failing.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Trace.s("DatabaseHelper onCreate");
			db.execSQL(CREATE_TABLE_TIMELINE);
			db.execSQL(CREATE_TABLE_SHARED_DATA);
			db.execSQL(CREATE_TABLE_USER_DATA);
			db.execSQL(CREATE_TABLE_TIMELINE_INDEX);
			Trace.s("DatabaseHelper onCreate Done");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Trace.s("DatabaseHelper onUpgrade");
			Trace.v(null, "Upgrading database from version " + oldVersion + " to " + newVersion + ".");

			// Any older schema is thrown away rather than migrated, so every timeline row and data
			// item on the device is lost and must come back from the server; versions 11 and later
			// pass through unchanged.
			if (oldVersion <= 10) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// remove timeline values
				db.execSQL("DROP TABLE IF EXISTS TimelineItem");//remove deprecated timeline structure
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMELINE);//remove old structure
				Preferences.getInstance(PollingService.getInstance()).remove("backwardDone");

				// remove data values
				db.execSQL("DROP TABLE IF EXISTS data");
				// Removing the preference key paired with each dropped table clears the stored
				// update marker together with the data it described.
				prefs.edit().remove("genericDataUpdatedAt").commit();

				db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHARED_DATA);
				prefs.edit().remove("sharedDataUpdatedAt").commit();
				
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_DATA);
				prefs.edit().remove("userDataUpdatedAt").commit();

				// Recreates all three tables and the index in the current layout.
				onCreate(db);
			}
		}
	}

	private static final String DATABASE_NAME = "JUDB";
	private static final String TABLE_TIMELINE = "timeline";
	private static final String ITEM_ID = "itemID";
	private static final String FROM_ID = "fromID";
	private static final String EVENT_TYPE = "eventType";
	private static final String MEDIA_TYPE = "mediaType";
	private static final String PAIR_ID = "pairID";
	private static final String FILE = "file";
	private static final String TEXT = "text";
	private static final String PAIR_TYPE = "pairType";
	private static final String TIMESTAMP = "timeStamp";
	private static final String MAP_DATA = "mapData";
	private static final String SEND_ERROR = "sendError";
	private static final String DELETED = "deleted";
	private static final String MEDIA_LENGTH = "mediaLength";
	private static final String MEDIA_WIDTH = "mediaWidth";
	private static final String MEDIA_HEIGHT = "mediaHeight";
	private static final String STATE = "state";
	private static final String EXPIRED_AT = "expired";
	private static final String SECRET = "secret";
	private static final String SECRET_EXPIRATION = "secretExpiration";
	private static final String SECRET_EXPIRATION_STATE = "secretExpirationState";
	/**
	 * itemID is indexed but not unique, so one id can hold several rows (an event plus a marker or
	 * tombstone, or duplicates); code that deletes or counts by id handles counts above one.
	 */
	private static final String CREATE_TABLE_TIMELINE = "CREATE TABLE IF NOT EXISTS " + TABLE_TIMELINE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + ITEM_ID + " VARCHAR, " + FROM_ID + " VARCHAR, " + EVENT_TYPE + " VARCHAR, " + MEDIA_TYPE + " VARCHAR, " + PAIR_ID + " VARCHAR, " + FILE + " varchar, " + TEXT + " VARCHAR, " + PAIR_TYPE + " VARCHAR, " + TIMESTAMP + " INT(8), " + MAP_DATA + " VARCHAR, " + SEND_ERROR + " INT(1), " + MEDIA_LENGTH + " INT(4), " + MEDIA_WIDTH + " INT(4), " + MEDIA_HEIGHT + " INT(4), " + STATE + " INT(4), " + EXPIRED_AT + " INT(8), " + SECRET + " INT(1), " + SECRET_EXPIRATION + " INT(4), " + SECRET_EXPIRATION_STATE + " INT(4), " + DELETED + " INT(1));";
	private static final String CREATE_TABLE_TIMELINE_INDEX = "CREATE INDEX IF NOT EXISTS " + TABLE_TIMELINE + "_index on " + TABLE_TIMELINE + " (" + ITEM_ID + ")";

	private static final String TABLE_SHARED_DATA = "shared_data";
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
	 * Column list shared by both data tables; id is the primary key, so db.replace in
	 * addOrReplaceData swaps out a row with the same id instead of adding one.
	 */
	private static final String CREATE_TABLE_GENERIC_DATA = " (" + DATA_ID + " VARCHAR PRIMARY KEY, " + DATA_TYPE + " VARCHAR, " + DATA_SUBTYPE + " VARCHAR, " + DATA_STATUS + " INT, " + DATA_CONFLICTING_WITH_ID + " VARCHAR, " + DATA_URL + " VARCHAR, " + DATA_CREATED_AT + " INT, " + DATA_CREATED_BY + " VARCHAR, " + DATA_UPDATED_AT + " VARCHAR, " + DATA_UPDATED_BY + " VARCHAR, " + DATA_DATA + " VARCHAR, " + DATA_NUM_LOCAL_UPDATES + " INT);";
	private static final String CREATE_TABLE_SHARED_DATA = "CREATE TABLE IF NOT EXISTS " + TABLE_SHARED_DATA + CREATE_TABLE_GENERIC_DATA;
	private static final String TABLE_USER_DATA = "user_data";
	private static final String CREATE_TABLE_USER_DATA = "CREATE TABLE IF NOT EXISTS " + TABLE_USER_DATA + CREATE_TABLE_GENERIC_DATA;

	private final Context context;
	private final DatabaseHelper databaseHelper;
	private final SQLiteDatabase db;
	/**
	 * Cached count of the rows queryTimelineSize counts: not tombstoned, event type neither delete
	 * nor expire, and with the hide setting on, secret expiration state neither 1 nor 2.
	 */
	private int timelineSize=0;
	private static Database instance = null;
	/**
	 * Read by the counting logic in processTimelineItems; queryTimelineSize and getTimelineItems
	 * read the user's hide_expired_events setting instead.
	 */
	private boolean hideExpiredEvents;

	private Database(Context context) {
		this.context = context;
		databaseHelper = new DatabaseHelper(this.context);
		// Opening the writable database is what runs onCreate or onUpgrade, so the schema is in
		// place before the first count below.
		db = databaseHelper.getWritableDatabase();
		timelineSize = queryTimelineSize();
	}

	/**
	 * synchronized so concurrent first calls create one instance; keeping the application context
	 * stops the singleton from holding the shorter-lived context passed in.
	 */
	public static synchronized Database getInstance(Context context) {
		if (instance == null) {
			instance = new Database(context.getApplicationContext());
		}
		return instance;
	}

	public int getTimelineSize() {
		return timelineSize;
	}

	/**
	 * Applies a server batch inside one transaction and returns true if any ordinary event was
	 * newly inserted. Each item is looked up by its own itemId, and an existing tombstone for that
	 * id makes the item a no-op. Otherwise it takes one of three paths: ordinary events are
	 * inserted when no row exists, expire events and items with secret expiration state 1 write a
	 * marker row, and delete events replace their target with a tombstone.
	 */
	public boolean processTimelineItems(List<TimelineItem> timelineItems) throws Exception{
		long t1 = System.currentTimeMillis();
		boolean committed = false;
		try {
			boolean hasNewItems = false;
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			boolean mustRecalculateTimelineSize = false;
			for (TimelineItem item : timelineItems) {
				cv.clear();
				boolean deleted, existent, expired;
				existent = deleted = expired = false;
				// Only the first matching row feeds the flags below; a count above one means
				// duplicate rows, so the per-row counter can't be relied on and a full recount
				// runs after the loop.
				Cursor cursor = db.query(TABLE_TIMELINE, null, ITEM_ID + "=?", new String[]{String.valueOf(item.itemId)}, null, null, null);
				if(cursor!=null && cursor.moveToFirst()) {
					existent = true;
					deleted = cursor.getInt(cursor.getColumnIndex(DELETED)) == 1;
					expired = cursor.getLong(cursor.getColumnIndex(EXPIRED_AT)) > 0;
					if (cursor.getCount() > 1) {
						mustRecalculateTimelineSize=true;
					}
				}
				if(cursor!=null) {
					cursor.close();
				}
				// A tombstone ends processing for this id, so a deleted event is not reinserted by
				// a later or replayed batch.
				if(!deleted) {
					if (!item.isDeleted && !"delete".equalsIgnoreCase(item.eventType)) {
						if(item.secretExpirationState != 1 && !"expire".equalsIgnoreCase(item.eventType) ){
							// An ordinary event whose id already has a row is skipped, not
							// updated; field changes come through updateTimelineItem and the
							// single-field setters.
							if (!existent) {
								cv.put(ITEM_ID, item.itemId);
								cv.put(FROM_ID, item.from);
								cv.put(EVENT_TYPE, item.eventType);
								cv.put(MEDIA_TYPE, item.mediaType);
							    cv.put(PAIR_ID, item.pairId);
								cv.put(FILE, item.file);
								cv.put(TEXT, item.text);
								cv.put(PAIR_TYPE, item.pairType);
								cv.put(TIMESTAMP, item.timestamp);
								cv.put(MAP_DATA, item.mapData);
								cv.put(SEND_ERROR, item.isSendError ? 1 : 0);
								cv.put(MEDIA_LENGTH, item.mediaLength);
								cv.put(MEDIA_WIDTH, item.mediaWidth);
								cv.put(MEDIA_HEIGHT, item.mediaHeight);
								cv.put(STATE, item.state);
								cv.put(DELETED, item.isDeleted ? 1 : 0);

								cv.put(EXPIRED_AT, item.expiredAt);
								cv.put(SECRET, item.isSecret ? 1 : 0);
								cv.put(SECRET_EXPIRATION, item.secretExpiration);
								cv.put(SECRET_EXPIRATION_STATE, item.secretExpirationState);

								// insert returns -1 on failure, so the counter moves only for rows
								// actually written, while hasNewItems is set either way.
								if(db.insert(TABLE_TIMELINE, null, cv) != -1){
									timelineSize++;
								}
								hasNewItems = true;
							}
						}else{
							// The delete below matches rows under item.itemId, while the state and
							// expiry updates match rows whose itemId equals item.text.
							String date = item.itemId;
							int updated=0;

							if ("expire".equalsIgnoreCase(item.eventType)) {
								// Clearing the expire event's own id first leaves exactly one
								// marker row for it after the insert below.
								updated = db.delete(TABLE_TIMELINE, ITEM_ID + "=?", new String[]{String.valueOf(item.itemId)});
								updateSecretExpirationState(1, item.text);
								updateExpired(item.expiredAt, item.text);
							}

							// More than one removed row forces the recount; a single removal
							// lowers the counter only for non-expire events, and queryTimelineSize
							// never counts expire rows anyway.
							if (updated > 1) {
								mustRecalculateTimelineSize=true;//we update more than one element probably we have duplicate itemids for this itemid
							}else if (updated > 0 && !deleted && !(expired && hideExpiredEvents) && !"expire".equalsIgnoreCase(item.eventType)) {
								timelineSize--;
							}

							// This marker row is inserted for an "expire" event or when no row
							// exists yet for the id, and it always gets SECRET_EXPIRATION_STATE 1.
							cv.put(ITEM_ID, date);
							cv.put(FROM_ID, item.from);
							cv.put(EVENT_TYPE, item.eventType);
							cv.put(MEDIA_TYPE, item.mediaType);
							cv.put(DELETED, 0);
							cv.put(EXPIRED_AT, item.expiredAt);
							cv.put(TIMESTAMP, item.timestamp);
							cv.put(SECRET_EXPIRATION, item.secretExpiration);
							cv.put(SECRET_EXPIRATION_STATE, 1);

							// For a non-expire item with state 1, an existing row blocks the
							// marker; for an expire event the earlier delete has made room. The
							// counter rises only for non-expire markers while hideExpiredEvents is
							// false.
							if( (!existent || "expire".equalsIgnoreCase(item.eventType)) && db.insert(TABLE_TIMELINE, null, cv) != -1){
								if (!hideExpiredEvents && !"expire".equalsIgnoreCase(item.eventType)) {
									timelineSize++;
								}
							}

						}
					} else {
						// The tombstone target is the item's own id when the item itself is
						// flagged deleted, and the id held in item.text for a delete event.
						String date=null;
						if(item.isDeleted){
							date = item.itemId;
						}else{
							date = item.text;
						}
						// deleted and expired here describe the row found under item.itemId, the
						// event's own id, not necessarily the target. Example: counter 5, delete
						// event with text "42", one visible row for 42 and none for the event's
						// id: updated = 1, deleted = false, so timelineSize becomes 4.
						int updated = db.delete(TABLE_TIMELINE, ITEM_ID + "=?", new String[]{String.valueOf(date)});

						if (updated > 1) {
							mustRecalculateTimelineSize = true;//we update more than one element probably we have duplicate itemids for this itemid
						} else if (updated > 0 && !deleted && !(expired && hideExpiredEvents)) {
							timelineSize--;
						}
						cv.put(ITEM_ID, date);
						cv.put(DELETED, 1);
						cv.put(TIMESTAMP, item.timestamp);
						// The tombstone carries only id, deleted flag and timestamp; deleted = 1
						// keeps it out of every visible query and count, and the lookup at the top
						// of the loop then stops later items with this id.
						db.insert(TABLE_TIMELINE, null, cv);
					}
				}
			}

			// The recount runs inside the still-open transaction, so it sees this batch's
			// uncommitted writes.
			if(mustRecalculateTimelineSize){
				timelineSize = queryTimelineSize();
			}

			db.setTransactionSuccessful();
			// committed is set only after setTransactionSuccessful, so an exception before this
			// point leaves it false and triggers the recount in the finally.
			committed = true;
			Log.v(null, timelineItems.size() + " items processed in " + (System.currentTimeMillis() - t1) + " milliseconds.");

			return hasNewItems;
		} catch (Exception e){
			// The recount for a failed batch runs in the finally, after endTransaction has rolled
			// the batch back.
			throw e;
		}

		finally {
			db.endTransaction();
			if (!committed) {
				timelineSize = queryTimelineSize();
			}
		}
	}

	/**
	 * Inserts one locally produced event if no row with its id exists yet, a tombstone included;
	 * when the user is not logged in the call does nothing. Errors go to Analytics and are
	 * rethrown after the transaction rolls back.
	 */
	public void insertTimelineItem(TimelineItem item) throws Exception{
		if(User.getInstance(context).isLoggedIn()) {
			boolean exists = false;
			try {
				db.beginTransaction();
				Cursor cursor = db.query(TABLE_TIMELINE, null, ITEM_ID + "=?", new String[]{String.valueOf(item.itemId)}, null, null, null);
				exists = cursor.moveToFirst(); //in other case we take the last event already inserted so ignore the update. Thats why we always erase before updating
				if(cursor!=null) {
					cursor.close();
				}

				if(!exists) {
					ContentValues cv = new ContentValues();
					cv.put(ITEM_ID, item.itemId);
					cv.put(FROM_ID, item.from);
					cv.put(EVENT_TYPE, item.eventType);
					cv.put(MEDIA_TYPE, item.mediaType);
					cv.put(PAIR_ID, item.pairId);
					cv.put(FILE, item.file);
					cv.put(TEXT, item.text);
					cv.put(PAIR_TYPE, item.pairType);
					cv.put(TIMESTAMP, item.timestamp);
					cv.put(MAP_DATA, item.mapData);
					cv.put(SEND_ERROR, item.isSendError ? 1 : 0);
					cv.put(MEDIA_LENGTH, item.mediaLength);
					cv.put(MEDIA_WIDTH, item.mediaWidth);
					cv.put(MEDIA_HEIGHT, item.mediaHeight);
					cv.put(STATE, item.state);
					cv.put(DELETED, item.isDeleted ? 1 : 0);

					cv.put(EXPIRED_AT, item.expiredAt);
					cv.put(SECRET, item.isSecret ? 1 : 0);
					cv.put(SECRET_EXPIRATION, item.secretExpiration);
					cv.put(SECRET_EXPIRATION_STATE, item.secretExpirationState);

					// Mirrors queryTimelineSize: delete events and items flagged deleted are
					// stored but not counted; insert returns the new row id, so a failed insert
					// (-1) leaves the counter unchanged.
					if( db.insert(TABLE_TIMELINE, null, cv) > 0 && !"delete".equalsIgnoreCase(item.eventType) && !item.isDeleted){
						timelineSize++;
					}
				}
				db.setTransactionSuccessful();
			}catch(Exception e){
				Analytics.logHandledException(e);
				throw e;
			}
			finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Overwrites every column of every row sharing the item's id; an id with no row writes
	 * nothing. timelineSize is not adjusted, so a change to the deleted flag, event type or secret
	 * expiration state shows only at the next recount.
	 */
	public void updateTimelineItem(TimelineItem item) throws Exception{
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(ITEM_ID, item.itemId);
			cv.put(FROM_ID, item.from);
			cv.put(EVENT_TYPE, item.eventType);
			cv.put(MEDIA_TYPE, item.mediaType);
		    cv.put(PAIR_ID, item.pairId);
			cv.put(FILE, item.file);
			cv.put(TEXT, item.text);
			cv.put(PAIR_TYPE, item.pairType);
			cv.put(TIMESTAMP, item.timestamp);
			cv.put(MAP_DATA, item.mapData);
			cv.put(SEND_ERROR, item.isSendError ? 1 : 0);
			cv.put(MEDIA_LENGTH, item.mediaLength);
			cv.put(MEDIA_WIDTH, item.mediaWidth);
			cv.put(MEDIA_HEIGHT, item.mediaHeight);
			cv.put(STATE, item.state);
			cv.put(DELETED, item.isDeleted ? 1 : 0);

			cv.put(EXPIRED_AT, item.expiredAt);
			cv.put(SECRET, item.isSecret ? 1 : 0);
			cv.put(SECRET_EXPIRATION, item.secretExpiration);
			cv.put(SECRET_EXPIRATION_STATE, item.secretExpirationState);

			db.update(TABLE_TIMELINE, cv, ITEM_ID + "=?", new String[]{String.valueOf(item.itemId)});
			db.setTransactionSuccessful();
		}catch(Exception e){
			Analytics.logHandledException(e);
			throw e;
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces all rows for the id with a tombstone, which processTimelineItems treats as final.
	 * timelineSize is recounted here.
	 */
	public void deleteTimelineItem(String itemId) throws Exception{
		try {
			db.beginTransaction();
			// Deleting before the insert leaves exactly one row for the id, the tombstone, however
			// many duplicates existed.
			db.delete(TABLE_TIMELINE, ITEM_ID + "=?", new String[]{String.valueOf(itemId)});
			ContentValues cv = new ContentValues();
			cv.put(ITEM_ID, itemId);
			cv.put(DELETED, 1);
			db.insert(TABLE_TIMELINE, null, cv);
			// Counted inside the transaction, so the removal and the new tombstone are already
			// visible to the query.
			timelineSize = queryTimelineSize();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Analytics.logHandledException(e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns every row with a timestamp below the bound, tombstones and delete or expire events
	 * included, in no specified order. Rows with a null timestamp never match, since comparing
	 * NULL is not true in SQLite.
	 */
	public ArrayList<TimelineItem> getTimelineItemsBefore(long timestamp) throws Exception{
		ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();

		try {
			db.beginTransaction();
			// timestamp is a long, so concatenating it yields a plain numeric literal in the
			// selection.
			Cursor cursor = db.query(TABLE_TIMELINE, null, TIMESTAMP + " < " + timestamp, null, null, null, null);

			if(cursor!=null) {
				// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body does
				// not run.
				cursor.moveToFirst();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					TimelineItem item = getTimelineItemFromCursor(cursor);
					items.add(item);
					cursor.moveToNext();
				}
			}

			if(cursor!=null) {
				cursor.close();
			}

			db.setTransactionSuccessful();
		}catch(Exception e){
			Analytics.logHandledException(e);
			throw e;
		}
		finally {
			db.endTransaction();
		}

		return items;
	}

	/**
	 * Purges rows older than the bound and recounts. Tombstones from deleteTimelineItem carry no
	 * timestamp and survive; tombstones from processTimelineItems carry the event timestamp and
	 * can be removed, after which that id is no longer blocked.
	 */
	public void deleteTimelineItemsBefore(long timestamp) throws Exception{
		try {
			db.beginTransaction();

			int rowsAffected = db.delete(TABLE_TIMELINE, TIMESTAMP + " < " + timestamp, null);
			timelineSize = queryTimelineSize();

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Analytics.logHandledException(e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Single-column setters: each updates every row with the id, outside any transaction, and
	 * leaves timelineSize alone; only the two boolean versions report a miss, returning false when
	 * no row matched.
	 */
	public void updateFile(String file, String id) {
		ContentValues cv = new ContentValues();
		cv.put(FILE, file);
		db.update(TABLE_TIMELINE, cv, ITEM_ID + "=?", new String[]{String.valueOf(id)});
	}

	public void updateSecretExpiration(int secretExpiration, String id){
		ContentValues cv = new ContentValues();
		cv.put(SECRET_EXPIRATION, secretExpiration);
		db.update(TABLE_TIMELINE, cv, ITEM_ID + "=?", new String[]{String.valueOf(id)});
	}

	/**
	 * processTimelineItems calls this and updateExpired with an expire event's text to mark the
	 * rows it targets.
	 */
	public boolean updateSecretExpirationState(int secretExpirationState, String id){
		ContentValues cv = new ContentValues();
		cv.put(SECRET_EXPIRATION_STATE, secretExpirationState);
		int rows = db.update(TABLE_TIMELINE, cv, ITEM_ID + "=?", new String[]{String.valueOf(id)});
		return rows > 0;
	}

	public boolean updateExpired(long expiration, String id){
		ContentValues cv = new ContentValues();
		cv.put(EXPIRED_AT, expiration);
		int rows =  db.update(TABLE_TIMELINE, cv, ITEM_ID + "=?", new String[]{String.valueOf(id)});
		return rows > 0;
	}

	public void updateState(int state, String id){
		ContentValues cv = new ContentValues();
		cv.put(STATE, state);
		db.update(TABLE_TIMELINE, cv, ITEM_ID + "=?", new String[]{String.valueOf(id)});
	}

	public void updateSendError(boolean isError, String id) {
		ContentValues cv = new ContentValues();
		cv.put(SEND_ERROR, isError ? 1 : 0);
		db.update(TABLE_TIMELINE, cv, ITEM_ID + "=?", new String[]{String.valueOf(id)});
	}

	/**
	 * Unbounded variant: a negative limit leaves the LIMIT clause empty.
	 */
	public ArrayList<TimelineItem> getTimelineItems(int type) {
		return getTimelineItems(type, -1, -1);
	}

	/**
	 * Returns visible events: not tombstoned, not delete or expire events, and with
	 * hide_expired_events on, not in secret expiration state 1 or 2. MEDIA_ITEMS adds media events
	 * with no send error, state other than 3 and no secret flag; IMAGE_ITEMS narrows that to image
	 * media.
	 */
	public ArrayList<TimelineItem> getTimelineItems(int type, int limit, int offset){
		String whereClause = DELETED + " == 0 and " + EVENT_TYPE + " != 'delete' and " + EVENT_TYPE + " != 'expire'";

		// itemID is a VARCHAR, so ordering is by text: "9" sorts after "10". ALL_ITEMS lists the
		// highest id first, the media filters list ascending.
		String orderBy = ITEM_ID;

		Object expired = User.getInstance(context).getSettings("hide_expired_events");
		// A missing setting counts as off; a stored value must be a Boolean for the cast.
		boolean hideExpired = expired == null ? false : (Boolean) expired;

		if(hideExpired){
			whereClause += " and "+SECRET_EXPIRATION_STATE + " != 1";
			whereClause += " and "+SECRET_EXPIRATION_STATE + " != 2";
		}

		if (type == MEDIA_ITEMS){
			whereClause += " and "+EVENT_TYPE + " = 'media' and " + SEND_ERROR + "=0 and " + STATE + "!=3 and " + SECRET + " == 0";
		}
		else if (type == IMAGE_ITEMS){
			whereClause += " and "+EVENT_TYPE + " = 'media' and " + MEDIA_TYPE + " ='image' and " + SEND_ERROR + "=0 and " + STATE + "!=3 and " + SECRET + " == 0";
		}
		else{
			orderBy += " DESC";
		}

		String limitString = "";
		if(limit>=0){
			// SQLite reads "offset, limit" as skip then take: limit 20 with offset 40 gives "40,
			// 20", rows 41 to 60. With a negative limit the offset is ignored.
			limitString = offset + ", " + limit;
		}

		ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();
		Cursor cursor = db.query(TABLE_TIMELINE, null, whereClause, null, null, null, orderBy, limitString);

		if(cursor!=null) {
			cursor.moveToFirst();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TimelineItem item = getTimelineItemFromCursor(cursor);
				items.add(item);
				cursor.moveToNext();
			}
		}

		if(cursor!=null) {
			cursor.close();
		}
		return items;
	}

	/**
	 * Returns the first row for the id that is neither a tombstone nor a delete event, or null;
	 * expire events are not filtered here, unlike in getTimelineItems.
	 */
	public TimelineItem getTimelineItem(String itemID) {
		TimelineItem item = null;
		String whereClause = DELETED + " == 0 and " + EVENT_TYPE + " != 'delete' and "+ ITEM_ID + "=?";
		Cursor cursor = db.query(TABLE_TIMELINE, null, whereClause, new String[]{String.valueOf(itemID)}, null, null, null);

		if(cursor!=null &&cursor.moveToFirst()) {
			item = getTimelineItemFromCursor(cursor);
		}

		if(cursor!=null) {
			cursor.close();
		}
		return item;
	}

	/**
	 * Highest itemID in text order among non-tombstone rows; delete, expire and marker rows count
	 * here, unlike in getTimelineFirstItemId. Null when no row qualifies.
	 */
	public String getTimelineLastItemId() {
		String itemID = null;
		String whereClause = DELETED + " == 0";
		String orderBy = ITEM_ID + " DESC";
		String limit = "1";
		Cursor cursor = db.query(TABLE_TIMELINE, new String[]{ITEM_ID}, whereClause, null, null, null, orderBy, limit);

		if(cursor!=null && cursor.moveToFirst()) {
			itemID = cursor.getString(cursor.getColumnIndex(ITEM_ID));
		}

		if(cursor!=null) {
			cursor.close();
		}
		return itemID;
	}

	/**
	 * Lowest itemID in text order among visible rows, excluding secret expiration states 1 and 2
	 * whatever the user setting; null when none.
	 */
	public String getTimelineFirstItemId() {
		String itemID = null;

		String whereClause = DELETED + " == 0 and " + EVENT_TYPE + " != 'delete' and " + EVENT_TYPE + " != 'expire'";
		whereClause = new StringBuilder(whereClause).append(" and ").append(SECRET_EXPIRATION_STATE).append(" != 1").toString();
		whereClause = new StringBuilder(whereClause).append(" and ").append(SECRET_EXPIRATION_STATE).append(" != 2").toString();
		String orderBy = ITEM_ID;
		String limit = "1";

		Cursor cursor = db.query(TABLE_TIMELINE, new String[]{ITEM_ID}, whereClause, null, null, null, orderBy, limit);

		if(cursor!=null&&cursor.moveToFirst()) {
			itemID = cursor.getString(cursor.getColumnIndex(ITEM_ID));
		}

		if(cursor!=null) {
			cursor.close();
		}
		return itemID;
	}

	/**
	 * Background one-time pass over text events containing the marker below: each match is
	 * refetched from the server and every returned event is written over stored rows by id. The
	 * audio_note_upgrade flag is set after the scan even when a response did not succeed, so those
	 * rows are not retried.
	 */
	public void upgradeAudioNotes() {
		GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				Preferences prefs = Preferences.getInstance(context);
				boolean audioNoteUpgradeCheck = prefs.getBoolean("audio_note_upgrade", false);
				if (!audioNoteUpgradeCheck){
					String selection = DELETED+" == 0 and "+EVENT_TYPE+" == 'text' ";
					Cursor cursor = db.query(TABLE_TIMELINE, null, selection, null, null, null, ITEM_ID);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()){

						String text = cursor.getString(cursor.getColumnIndex(TEXT));

						if (text != null && text.indexOf("(e28346)") != -1) {
							String itemId = cursor.getString(cursor.getColumnIndex(ITEM_ID));
							Romeo romeo = Romeo.getInstance(context);
							JulietResponse response = romeo.event(itemId);
							if(response.didSucceed()) {
								JSONArray itemArrayJson = (JSONArray) response.getData();
								// Per-event errors are only printed, so one bad entry does not
								// stop the rest of the response or the scan.
								for (int j = 0; j < itemArrayJson.length(); j++) {
									try {
										TimelineItem item = new TimelineItem(itemArrayJson.getJSONObject(j));
										// updateTimelineItem overwrites the stored row in place,
										// so no tombstone is left for this id.
										updateTimelineItem(item);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						cursor.moveToNext();
					}
					if(cursor!=null) {
						cursor.close();
					}
					prefs.setBoolean("audio_note_upgrade", true);
				}
			}
		});
	}

	/**
	 * Same refetch pass for the sticker marker with a different retry rule: the flag is read on
	 * the caller's thread before dispatch and set only if every fetch succeeded, so one failed
	 * response makes the next call scan all matching rows again.
	 */
	public void upgradeStickersIfNeeded(){
		if ("1.7".compareTo("1.7") >= 0) {
			Preferences prefs = Preferences.getInstance(context);
			final boolean stickerUpdateCheck = prefs.getBoolean("sticker_upgrade", false);
			Trace.d(null, "Upgrading stickers if needed" + stickerUpdateCheck);
			if (!stickerUpdateCheck) {
				GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
					@Override
					public void run() {
						String selection = DELETED + " == 0 and " + EVENT_TYPE + " == 'text' ";
						Cursor cursor = db.query(TABLE_TIMELINE, null, selection, null, null, null, ITEM_ID);
						boolean success = true;
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							String text = cursor.getString(cursor.getColumnIndex(TEXT));
							if (text != null && text.indexOf("(e78537)") != -1) {
								String itemId = cursor.getString(cursor.getColumnIndex(ITEM_ID));
								Romeo romeo = Romeo.getInstance(context);
								JulietResponse response = romeo.event(itemId);
								if (response.didSucceed()) {
									JSONArray itemArrayJson = (JSONArray) response.getData();
									for (int j = 0; j < itemArrayJson.length(); j++) {
										try {
											TimelineItem item = new TimelineItem(itemArrayJson.getJSONObject(j));
											updateTimelineItem(item);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} else {
									// Only a failed response clears success; exceptions while
									// parsing or writing individual events do not.
									success = false;
								}
							}
							cursor.moveToNext();
						}
						if (cursor != null) {
							cursor.close();
						}
						if (success) {
							Preferences.getInstance(context).setBoolean("sticker_upgrade", true);
						}
					}
				});
			}
		}
	}

	/**
	 * Background pass asking the server client to expire every non-tombstone row in secret
	 * expiration state 2. Nothing is changed locally and no flag is kept, so each call resends
	 * requests for all rows still in that state.
	 */
	public void expireEventsIfNeeded(){
		GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				String selection = DELETED + " == 0 and "+SECRET_EXPIRATION_STATE + " == 2";
				Cursor cursor = db.query(TABLE_TIMELINE, null, selection, null, null, null, ITEM_ID);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					TimelineItem item = getTimelineItemFromCursor(cursor);
					Romeo.getInstance(context).expireEvent(item.itemId);
					cursor.moveToNext();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		});
	}

	/**
	 * Clears every timeline row outside a transaction and sets the counter to 0 directly.
	 * Tombstones go too, so earlier deleted ids are no longer blocked from reinsertion by
	 * processTimelineItems.
	 */
	public void deleteAllTimeline() {
		Trace.d("DB", "Removing all timeline items");
		db.delete(TABLE_TIMELINE, null, null);
		timelineSize = 0;
	}

	/*
	Clears the timeline and both data tables
	 */
	public void cleanDataBase(){
		// The three steps commit separately, so they are not undone together; the data table
		// deletes log errors instead of throwing.
		deleteAllTimeline();
		deleteAllData(SHARED_DATA);
		deleteAllData(USER_DATA);
	}

	/**
	 * Full recount with the same filter as getTimelineItems for ALL_ITEMS, reading the hide
	 * setting at call time; used at construction, after bulk deletes and whenever per-row counting
	 * is unreliable.
	 */
	private int queryTimelineSize() {
		long t1 = System.currentTimeMillis();
		int size = 0;
		Object expired = User.getInstance(context).getSettings("hide_expired_events");
		boolean hideExpired = expired == null ? false : (Boolean) expired;
		String query = "SELECT count(" + ITEM_ID + ") FROM " + TABLE_TIMELINE + " WHERE " + DELETED + " == 0 and " + EVENT_TYPE + " != 'delete' and " + EVENT_TYPE + " != 'expire'";
		if(hideExpired){
			query+= " and " + SECRET_EXPIRATION_STATE + " != 1 and "+SECRET_EXPIRATION_STATE + " != 2";
		}

		Cursor cursor = db.rawQuery(query , null);
		if(cursor!=null) {
			cursor.moveToFirst();
			// count() returns one row even on an empty table, so column 0 exists and reads 0 then.
			size = cursor.getInt(0);
			cursor.close();
		}
		Log.v(null, "%%% Query timeline size in " + (System.currentTimeMillis() - t1) + " milliseconds.");
		return size;
	}

	/**
	 * Reads the row at the cursor's current position; the cursor must come from a query selecting
	 * every timeline column, as getColumnIndex returns -1 for a missing one.
	 */
	private TimelineItem getTimelineItemFromCursor(Cursor cursor) {
		TimelineItem item = new TimelineItem();
		item.itemId = cursor.getString(cursor.getColumnIndex(ITEM_ID));
		item.from = cursor.getString(cursor.getColumnIndex(FROM_ID));
		item.eventType = cursor.getString(cursor.getColumnIndex(EVENT_TYPE));
		item.mediaType = cursor.getString(cursor.getColumnIndex(MEDIA_TYPE));
		item.pairType = cursor.getString(cursor.getColumnIndex(PAIR_TYPE));
		item.pairId = cursor.getString(cursor.getColumnIndex(PAIR_ID));
		item.file = cursor.getString(cursor.getColumnIndex(FILE));
		item.text = cursor.getString(cursor.getColumnIndex(TEXT));
		item.timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
		item.mapData = cursor.getString(cursor.getColumnIndex(MAP_DATA));
		item.isSendError = cursor.getInt(cursor.getColumnIndex(SEND_ERROR)) == 1;
		item.isDeleted = cursor.getInt(cursor.getColumnIndex(DELETED)) == 1;

		item.mediaLength = cursor.getInt(cursor.getColumnIndex(MEDIA_LENGTH));
		item.mediaWidth = cursor.getInt(cursor.getColumnIndex(MEDIA_WIDTH));
		item.mediaHeight = cursor.getInt(cursor.getColumnIndex(MEDIA_HEIGHT));

		item.state = cursor.getInt(cursor.getColumnIndex(STATE));
		item.expiredAt = cursor.getLong(cursor.getColumnIndex(EXPIRED_AT));
		item.isSecret = cursor.getInt(cursor.getColumnIndex(SECRET)) == 1;
		item.secretExpiration = cursor.getInt(cursor.getColumnIndex(SECRET_EXPIRATION));
		item.secretExpirationState = cursor.getInt(cursor.getColumnIndex(SECRET_EXPIRATION_STATE));

		return item;
	}

	public ArrayList<DataItem> getAllData(String dataType) {
		return getAllDataFiltered(dataType, null, null);
	}

	/**
	 * The first argument picks the table and the second is matched against the type column,
	 * despite the parameter names.
	 */
	public ArrayList<DataItem> getAllDataFilteredByType(String typeValue, String dataType) {
		return getAllDataFiltered(typeValue, "type=?", new String[]{dataType});
	}

	/**
	 * Selects rows whose status column is not 0.
	 */
	public ArrayList<DataItem> getAllDataNotSynced(String dataType) {
			return getAllDataFiltered(dataType, "status!=?", new String[]{String.valueOf(0)});
	}

	/**
	 * Reads rows from one data table into items built from each row's type value. Any exception is
	 * logged and swallowed, so the caller gets the items read before the failure, possibly none,
	 * and never null.
	 */
	private ArrayList<DataItem> getAllDataFiltered(String dataTypeValue, String selection, String[] selectionArgs){
		String dataType = TABLE_USER_DATA;
		// == compares references, so only the same String object as SHARED_DATA (the constant or
		// an equal interned literal) selects shared_data; any other value, null included, reads
		// user_data.
		if (dataTypeValue == SHARED_DATA){
			dataType = TABLE_SHARED_DATA;
		}
		Trace.s("GetAllDataFiltered "+selection+", "+(selectionArgs != null ? Arrays.asList(selectionArgs) : null)+" from table " + dataType);
		ArrayList<DataItem> dataItems = new ArrayList<DataItem>();
		Cursor cursor = null;
		try {
			Trace.s("GetAllDataFiltered DB = "+db);
			// Lists the database's tables into the trace log before the real query; it has no
			// effect on the result.
			String mySql = "SELECT name FROM sqlite_master WHERE type='table'";
			Cursor cur_tables = db.rawQuery(mySql, null);
			while (cur_tables.moveToNext()) {
				Trace.s("GetAllDataFiltered DB table = "+cur_tables.getString(0));
			}
			cur_tables.close();

			Trace.s("GetAllDataFiltered DB query data items from table "+dataType);
			// The numeric indexes read below follow this projection's order; numLocalUpdates is
			// not selected, so items read here never carry it.
			cursor = db.query(dataType, new String[] {DATA_ID, DATA_TYPE, DATA_SUBTYPE, DATA_STATUS, DATA_CONFLICTING_WITH_ID, DATA_URL, DATA_CREATED_AT, DATA_CREATED_BY, DATA_UPDATED_AT, DATA_UPDATED_BY, DATA_DATA}, selection, selectionArgs, null, null, null, null);
			Trace.s("GetAllDataFiltered cursor count "+cursor.getCount());
			while (cursor.moveToNext()) {
				DataItem dataItem = DataItem.createFromType(cursor.getString(1));
				dataItem.id = cursor.getString(0);
				dataItem.type = cursor.getString(1);
				dataItem.subtype = cursor.getString(2);
				dataItem.status = cursor.getInt(3);
				dataItem.conflictingWithId = cursor.getString(4);
				dataItem.url = cursor.getString(5);
				dataItem.createdAt = cursor.getLong(6);
				dataItem.createdBy = cursor.getString(7);
				dataItem.updatedAt = cursor.getLong(8);
				dataItem.updatedBy = cursor.getString(9);
				dataItem.setData(cursor.getString(10));
				dataItems.add(dataItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Trace.v(null, "Exception in getAllData: " + e.toString() + " from table " + dataType);
			Trace.s("GetAllDataFiltered Exception "+e.toString()+" from table " + dataType);
		} finally {
			try {
				// cursor stays null if the query threw, so close may throw; that is caught and
				// ignored.
				cursor.close();
			} catch (Exception e2) { }
		}
		Trace.s("GetAllDataFiltered Done");
		return dataItems;
	}

	public boolean addOrReplaceDataItem(String dataTypeValue, DataItem dataItem) {
		ArrayList<DataItem> dataItems = new ArrayList<DataItem>(1);
		dataItems.add(dataItem);
		return addOrReplaceData(dataTypeValue, dataItems);
	}

	/**
	 * Merges incoming items into one data table in a single transaction and returns true if any
	 * item conflicted. Each item is deleted, merged with the stored row of the same id, or written
	 * as new, and numLocalUpdates counts unsynced writes per row. Any exception rolls the whole
	 * batch back and is only logged, while the returned flag still reflects conflicts seen before
	 * the failure.
	 */
	public boolean addOrReplaceData(String dataTypeValue, ArrayList<DataItem> dataItems) {
		String dataType = TABLE_USER_DATA;
		if (dataTypeValue == SHARED_DATA){
			dataType = TABLE_SHARED_DATA;
		}
		User user = User.getInstance(context);
		boolean hasConflict = false;
		Cursor cursor = null;
		ContentValues cv = new ContentValues();
		try {
			db.beginTransaction();

			int size = dataItems.size();
			for (int i = 0; i < size; i++) {
				DataItem newDataItem = dataItems.get(i);
				// A remote deletion removes the row outright and skips the merge and conflict
				// logic.
				if (newDataItem.status == DataItem.STATUS_DELETED_REMOTELY) {
					Trace.s("Deleting item "+newDataItem.id+" from table "+dataType);
					db.delete(dataType, "id=?", new String[]{newDataItem.id});
					continue;
				}

				cursor = db.query(dataType, new String[] {DATA_ID, DATA_TYPE, DATA_SUBTYPE, DATA_STATUS, DATA_CONFLICTING_WITH_ID, DATA_URL, DATA_CREATED_AT, DATA_CREATED_BY, DATA_UPDATED_AT, DATA_UPDATED_BY, DATA_DATA, DATA_NUM_LOCAL_UPDATES}, "id=?", new String[]{newDataItem.id}, null, null, null);

				// Stays 0 when no stored row exists, so a new unsynced item starts at 1 and a
				// synced one at 0.
				int numLocalUpdates = 0;
				if (cursor.moveToFirst()) {
					DataItem oldDataItem = DataItem.createFromType(cursor.getString(1));
					oldDataItem.id = cursor.getString(0);
					oldDataItem.type = cursor.getString(1);
					oldDataItem.subtype = cursor.getString(2);
					oldDataItem.status = cursor.getInt(3);
					oldDataItem.conflictingWithId = cursor.getString(4);
					oldDataItem.url = cursor.getString(5);
					oldDataItem.createdAt = cursor.getLong(6);
					oldDataItem.createdBy = cursor.getString(7);
					oldDataItem.updatedAt = cursor.getLong(8);
					oldDataItem.updatedBy = cursor.getString(9);
					oldDataItem.setData(cursor.getString(10));

					numLocalUpdates = cursor.getInt(11);
					// A null userUUID throws in the comparison below, which lands in the outer
					// catch and rolls back the whole batch.
					String ourUUID = user.userUUID;

					// Deletion wins over any edit: once either side is deleted the result is
					// deleted, keeping the later of the two update times.
					if (oldDataItem.status == DataItem.STATUS_DELETED || newDataItem.status == DataItem.STATUS_DELETED) {
						newDataItem.status = DataItem.STATUS_DELETED;
						newDataItem.updatedAt = Math.max(newDataItem.updatedAt, oldDataItem.updatedAt);
					} else if (ourUUID.equalsIgnoreCase(newDataItem.updatedBy) && ourUUID.equalsIgnoreCase(oldDataItem.updatedBy)) {//there was an update and it was us. set the new data to not be synced, so it updates the server again
						// Both writes came from this user. If a SYNCED copy arrives while more
						// than one local write is outstanding and contents differ, the stored data
						// is kept and marked UPDATED so it is sent again. Otherwise an older
						// differing copy keeps its own data but is marked UPDATED with the stored
						// time.
						if (newDataItem.status == DataItem.STATUS_SYNCED && numLocalUpdates > 1 && !newDataItem.equals(oldDataItem)) {
							newDataItem.status = DataItem.STATUS_UPDATED;
							newDataItem.setData(oldDataItem.getData());
						} else if (newDataItem.updatedAt < oldDataItem.updatedAt && !newDataItem.equals(oldDataItem)) {// keep the user update time
							newDataItem.status = DataItem.STATUS_UPDATED;
							newDataItem.updatedAt = oldDataItem.updatedAt;
						}
					} else {// previous update was done by another device, make a copy
						// Another device wrote the incoming copy. If it is newer but the stored
						// row still holds an unsent local change, the stored copy is kept as a
						// conflict.
						if (newDataItem.updatedAt > oldDataItem.updatedAt && oldDataItem.status == DataItem.STATUS_UPDATED) {// The update item is newer, but the old item is not synced yet.. make a conflict
							Trace.v(null, "Conflict! New item coming but the old one is not synced: " + newDataItem.id+" in table "+dataType);
							hasConflict = true;
							if (newDataItem instanceof TodoItem || newDataItem instanceof TodoListItem) {
								newDataItem.conflictingWithId = newDataItem.id;
							} else {
								// Other types move the stored copy to a fresh UUID with status
								// NEW, pointing at the incoming id, by rewriting its primary key
								// in place; the replace below then writes the incoming item under
								// the original id, leaving two rows.
								oldDataItem.id = UUID.randomUUID().toString();
								oldDataItem.status = DataItem.STATUS_NEW;

								oldDataItem.conflictingWithId = newDataItem.id;
								cv.clear();
								cv.put(DATA_ID, oldDataItem.id);
								cv.put(DATA_TYPE, oldDataItem.type);
								cv.put(DATA_SUBTYPE, oldDataItem.subtype);
								cv.put(DATA_STATUS, oldDataItem.status);
								cv.put(DATA_CONFLICTING_WITH_ID, oldDataItem.conflictingWithId);
								cv.put(DATA_URL, oldDataItem.url);
								cv.put(DATA_CREATED_AT, oldDataItem.createdAt);
								cv.put(DATA_CREATED_BY, oldDataItem.createdBy);
								cv.put(DATA_UPDATED_AT, oldDataItem.updatedAt);
								cv.put(DATA_UPDATED_BY, oldDataItem.updatedBy);
								cv.put(DATA_DATA, oldDataItem.getData());
								cv.put(DATA_NUM_LOCAL_UPDATES, numLocalUpdates + 1);
								db.update(dataType, cv, "id=?", new String[]{newDataItem.id});
							}
						} else if (newDataItem.updatedAt < oldDataItem.updatedAt) {// the new data is older than the data in db, so make a copy and set our copy as not synced
							Trace.v(null, "Conflict! New item has older update at: " + newDataItem.id+" in table "+dataType);
							hasConflict = true;
							if (newDataItem instanceof TodoItem || newDataItem instanceof TodoListItem) {
								newDataItem.conflictingWithId = newDataItem.id;
							} else {
								newDataItem.id = UUID.randomUUID().toString();
								newDataItem.status = DataItem.STATUS_NEW;
								newDataItem.conflictingWithId = oldDataItem.id;
							}
						}
					}
				}

				// Worked: stored count 2; an incoming UPDATED item writes 3, a SYNCED one writes
				// 0. A conflict copy under a fresh UUID still starts from the count read for the
				// original id.
				if (newDataItem.status == DataItem.STATUS_SYNCED){
					numLocalUpdates = 0;
				}
				else{
					numLocalUpdates ++;
				}

				Trace.v(null, "Inserting item "+newDataItem.id+". Number local updates: " + numLocalUpdates+" table: "+dataType+" type: "+newDataItem.type);
				Trace.s("Inserting item "+newDataItem.id+" in table "+dataType);
				if (newDataItem.type.equalsIgnoreCase("unlock")) {
					Trace.d("DB", "" + ((UnlockItem) newDataItem).getData());
				}
				cv.clear();
				cv.put(DATA_ID, newDataItem.id);
				cv.put(DATA_TYPE, newDataItem.type);
				cv.put(DATA_SUBTYPE, newDataItem.subtype);
				cv.put(DATA_STATUS, newDataItem.status);
				cv.put(DATA_CONFLICTING_WITH_ID, newDataItem.conflictingWithId);
				cv.put(DATA_URL, newDataItem.url);
				cv.put(DATA_CREATED_AT, newDataItem.createdAt);
				cv.put(DATA_CREATED_BY, newDataItem.createdBy);
				cv.put(DATA_UPDATED_AT, newDataItem.updatedAt);
				cv.put(DATA_UPDATED_BY, newDataItem.updatedBy);
				cv.put(DATA_DATA, newDataItem.getData());
				cv.put(DATA_NUM_LOCAL_UPDATES, numLocalUpdates);
				// replace removes any row with the same id and inserts this one, so it covers both
				// new ids and merged ones.
				db.replace(dataType, null, cv);
				try {
					// Closed per item because the next iteration reassigns cursor; the finally
					// closes only the last one.
					cursor.close();
				} catch (Exception e) {
					Trace.v(null, "Error closing cursor in addOrReplaceData.");
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Trace.v(null, "Exception in addOrReplaceData: " + e.toString()+" in table "+dataType);
		} finally {
			db.endTransaction();
			try {
				cursor.close();
			} catch (Exception e2) {}
		}
		return hasConflict;
	}

	/**
	 * First item with the id, or null when none exists or the read failed, since
	 * getAllDataFiltered returns an empty list on error.
	 */
	public DataItem getDataItemById(String dataTypeValue, String itemId) {
		ArrayList<DataItem> items = getAllDataFiltered(dataTypeValue,"id=?",new String[]{itemId});
		if(items !=null && items.size()>0) {
			return items.get(0);
		}
		return null;
	}

	/**
	 * Deletes by id; errors are logged and swallowed, so the caller is not told whether a row was
	 * removed.
	 */
	public void deleteDataItem(String dataTypeValue, DataItem item){
		String dataType = TABLE_USER_DATA;
		if (dataTypeValue == SHARED_DATA){
			dataType = TABLE_SHARED_DATA;
		}
		try {
			db.beginTransaction();
			db.delete(dataType, "id=?", new String[]{item.id});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Trace.v(null, "Exception in deleteDataItem: " + e.toString() +" in table "+dataType);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Empties one data table, chosen by the same reference comparison as getAllDataFiltered;
	 * errors are logged and swallowed.
	 */
	public void deleteAllData(String dataTypeValue){
		String dataType = TABLE_USER_DATA;
		if (dataTypeValue == SHARED_DATA){
			dataType = TABLE_SHARED_DATA;
		}
		try {
			db.beginTransaction();
			db.delete(dataType, null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Trace.v(null, "Exception in deleteAllData: " + e.toString()+" in table "+dataType);
		} finally {
			db.endTransaction();
		}
	}
}
