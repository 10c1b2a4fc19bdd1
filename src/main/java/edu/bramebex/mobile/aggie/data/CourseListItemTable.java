/*
 * Defines course_list_item, keyed by _id, with required name, subject and term columns, a section
 * count and JSON. Its upgrade does nothing at any version step, so an existing table keeps the
 * form it had when it was created.
 */
package edu.bramebex.mobile.aggie.data;

import android.database.sqlite.SQLiteDatabase;

public class CourseListItemTable {
	private static final String DATABASE_CREATE = "create table if not exists course_list_item"
			+ "(_id text primary key, "
			+ "name text not null, "
			+ "subject text not null, "
			+ "term text not null, "
			+ "num_sections integer, "
			+ "json text"
			+ ");";

	public static void createTable(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void upgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		
	}

}
