/*
 * Keeps a local SQLite table of tracking events whose upload failed, one row per event with its
 * name and encoded parameter string.
 */
package com.fentalix.tracking.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "track_events";
	private static final String TABLE_NAME = "events";
	private static final int DATABASE_VERSION = 1;
	
	public EventDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite assigns the id on insert, and params stores the request body text exactly as it
		// was built.
		db.execSQL("create table "+TABLE_NAME+" (id integer primary key autoincrement,event_name var(50),params text);");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	/**
	 * A null database is silently ignored, and the static lock serializes inserts from all threads
	 * in this process.
	 */
	public static synchronized void insertEvent(SQLiteDatabase db, String event, String param) {
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put("event_name", event);
			values.put("params", param);
			
			db.insert(TABLE_NAME, null, values);
		}
	}
}
