package com.belnovio.loops;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ASDLoopDataSource 
{
	private SQLiteDatabase database;
	private ASDLoopsSQLiteHelper dbHelper;
	/**
	 * Order must match the *_COLUMN_INDEX constants, since cursorToLoop reads by position.
	 */
	private String[] allColumns = { 
			ASDLoopsSQLiteHelper.COLUMN_ID,
			ASDLoopsSQLiteHelper.COLUMN_PATH,  
			ASDLoopsSQLiteHelper.COLUMN_NAME,
			ASDLoopsSQLiteHelper.COLUMN_START_POINT,
			ASDLoopsSQLiteHelper.COLUMN_END_POINT,
			ASDLoopsSQLiteHelper.COLUMN_STRETCH,
			ASDLoopsSQLiteHelper.COLUMN_PITCH,
			ASDLoopsSQLiteHelper.COLUMN_MIX
	  };
	private String m_pathToFile; //we'll store the path minus the quotes for convenience

	public ASDLoopDataSource(Context context, String pathToFile) 
	{
		m_pathToFile = new String(pathToFile);
		dbHelper = new ASDLoopsSQLiteHelper(context);
	}

	public void open() throws SQLException 
	{
		database = dbHelper.getWritableDatabase();
	}

	public void close() 
	{
		dbHelper.close();
	}

	public ASDLoop createAndInsertLoop(String path, String name, double start, double end, double stretch, double pitch, double mix) 
	{
		ContentValues values = new ContentValues();
		values.put(ASDLoopsSQLiteHelper.COLUMN_PATH, path);
		values.put(ASDLoopsSQLiteHelper.COLUMN_NAME, name);
		values.put(ASDLoopsSQLiteHelper.COLUMN_START_POINT, start);
		values.put(ASDLoopsSQLiteHelper.COLUMN_END_POINT, end);
		values.put(ASDLoopsSQLiteHelper.COLUMN_STRETCH, stretch);
		values.put(ASDLoopsSQLiteHelper.COLUMN_PITCH, pitch);
		values.put(ASDLoopsSQLiteHelper.COLUMN_MIX, mix);
		// insert returns -1 on failure; the query below then finds no row and moveToFirst leaves
		// the cursor empty.
		long insertId = database.insert(ASDLoopsSQLiteHelper.TABLE_LOOPS, null, values);
		Cursor cursor = database.query(ASDLoopsSQLiteHelper.TABLE_LOOPS,
				allColumns, 
				ASDLoopsSQLiteHelper.COLUMN_ID + " = " + insertId, 
				null,
				null, 
				null, 
				null);
		cursor.moveToFirst();
		
		ASDLoop newLoop = cursorToLoop(cursor);
		cursor.close();
		return newLoop;
	}

	public void deleteLoop(ASDLoop loop) 
	{
		try
		{
			long id = loop.getId();
			// Deletes by primary key, so exactly one row at most goes even if other rows share the
			// path.
			database.delete(ASDLoopsSQLiteHelper.TABLE_LOOPS, 
					ASDLoopsSQLiteHelper.COLUMN_ID + " = " + id, 
					null);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public void deleteAllLoops() 
	{
		try
		{
			//path is bound as an argument so quotes in it can't break the statement
			String str = ASDLoopsSQLiteHelper.COLUMN_PATH;
			str += " = ?";

			database.delete(ASDLoopsSQLiteHelper.TABLE_LOOPS, 
					str, 
					new String[]{ m_pathToFile });
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public ArrayList<ASDLoop> getAllLoops() 
	{
		ArrayList<ASDLoop> loops = new ArrayList<>();
		
		// Reads every row in the table and filters by path in Java, so cost grows with all stored
		// loops, not just this file's.
		Cursor cursor = database.query(
			    ASDLoopsSQLiteHelper.TABLE_LOOPS,     // The table to query
				allColumns,
			    null,  //can limit rows by use of where so can get only the rows (loops) we want here            
			    null, //for the limiting by use of "where" we can add arguments, here we can add "?"s
			    null,
			    null,
			    null );
		
		
		//without sort, new entries come out first because they're added to the start of the list
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) 
		{
			ASDLoop c = cursorToLoop(cursor);
			//only add match the one we want!
			if( c.getPath().compareTo(m_pathToFile) == 0 )
				loops.add(0, c); //0 is added to start of list
			
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return loops;
	  }
	
	/**
	 * The cursor must be positioned on a row and built from allColumns, or the fixed indexes read
	 * wrong columns.
	 */
	private ASDLoop cursorToLoop(Cursor cursor) 
	{
		ASDLoop loop = new ASDLoop();

		loop.setId(cursor.getLong(ASDLoopsSQLiteHelper.ID_COLUMN_INDEX));
		loop.setPath(cursor.getString(ASDLoopsSQLiteHelper.PATH_COLUMN_INDEX));
		loop.setName(cursor.getString(ASDLoopsSQLiteHelper.NAME_COLUMN_INDEX));
		loop.setStart(cursor.getDouble(ASDLoopsSQLiteHelper.START_COLUMN_INDEX));
		loop.setEnd(cursor.getDouble(ASDLoopsSQLiteHelper.END_COLUMN_INDEX));
		loop.setStretch(cursor.getDouble(ASDLoopsSQLiteHelper.STRETCH_COLUMN_INDEX));
		loop.setPitch(cursor.getDouble(ASDLoopsSQLiteHelper.PITCH_COLUMN_INDEX));
		loop.setMix(cursor.getDouble(ASDLoopsSQLiteHelper.MIX_COLUMN_INDEX));

		return loop;
	}
}
