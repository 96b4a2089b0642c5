/*
 * Keeps a private SQLite table of string key/value pairs behind one process-wide instance, which
 * the loader uses to map item IDs to downloaded file paths. The methods are synchronized on that
 * instance because the loader reaches it from background tasks as well as the UI thread.
 */
package com.mivefen.juliet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivefen.juliet.core.Trace;

public class LocalFile {

	private SQLiteDatabase db = null;
	private static final String KEY = "key";
	private static final String VALUE = "value";
	private static LocalFile localFile;
	
	private LocalFile(Context c) {
		// Mode 0 is Context.MODE_PRIVATE. The table has no unique constraint on key, so insertItem
		// checks for duplicates itself.
		db = c.openOrCreateDatabase("JUDBLocal", 0, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS LocalFile ("
				+ KEY + " varchar, "
				+ VALUE + " varchar);");
	}
	
	/**
	 * The first Context passed builds the instance, and later calls, even with null, return it
	 * unchanged. A first call with null would fail in the constructor.
	 */
	public static LocalFile getDB(Context c) {
		if (localFile == null) {
			 localFile = new LocalFile(c);
		} 
		return localFile;
	} 
	
	public void create() { }
	
	public synchronized void insertItem(String key, String value) {
		Cursor exists = db.query("LocalFile", null, KEY + "=?", new String[] { key }, null, null, null);
		// An existing key keeps its first value, so inserting again with a different value is
		// ignored; deleteItem must run first to replace it.
		if (!exists.moveToFirst()) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY, key);
			initialValues.put(VALUE, value);		
			db.insert("LocalFile", null, initialValues);
		}
		exists.close();
	}
	
	public synchronized void deleteItem(String key) {
		db.delete("LocalFile", KEY + "=?", new String[] { key });
	}
	
	/**
	 * Returns the value of the first row that matches key, or null when no row does.
	 */
	public synchronized String getItem(String key) {
		String item = null;
		Cursor exists = db.query("LocalFile", null, KEY + "=?", new String[] { key }, null, null, null);
		if (exists.moveToFirst()) {
			item = exists.getString(exists.getColumnIndex(VALUE));
		}
		exists.close();
		return item;
	}
	
	public synchronized void printItems() {
		Cursor all = db.query("LocalFile", null, null, null, null, null, null);
		Trace.d("LF", "******************************************************");
		for (all.moveToFirst(); !all.isAfterLast(); all.moveToNext()) {
			Trace.d("LF", "The localfile item is "	+ all.getString(all.getColumnIndex(KEY)) + 
					", " + all.getString(all.getColumnIndex(VALUE)));
		}
		Trace.d("LF", "******************************************************");
		all.close();
	}
}
