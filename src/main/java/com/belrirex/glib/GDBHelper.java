/*
 * A SQLiteOpenHelper driven by a map from table name to CREATE statement. onCreate runs every
 * statement. onUpgrade drops and recreates each mapped table, so all of their data is lost on any
 * upgrade. The two file methods copy the database file between the app's data path and the
 * external storage root, where the copy is named DB_NAME plus ".db".
 */
package com.belrirex.glib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;

public class GDBHelper extends SQLiteOpenHelper
{
	public static final String TAG = "GDBHandler";
	protected final String DB_NAME;
	protected final int DB_VERSION;
	/**
	 * Keys are table names used in DROP TABLE; values are complete SQL run as they are. Iteration
	 * follows HashMap order, so no statement should depend on another having run first.
	 */
	protected final HashMap<String, String> ALL_TABLE_CREATESQL;
	
	public GDBHelper(Context context, String dbName,int dbversion, HashMap<String,String> allTable_createsql) 
	{
		super(context, dbName, null, dbversion);
		DB_NAME = dbName;
		DB_VERSION = dbversion;
		ALL_TABLE_CREATESQL = allTable_createsql;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		GLog.i(TAG, "Creating DB: "+DB_NAME+", version: "+DB_VERSION);
		Collection<String> tablenames = ALL_TABLE_CREATESQL.keySet();
		for(String tablename : tablenames)
			db.execSQL(ALL_TABLE_CREATESQL.get(tablename));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		GLog.i(TAG, "Upgrading "+DB_NAME+" from version "+oldVersion+" to "+newVersion 
	                     +", which will destroy all data and recreate all tables!");
		// Version numbers appear only in the log; tables not in the map are left untouched.
		Collection<String> tablenames = ALL_TABLE_CREATESQL.keySet();
		for(String tablename : tablenames)
		{
			db.execSQL("DROP TABLE IF EXISTS " + tablename);
			db.execSQL(ALL_TABLE_CREATESQL.get(tablename));
			GLog.w(TAG, "Table "+tablename+" droped & created..  ");
		}
	}

	/**
	 * Copies the file at data dir + "/data/<pkg>/databases/<DB_NAME>" to "<external
	 * root>/<DB_NAME>.db". For example, pkg "p" and DB_NAME "d" give "/data/data/p/databases/d" →
	 * "d.db". It returns false if external storage cannot be written, if the source is missing, or
	 * on a logged I/O error.
	 */
	@SuppressWarnings("resource")
	public boolean backupDbToFile(String pkgPathName)
	{
		File sd = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();

		if (sd.canWrite())
		{
			String currentDBPath = "//data//"+ pkgPathName +"//databases//"+ DB_NAME;
			String backupDBPath = DB_NAME+".db";
			File currentDB = new File(data, currentDBPath);
			File backupDB = new File(sd, backupDBPath);

			if (currentDB.exists())
			{
				FileChannel currentDB_ch;
				try
				{
					currentDB_ch = new FileInputStream(currentDB).getChannel();
					FileChannel backupDB_ch = new FileOutputStream(backupDB).getChannel();
					// Copies size() bytes from position 0. FileOutputStream truncates an existing
					// backup first.
					backupDB_ch.transferFrom(currentDB_ch, 0, currentDB_ch.size());
					currentDB_ch.close();
					backupDB_ch.close();
					return true;
				} 
				catch (FileNotFoundException e)
				{
					GLog.e(TAG, e.getMessage());
				} 
				catch (IOException e)
				{
					GLog.e(TAG, e.getMessage());
				}
			}
		}
		return false;
	}

	/**
	 * The reverse copy, from "<external root>/<DB_NAME>.db" over the live database file, using the
	 * same paths. The existence check is on the live file; a missing backup shows up as a logged
	 * FileNotFoundException and a false return.
	 */
	@SuppressWarnings("resource")
	public boolean restoreDbFromFile(String pkgPathName)
	{
		File sd = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();

		// External storage must be writable even though this method only reads from it.
		if (sd.canWrite())
		{
			String currentDBPath = "//data//"+ pkgPathName +"//databases//"+ DB_NAME;
			String backupDBPath = DB_NAME+".db";
			File currentDB = new File(data, currentDBPath);
			File backupDB = new File(sd, backupDBPath);

			if (currentDB.exists())
			{
				FileChannel source;
				try
				{
					source = new FileInputStream(backupDB).getChannel();
					FileChannel destination = new FileOutputStream(currentDB).getChannel();
					destination.transferFrom(source, 0, source.size());
					source.close();
					destination.close();
					return true;
				} 
				catch (FileNotFoundException e)
				{
					GLog.e(TAG, e.getMessage());
				} 
				catch (IOException e)
				{
					GLog.e(TAG, e.getMessage());
				}
			}
		}
		return false;
	}
}
