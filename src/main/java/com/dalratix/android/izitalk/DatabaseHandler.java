/*
 * Keeps a local SQLite table of placed calls in timeline.db, each row holding the stored access
 * number, the dialed digits and a local timestamp. insertCall adds a row, callExists finds the
 * digits of a call made within a few seconds of a given time, and deleteCalls trims the oldest
 * rows once the table grows past twice a configured limit. Each method opens its own database
 * handle and closes it before returning.
 */
package com.dalratix.android.izitalk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatabaseHandler extends SQLiteOpenHelper {
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * onUpgrade drops and recreates the table, so raising this discards all stored calls.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "timeline.db";
	private static final String TABLE_CALLS = "calls";
	private static final String KEY_CALL_ID = "call_id";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_DTMF = "dtmf";
	private static final String KEY_TIME = "time";
	Context context;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * The time column defaults to SQLite's CURRENT_TIMESTAMP, which is UTC, but insertCall always
	 * writes local time explicitly.
	 */
	private static final String CREATE_TABLE_CALLS = "CREATE TABLE "
			+ TABLE_CALLS + " (" 
			+ KEY_CALL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ KEY_NUMBER + " TEXT, " 
			+ KEY_DTMF + " TEXT, "
			+ KEY_TIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
			+ ")";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_CALLS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
		onCreate(db);
	}
	
	public void insertCall(String dtmf) {
		// If "access_number" was never saved, the number column is stored as NULL, and the "= ?"
		// test in callExists never matches NULL.
		String access_number = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("access_number", null);
		Calendar time = Calendar.getInstance();
        // Local time is written in SQLite's datetime text form, with Latin digits in any locale, so
        // that the comparisons in callExists line up.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_NUMBER, access_number);
		values.put(KEY_DTMF, dtmf);
		values.put(KEY_TIME, sdfDate.format(time.getTime()));
		db.insert(TABLE_CALLS, null, values);
		db.close();
	}
	
	public String callExists(String number, String datetime) {
		String time_s = context.getString(R.string.time_s);
		String result = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// Matches rows whose stored time lies within time_s seconds either side of datetime;
		// datetime() yields "YYYY-MM-DD HH:MM:SS" text compared as strings, so the argument must
		// use that form. With time_s "30" and a row stamped 10:00:00, a query at 10:00:20 matches,
		// since 09:59:30 <= 10:00:20 <= 10:00:30.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CALLS + " WHERE " + KEY_NUMBER + " = ? AND datetime(" + KEY_TIME + " , '-" + time_s + " seconds') <= ? AND datetime(" + KEY_TIME + ", '+" + time_s + " seconds') >= ?" , new String[] {number, datetime, datetime});
		// Each matching row overwrites result, so the last row in cursor order wins; with no match
		// the method returns null.
		if (cursor.moveToFirst()) {
			do {
				result = cursor.getString(cursor.getColumnIndex(KEY_DTMF));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return result;
	}

	public boolean deleteCalls() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_CALLS, null);
		String limit = context.getString(R.string.limit);
		// Integer.valueOf throws if the limit string is not a number. With limit "50", nothing is
		// deleted below 100 rows; at 100 the 50 lowest call_id values, the earliest inserted, are
		// removed, leaving 50.
		if (cursor.getCount() >= Integer.valueOf(limit) * 2) {
			String[] args = {limit};
			db.delete(TABLE_CALLS, KEY_CALL_ID + " IN (" + "SELECT " + KEY_CALL_ID + " FROM " + TABLE_CALLS + " ORDER BY " + KEY_CALL_ID + " ASC LIMIT ?" + ")", args);
		}
		cursor.close();
		db.close();
		return false;
	}
}
