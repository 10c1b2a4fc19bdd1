/*
 * Defines campus_location, whose rows hold a required category and JSON text with no primary key,
 * and adds the table to databases older than version 3.
 */
package edu.bramebex.mobile.aggie.data;

import android.database.sqlite.SQLiteDatabase;

public class CampusLocationTable {
	private static final String DATABASE_CREATE = "create table if not exists campus_location(category text not null, "
			+ "json text);";

	public static void createTable(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void upgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion < 3) {
			createTable(database);
		}
	}

}
