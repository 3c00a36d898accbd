/*
 * Stand-in for the embedded SIP service's accounts database: a ContentProvider over SQLite holding
 * the rows SipProfile.getDbContentValues() writes, at SipProfile.ACCOUNT_URI and ACCOUNT_URI/<id>.
 */
package com.csipsimple.service;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Writes here notify no content observer, unlike CSipSimple's own accounts provider, which does;
 * any URI with two or more path segments is read as one row whose id is its last segment.
 */
public class AccountsProvider extends ContentProvider {

	private static final String TABLE = "accounts";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "com.csipsimple.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER,"
						+ " display_name TEXT, acc_id TEXT, reg_uri TEXT, realm TEXT, scheme TEXT, datatype INTEGER,"
						+ " data TEXT, username TEXT, transport INTEGER, proxy TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * ACCOUNT_URI/<id> narrows the given selection to that row.
	 */
	private static String where(Uri uri, String selection) {
		return uri.getPathSegments().size() < 2 ? selection : DatabaseUtils.concatenateWhere("id=?", selection);
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		String[] id = {uri.getLastPathSegment()};
		return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// CSipSimple's own provider names the account list and item MIME types here; this stub
		// gives null for every URI.
		return null;
	}
}
