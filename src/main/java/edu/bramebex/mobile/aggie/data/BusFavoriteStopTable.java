/*
 * Defines the bus_favorite_stop table, keyed by stop id with a required route name and a JSON
 * payload, and fills it from older data during upgrades.
 */
package edu.bramebex.mobile.aggie.data;

import android.database.sqlite.SQLiteDatabase;

import edu.bramebex.mobile.aggie.service.DbService;

public class BusFavoriteStopTable {
	// favorite stops
	// upgrade of bus_stop table format
	private static final String DATABASE_CREATE = 
		"create table if not exists bus_favorite_stop"+
		"(_id text primary key, "+
		"bus_route_name text not null, "+
		"json text" +
		");";
	

	public static void createTable(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void upgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion < 2){
			// Databases from before version 2 hand the migration of favorites to the data source's
			// migrateBusFavoriteStops rather than to SQL here.
			DbService.getInstance().getDataSource().migrateBusFavoriteStops();
		} 
		if(oldVersion < 7){
			//Version 7 table structure
			createTable(database);
			//Migrate data 
			database.execSQL("insert into bus_favorite_stop(_id, json, bus_route_name) "+
					"select substr(_id, 2), json, bus_line_name "+
					"from bus_stop "+
					"order by bus_line_name ASC");
		}
	}
}
