/*
 * Opens the app's playlist database, in which each track of each playlist is one row of a single
 * table tagged with its playlist's ID string. The table is created on first use.
 */
package com.belnovio.asdlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class OnePlaylistSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_PLAYLISTS = "playlists";

	public static final String COLUMN_ID = "_id";
	/**
	 * These indexes follow the column order of the create statement and of ALL_COLUMS, so they
	 * stay valid only while both keep that order.
	 */
	public static final int    ID_COLUMN_INDEX = 0;
	
	public static final String COLUMN_ID_STRING_FOR_ONE_PLAYLIST = "internal_ID_string";
	public static final int    ID_STRING_FOR_ONE_PLAYLIST_COLUMN_INDEX = 1;
	
	public static final String COLUMN_PATH = "path";
	public static final int    PATH_COLUMN_INDEX = 2;
	
	public static final String COLUMN_DISPLAY_NAME = "displayname";
	public static final int    DISPLAY_NAME_COLUMN_INDEX = 3;	
	
	private static final String DATABASE_NAME = "ASD_the_playlists.db";
	/**
	 * Raising this version runs onUpgrade, which drops the table.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " 
					+ TABLE_PLAYLISTS + "("  // playlists  
					+ COLUMN_ID + " integer primary key autoincrement, " 
					+ COLUMN_ID_STRING_FOR_ONE_PLAYLIST + " text not null, "
					+ COLUMN_PATH + " text not null, "
					+ COLUMN_DISPLAY_NAME + " text not null"
					+ ");";

	public OnePlaylistSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(OnePlaylistSQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLISTS);
		onCreate(db);
	}

}
