/*
 * Stores each user's favourite records in one SQLite table keyed by user id and record id, keeping
 * the record's full JSON and the time it was saved. The current user is read from the stored
 * "ue_id" preference on every call, so each query, insert and delete is scoped to whoever is
 * signed in at that moment. Every public method is synchronized on the instance, so calls through
 * one DBManager run one at a time.
 */
package com.ralrano.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrano.utils.Preferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local store: the learning records a user marked as favourite ("my favourite" in the
 * records page), one row per record and user, holding the record's JSON.
 */
public class DBManager {

	private static final String DB_NAME = "gikoo_mps.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_FAVORITE = "favorite";

	private final SQLiteOpenHelper mHelper;

	public DBManager(Context context) {
		mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The composite primary key allows one row per user and record, so a second add
				// for the same pair replaces the row instead of failing.
				db.execSQL("CREATE TABLE " + TABLE_FAVORITE + " (ue_id TEXT NOT NULL, record_id TEXT NOT NULL,"
						+ " json TEXT NOT NULL, create_time INTEGER, PRIMARY KEY (ue_id, record_id))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	private static String currentUser() {
		return Preferences.getString("ue_id", "");
	}

	/** The signed-in user's favourite records, newest first. */
	public synchronized List<JSONObject> getAllJsonObjFromFavorite() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		Cursor c = mHelper.getReadableDatabase().query(TABLE_FAVORITE, new String[] {"json"}, "ue_id = ?",
				new String[] {currentUser()}, null, null, "create_time DESC");
		try {
			while (c.moveToNext()) {
				// A row whose JSON fails to parse is logged and skipped, so one bad row does not
				// empty the whole list.
				try {
					list.add(new JSONObject(c.getString(0)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized boolean isFavorite(String recordId) {
		Cursor c = mHelper.getReadableDatabase().query(TABLE_FAVORITE, new String[] {"record_id"},
				"ue_id = ? AND record_id = ?", new String[] {currentUser(), recordId}, null, null, null);
		try {
			// This is true when at least one matching row exists, and the finally block still
			// closes the cursor after the return value is taken.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/** Stores (or replaces) the record under its "id". */
	public synchronized void addFavorite(JSONObject record) {
		ContentValues values = new ContentValues();
		values.put("ue_id", currentUser());
		values.put("record_id", record.optString("id"));
		values.put("json", record.toString());
		values.put("create_time", System.currentTimeMillis());
		mHelper.getWritableDatabase().insertWithOnConflict(TABLE_FAVORITE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void deleteFavorite(String recordId) {
		mHelper.getWritableDatabase().delete(TABLE_FAVORITE, "ue_id = ? AND record_id = ?",
				new String[] {currentUser(), recordId});
	}
}
