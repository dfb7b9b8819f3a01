/*
 * Opens and creates the SQLite file holding the playlists table: an autoincrement _id, plus
 * internal ID and display name as non-null text. Any version change drops the table and recreates
 * it empty.
 */
package com.belnovio.asdlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

  public class AllPlaylistsSQLiteHelper  extends SQLiteOpenHelper  {
	   public static final String   COLUMN_INTERNAL_ID_STRING = "internal_ID_string";
	   public static final String   COLUMN_DISPLAY_NAME       = "displayname";
	   public static final String   COLUMN_ID                  = "_id";
       /**
        * These positions match the column order in the create statement and in
        * AllPlaylistsActivity.ALL_COLUMS.
        */
       public static final int DISPLAY_NAME_COLUMN_INDEX       = 2;
       public static final int INTERNAL_ID_STRING_COLUMN_INDEX = 1;
       public static final int ID_COLUMN_INDEX                 = 0;

	   public static final String TABLE_PLAYLISTS = "playlists";

  	   private static final String DATABASE_NAME = "ASD_all_playlists.db";
	   private static final int DATABASE_VERSION = 1;

	   // Database creation sql statement
	   private static final String DATABASE_CREATE =
	      "create table "
	          + TABLE_PLAYLISTS + "("
              + "_id integer primary key autoincrement, internal_ID_string text not null, displayname text not null);";

       /**
        * Version 1 is passed here; raising DATABASE_VERSION triggers onUpgrade.
        */
       public AllPlaylistsSQLiteHelper(Context context) {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
       }
	
       @Override
	   public void onCreate(SQLiteDatabase database) {
	     // Runs only when the database file does not yet exist.
	     database.execSQL(DATABASE_CREATE);
	   }
	  
       @Override
	   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
       {
	      Log.w(AllPlaylistsSQLiteHelper.class.getName(),
	          "Upgrading database from version " + oldVersion + " to "
	              + newVersion + ", which will destroy all old data");
	      // Dropping and recreating loses every saved playlist row.
	      db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLISTS);
	      this.onCreate(db);
	   }
  
     }
