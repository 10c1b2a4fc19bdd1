/*
 * Defines bus_services, a table of JSON text keyed by _id, and creates it in databases upgraded
 * from versions before 7.
 */
package edu.bramebex.mobile.aggie.data;

import android.database.sqlite.SQLiteDatabase;

public class BusServicesTable {
	
	private static final String DATABASE_CREATE = 
		"create table if not exists bus_services"+
		"(_id text primary key, "+
		"json text" +
		");";

	public static void createTable(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void upgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if(oldVersion < 7){
			createTable(database);
		}
	}

}
