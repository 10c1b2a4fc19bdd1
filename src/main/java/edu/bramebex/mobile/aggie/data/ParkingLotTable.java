/*
 * Defines parking_lot, a table with a single column of JSON text, and creates it in databases
 * upgraded from versions before 3.
 */
package edu.bramebex.mobile.aggie.data;

import android.database.sqlite.SQLiteDatabase;

public class ParkingLotTable {
	private static final String DATABASE_CREATE = "create table if not exists parking_lot(json text);";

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
