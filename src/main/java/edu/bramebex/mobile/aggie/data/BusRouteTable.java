/*
 * Defines the bus_route table, with one row per route name holding a description, a color and a
 * services text column, and rebuilds it on upgrade.
 */
package edu.bramebex.mobile.aggie.data;

import android.database.sqlite.SQLiteDatabase;

public class BusRouteTable {
	
	private static final String DATABASE_CREATE = 
		"create table if not exists bus_route"+
		"(name text primary key, "+
		"description text , "+
		"color text, "+
		"services text" +
		");";

	public static void createTable(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		
	}

	public static void upgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// This tests the new version instead of the old one. While DATABASE_VERSION is 7, every
		// upgrade drops the legacy bus_line table and creates bus_route if it is missing.
		if (7<=newVersion){
			database.execSQL("drop table if exists bus_line");
			createTable(database);
		}
		
	}
}
