/*
 * Defines resource_list, whose rows hold a name and JSON text with no key, and creates it in
 * databases upgraded from versions below 5.
 */
package edu.bramebex.mobile.aggie.data;

import android.database.sqlite.SQLiteDatabase;

public class ResourceListTable {

	private static final String DATABASE_CREATE = "create table if not exists resource_list(name text , json text);";

	public static void createTable(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void upgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion < 5) {
			createTable(database);
		}
	}

}
