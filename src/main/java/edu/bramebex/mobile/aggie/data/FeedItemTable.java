/*
 * Defines feed_item, whose rows carry a label, date ranges, activity type, type and priority along
 * with JSON. On upgrade the table is rebuilt, and all stored items are discarded.
 */
package edu.bramebex.mobile.aggie.data;

import android.database.sqlite.SQLiteDatabase;

public class FeedItemTable {
	/**
	 * The composite key (_id, type, label) lets the same _id appear under a different type or
	 * label but rejects an exact repeat of all three.
	 */
	private static final String DATABASE_CREATE = "create table if not exists feed_item"
			+ "(_id text not null, "
			+ "label text not null, "
			+ "start_date text not null, "
			+ "end_date text not null, "
			+ "event_start_date text, "
			+ "event_end_date text, " //event_start_date and event_end_date can be null
			+ "activity_type text not null, "
			+ "type text not null, "
			+ "priority real not null, "
			+ "json text, PRIMARY KEY (_id,type,label)" //in order to prevent duplicates
			+ ");";

	public static void createTable(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void upgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// The three checks overlap. A version-1 database is dropped and recreated three times, and
		// versions 4 and 5 once each. Each pass drops first, so every case ends with the same
		// empty table.
		if(1 ==  oldVersion){
			database.execSQL("DROP TABLE IF EXISTS feed_item");
			createTable(database);
		}
		if (oldVersion < 4){
			database.execSQL("DROP TABLE IF EXISTS feed_item");
			createTable(database);
		}
		if (oldVersion < 6){
			database.execSQL("DROP TABLE IF EXISTS feed_item");
			createTable(database);
		}
		
	}

}
