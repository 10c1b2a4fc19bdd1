/*
 * Opens the app's SQLite database through Android's SQLiteOpenHelper and hands all schema work to
 * one static helper per table. On a fresh install, onCreate has each helper create its table. When
 * the stored version is lower than DATABASE_VERSION, onUpgrade passes the old and new versions to
 * every helper, and each one decides what to drop, create or migrate.
 */
package edu.bramebex.mobile.aggie.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AggieDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold an older
	 * database.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "aggiemobile.db";
	// removed bus_line_name from bus_stop table. Added Table
	// bus_favorite_stop
	public AggieDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		FeedItemTable.createTable(database);
		CourseListItemTable.createTable(database);
		BusRouteTable.createTable(database);
		BusServicesTable.createTable(database);
		BusFavoriteStopTable.createTable(database);
		BusStopTable.createTable(database);
		CampusLocationTable.createTable(database);
		ParkingLotTable.createTable(database);
		ResourceListTable.createTable(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		FeedItemTable.upgrade(database, oldVersion, newVersion);
		CourseListItemTable.upgrade(database, oldVersion, newVersion);
		BusRouteTable.upgrade(database, oldVersion, newVersion);
		BusServicesTable.upgrade(database, oldVersion, newVersion);
		// This must run before BusStopTable.upgrade. Its migration copies rows out of the old
		// bus_stop table, and the next line drops and recreates that table without the
		// bus_line_name column.
		BusFavoriteStopTable.upgrade(database, oldVersion, newVersion);
		BusStopTable.upgrade(database, oldVersion, newVersion);
		CampusLocationTable.upgrade(database, oldVersion, newVersion);
		ParkingLotTable.upgrade(database, oldVersion, newVersion);
		ResourceListTable.upgrade(database, oldVersion, newVersion);
	}

}
