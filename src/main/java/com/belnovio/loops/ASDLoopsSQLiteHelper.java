/*
 * Defines the one SQLite table that holds saved loop settings (path, name, start, end, stretch,
 * pitch, mix) and creates it the first time the database file is opened. The name constants and
 * the index constants together describe a fixed column order. ASDLoopDataSource relies on that
 * order when it reads cursor values by position.
 */
package com.belnovio.loops;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ASDLoopsSQLiteHelper extends SQLiteOpenHelper 
{
  // Database fields
	public static final String TABLE_LOOPS = "loops";
	/**
	 * Autoincrement primary key: insert returns it, and single rows are looked up and deleted by
	 * it.
	 */
	public static final String COLUMN_ID = "_id";
	  
	public static final String COLUMN_PATH = "path";  
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_START_POINT = "start";
	public static final String COLUMN_END_POINT = "end";
	public static final String COLUMN_STRETCH = "stretch";
	public static final String COLUMN_PITCH = "pitch";
	public static final String COLUMN_MIX = "mix";
	
	//could probably fetch the integer indexes in code, but since we know
	//the order here that makes things easier!
	public static final int ID_COLUMN_INDEX = 0;
	/**
	 * These positions are valid only while a query's column list keeps this order (id 0, path 1,
	 * name 2, start 3 up to mix 7), as allColumns in ASDLoopDataSource does.
	 */
	public static final int PATH_COLUMN_INDEX = 1;
	public static final int NAME_COLUMN_INDEX = 2;
	public static final int START_COLUMN_INDEX = 3;
	public static final int END_COLUMN_INDEX = 4;
	public static final int STRETCH_COLUMN_INDEX = 5;
	public static final int PITCH_COLUMN_INDEX = 6;
	public static final int MIX_COLUMN_INDEX = 7;
	
	private static final String DATABASE_NAME = "ASD_Loops.db";
	/**
	 * Raising this makes onUpgrade run wherever version 1 is stored, which drops the table and
	 * loses every saved loop.
	 */
	private static final int DATABASE_VERSION = 1;
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
	      + TABLE_LOOPS + "("
	      + COLUMN_ID + " integer primary key autoincrement, "
	      + COLUMN_PATH + " text not null, "
	      + COLUMN_NAME + " text not null, "
	      + COLUMN_START_POINT + " REAL not null, "
	      + COLUMN_END_POINT + " REAL not null, "
	      + COLUMN_STRETCH + " REAL not null, "
	      + COLUMN_PITCH + " REAL not null, "
	      + COLUMN_MIX + " REAL not null"
	      + ");";

	public ASDLoopsSQLiteHelper(Context context) 
	{
		// The null factory selects the default cursor. The file is created when the database is
		// first opened, and onCreate runs then.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(	SQLiteDatabase db, 
							int oldVersion, 
							int newVersion) 
	{
		Log.w(ASDLoopsSQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "
	        + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOOPS);
	    onCreate(db);
	}
}
