package edu.bramebex.mobile.aggie.data;

import android.database.sqlite.SQLiteDatabase;

public class BusStopTable {

	public static void createTable(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		
	}

	public static void upgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// Any stored stops are discarded here. Favorites have already been copied out by
		// BusFavoriteStopTable.upgrade, which runs first.
		if(oldVersion < 7){
			//Drop the old table format and recreate it
			database.execSQL("drop table if exists bus_stop");
			createTable(database);
		}
		
	}
	
	// removed bus_line_name from bus_stop table. 

	private static final String DATABASE_CREATE = 
		"create table if not exists bus_stop"+
		"(_id text primary key, "+
		"json text" +
		");";

}
