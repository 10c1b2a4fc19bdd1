/*
 * Keeps the app's cached campus data in a local SQLite database through one AggieDatabaseHelper,
 * and runs every read and write on an AsyncTask so the caller never blocks. Methods that replace a
 * whole list (routes, services, stops, locations, parking lots, resources) empty their table and
 * reinsert inside one transaction, so a failure rolls back to the previous contents. Feed items
 * share one table and are tagged with a label and a type of "s" or "h"; the two save methods write
 * them, and the two feed queries read them back. Readers parse each row's stored JSON into model
 * objects and hand the result to a ResultListener from onPostExecute. They call onItemsLoaded with
 * a list, which may be empty, or onError when reading or parsing failed. Bus favorites are keyed
 * by stop id together with route name; they can be added, removed, queried and rewritten.
 */
package edu.bramebex.mobile.aggie.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import edu.bramebex.mobile.aggie.feed.BusRoute;
import edu.bramebex.mobile.aggie.feed.BusSchedule;
import edu.bramebex.mobile.aggie.feed.BusStop;
import edu.bramebex.mobile.aggie.feed.CampusLocation;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.feed.ParkingLot;
import edu.bramebex.mobile.aggie.feed.ResourceItem;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSource{	
	
	/**
	 * Builds the single helper that every method below asks for a readable or writable database;
	 * close releases it again.
	 */
	public DataSource(Context context)
	{
		databaseHelper = new AggieDatabaseHelper(context);
	}

	/* ****************************************************************************************************************
	 *																												  *
	 * Data fields
	 * 																												  *
	 **************************************************************************************************************** */

	private AggieDatabaseHelper databaseHelper;	

	/* ****************************************************************************************************************
	 *																												  *
	 * Public Messages
	 * 																												  *
	 **************************************************************************************************************** */
	
	/*
	 * Clears all feed-items from the database
	 */
	public void clearUserData()
	{
		// Removes every feed item, of both types and all labels, in one transaction; the caller
		// gets no result, and a failure is only logged.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				SQLiteDatabase database = null;
				try
				{
					// If this call throws, database stays null and the finally block skips
					// endTransaction, since no transaction was begun.
					database = databaseHelper.getWritableDatabase();
					database.beginTransaction();
					database.delete("feed_item", null, null);
					database.setTransactionSuccessful();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
				}
				finally
				{
					if (database != null)
					{
						try
						{
							// Runs even after an exception; if setTransactionSuccessful was never
							// reached, ending the transaction rolls it back, so the table keeps
							// its old rows.
							database.endTransaction();
						}
						catch (Exception e)
						{
							Log.e("Aggie Mobile", "EXCEPTION", e);
						}
					}
				}
				return null;
			}
		}.execute();
	}
	
	public void close()
	{
		try
		{
			// An error while closing is logged and swallowed, so callers need not handle it.
			this.databaseHelper.close();
		}
		catch (Exception e)
		{
			Log.e("Aggie Mobile", "EXCEPTION", e);
		}
	}
	
	public void addBusFavoriteStop(final BusStop busStop, final ResultListener<BusStop> listener)
	{
		// The values are read from the stop on the calling thread before the task starts, so later
		// changes to the stop object do not change what is saved.
		final ContentValues values = new ContentValues();
		values.put("_id", busStop.getId());
		values.put("bus_route_name", busStop.getRouteName());
		values.put("json", busStop.getData());

		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				try
				{
					SQLiteDatabase database = databaseHelper.getWritableDatabase();
					// CONFLICT_IGNORE skips a row that breaks a table constraint instead of
					// throwing, and the returned row id is not checked, so adding a favorite that
					// is already stored still ends in onItemLoaded.
					database.insertWithOnConflict("bus_favorite_stop", null, values, SQLiteDatabase.CONFLICT_IGNORE);
					// The Boolean is an error flag, the reverse of what the name suggests: false
					// means the write went through, and true means an exception was logged.
					return false;
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
					return true;
				}				
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				// onPostExecute runs on the main thread, so the listener may update views; on
				// success it receives the same stop object that was passed in.
				if (result)
				{
					listener.onError();
				}
				else
				{
					listener.onItemLoaded(busStop);
				}
			}			
		}.execute();
	}
	
	/**
	 * Replaces the whole route table with the given list; an empty list leaves the table empty
	 * after a successful run.
	 */
	public void replaceBusRoutes(final List<BusRoute> busRoutes)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				SQLiteDatabase database = null;
				
				try
				{
					database = databaseHelper.getWritableDatabase();
					// One transaction covers the delete and all inserts. If any insert throws, the
					// delete is rolled back too, so the table holds either the full old set or the
					// full new set.
					database.beginTransaction();
					database.delete("bus_route", null, null);
					
					for (BusRoute busRoute : busRoutes)
					{
						ContentValues values = new ContentValues();
						values.put("name", busRoute.getName());
						values.put("description", busRoute.getDescription());
						values.put("color", busRoute.getColor());
						// Services are stored as JSON text; getBusRoutes parses this column back
						// with new JSONObject, so the two methods must agree on the format.
						values.put("services", busRoute.getServices().toString());
						database.insert("bus_route", null, values);
					}					
					
					database.setTransactionSuccessful();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
				}
				finally
				{
					if (database != null)
					{
						try
						{
							database.endTransaction();
						}
						catch (Exception e)
						{
							Log.e("Aggie Mobile", "EXCEPTION", e);
						}
					}
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Same delete-then-insert pattern as replaceBusRoutes. The rows are keyed by schedule id,
	 * which getBusServices later looks up from a list of ids.
	 */
	public void replaceBusServices(final List<BusSchedule> busSchedules)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				SQLiteDatabase database = null;
				
				try
				{
					database = databaseHelper.getWritableDatabase();
					database.beginTransaction();
					database.delete("bus_services", null, null);
					for (BusSchedule busSchedule : busSchedules)
					{
						ContentValues values = new ContentValues();
						values.put("_id", busSchedule.getId());
						values.put("json", busSchedule.getData().toString());
						database.insert("bus_services", null, values);
					}					
					
					database.setTransactionSuccessful();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
				}
				finally
				{
					if (database != null)
					{
						try
						{
							database.endTransaction();
						}
						catch (Exception e)
						{
							Log.e("Aggie Mobile", "EXCEPTION", e);
						}
					}
				}
				return null;
			}
		}.execute();
	}
	
	public void replaceBusStops(final List<BusStop> busStops)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				SQLiteDatabase database = null;
				
				try
				{
					database = databaseHelper.getWritableDatabase();
					database.beginTransaction();
					database.delete("bus_stop", null, null);
					for (BusStop busStop : busStops)
					{
						ContentValues values = new ContentValues();
						values.put("_id", busStop.getId());
						// getData is stored as it is returned. getBusStops reads the column back
						// as a string and parses it as a JSON object.
						values.put("json", busStop.getData());
						database.insert("bus_stop", null, values);
					}
					
					database.setTransactionSuccessful();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
				}
				finally
				{
					if (database != null)
					{
						try
						{
							database.endTransaction();
						}
						catch (Exception e)
						{
							Log.e("Aggie Mobile", "EXCEPTION", e);
						}
					}
				}
				return null;
			}
		}.execute();
	}

	public void replaceCampusLocations(final List<CampusLocation> campusLocations)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				SQLiteDatabase database = null;
				
				try
				{
					database = databaseHelper.getWritableDatabase();
					database.beginTransaction();
					database.delete("campus_location", null, null);
					for (CampusLocation campusLocation : campusLocations)
					{
						ContentValues values = new ContentValues();
						// The category gets its own column, so getCampusLocations can sort on it
						// without parsing the JSON.
						values.put("category", campusLocation.getCategory());
						values.put("json", campusLocation.getData().toString());
						database.insert("campus_location", null, values);
					}
					
					database.setTransactionSuccessful();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
				}
				finally
				{
					if (database != null)
					{
						try
						{
							database.endTransaction();
						}
						catch (Exception e)
						{
							Log.e("Aggie Mobile", "EXCEPTION", e);
						}
					}
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Writes feed items tagged with type "s" under the given label. When clearFirst is true, the
	 * label's existing "s" rows are replaced; when it is false, the items are added to them, for
	 * example for a later page.
	 */
	public void saveSFeedItems(final List<FeedItem> feedItems, final String label, final boolean clearFirst)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				SQLiteDatabase database = null;
				
				try
				{
					database = databaseHelper.getWritableDatabase();
					database.beginTransaction();
					// delete currently saved feed-items
					if (clearFirst)
					{
						// The delete is limited to this label and type "s", so "h" items and other
						// labels stay. Because the delete is in the same transaction, a failing
						// insert also restores the deleted rows.
						database.delete("feed_item", "label=? AND type=?", new String[] { label, "s" });
					}
					// insert each feed-item
					for (FeedItem feedItem : feedItems)
					{
						ContentValues values = new ContentValues();
						values.put("_id", feedItem.getObjectId());
						values.put("label", label);
						values.put("start_date", feedItem.getStartDate());
						values.put("end_date", feedItem.getEndDate());
						values.put("event_start_date", feedItem.getEventStartDate(false));
						values.put("type", "s");
						values.put("event_end_date", feedItem.getEventEndDate(false));
						values.put("activity_type", feedItem.getObjectType());
						values.put("priority", feedItem.getPriority());
						values.put("json", feedItem.getData().toString());
						// With CONFLICT_IGNORE, a row that clashes with a constraint is skipped
						// and the earlier row keeps its label, type and JSON. The loop then goes
						// on to the next item rather than aborting.
						database.insertWithOnConflict("feed_item", null, values, SQLiteDatabase.CONFLICT_IGNORE);
					}
					
					database.setTransactionSuccessful();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
				}
				finally
				{
					if (database != null)
					{
						try
						{
							database.endTransaction();
						}
						catch (Exception e)
						{
							Log.e("Aggie Mobile", "EXCEPTION", e);
						}
					}
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Same as saveSFeedItems but with type "h". Only "h" rows are returned by getEventFeedItems,
	 * so events must be saved through this method to be listed there.
	 */
	public void saveHFeedItems(final List<FeedItem> feedItems, final String label, final boolean clearFirst)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				SQLiteDatabase database = null;
				
				try
				{
					database = databaseHelper.getWritableDatabase();
					database.beginTransaction();
					// delete currently saved feed-items
					if (clearFirst)
					{
						database.delete("feed_item", "label=? AND type=?", new String[] { label, "h" });
					}
					// insert each feed-item
					for (FeedItem feedItem : feedItems)
					{
						ContentValues values = new ContentValues();
						values.put("_id", feedItem.getObjectId());
						values.put("label", label);
						values.put("start_date", feedItem.getStartDate());
						values.put("end_date", feedItem.getEndDate());
						values.put("event_start_date", feedItem.getEventStartDate(false));
						values.put("event_end_date", feedItem.getEventEndDate(false));
						values.put("activity_type", feedItem.getObjectType());
						values.put("type", "h");
						values.put("priority", feedItem.getPriority());
						values.put("json", feedItem.getData().toString());
						database.insertWithOnConflict("feed_item", null, values, SQLiteDatabase.CONFLICT_IGNORE);
					}
					
					database.setTransactionSuccessful();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
				}
				finally
				{
					if (database != null)
					{
						try
						{
							database.endTransaction();
						}
						catch (Exception e)
						{
							Log.e("Aggie Mobile", "EXCEPTION", e);
						}
					}
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Parking lots have no key column, so each call replaces the previous set entirely.
	 * getParkingLots reads them back with no ORDER BY.
	 */
	public void replaceParkingLots(final List<ParkingLot> parkingLots)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				SQLiteDatabase database = null;
				
				try
				{
					database = databaseHelper.getWritableDatabase();
					database.beginTransaction();
					database.delete("parking_lot", null, null);
					for (ParkingLot parkingLot : parkingLots)
					{
						ContentValues values = new ContentValues();
						values.put("json", parkingLot.getData().toString());
						database.insert("parking_lot", null, values);
					}
					
					database.setTransactionSuccessful();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
				}
				finally
				{
					if (database != null)
					{
						try
						{
							database.endTransaction();
						}
						catch (Exception e)
						{
							Log.e("Aggie Mobile", "EXCEPTION", e);
						}
					}
				}
				return null;
			}
		}.execute();
	}
	
	public void replaceResources(List<ResourceItem> resources)
	{
		// Copied into a final local so the anonymous AsyncTask can capture it, because the
		// parameter itself is not declared final.
		final List<ResourceItem> resourcesFinal = resources;
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params)
			{
				SQLiteDatabase database = null;
				
				try
				{
					database = databaseHelper.getWritableDatabase();
					database.beginTransaction();
					// The table is emptied even if every resource is excluded, which leaves it
					// empty after a successful run.
					database.delete("resource_list", null, null);
					
					for(ResourceItem r : resourcesFinal)
					{
						// excluded resources are not stored
						if(r.isExcluded())
						{
							continue;
						}
						
						ContentValues values = new ContentValues();
												
						values.put("name", r.getName());
						values.put("json", r.getData().toString());
						database.insert("resource_list", null, values);
					}
					
					database.setTransactionSuccessful();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
				}
				finally
				{
					if (database != null)
					{
						try
						{
							database.endTransaction();
						}
						catch (Exception e)
						{
							Log.e("Aggie Mobile", "EXCEPTION", e);
						}
					}
				}
				return null;				
			}
			
		}.execute();				
	}

	/**
	 * Has the same effect on the table as clearUserData but issues a single delete without an
	 * explicit transaction; SQLite applies one statement atomically on its own.
	 */
	public void deleteAllFeedItems ()
	{		
         new AsyncTask<Void, Void, Void>() {
              @Override
              protected Void doInBackground(Void... params) {
                SQLiteDatabase database = databaseHelper.getWritableDatabase(); 
                try {
                        database.delete("feed_item", null, null);
                } catch (Exception e) {
                        Log.e("Aggie Mobile", "EXCEPTION", e);
                }
                return null; 
              }
         }.execute();
    }

	
	/**
	 * Matches on both id and route name, so the same stop saved as a favorite under another route
	 * stays saved.
	 */
	public void removeBusFavoriteStop(final BusStop busStop, final ResultListener<BusStop> listener)
	{
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				try
				{
					SQLiteDatabase database = null;
					database = databaseHelper.getWritableDatabase();
					database.delete("bus_favorite_stop", "_id=? AND bus_route_name=?", new String[] { busStop.getId(), busStop.getRouteName() });
					// False means success here as well. Deleting a stop that is not a favorite
					// removes zero rows and is still reported through onItemLoaded.
					return false;
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
					return true;
				}				
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				if (result)
				{
					listener.onError();
				}
				else
				{
					listener.onItemLoaded(busStop);
				}
			}			
		}.execute();
	}

	/**
	 * Gets a list of bus routes by their name from the local database.
	 * @param name The route name, or null for all routes
	 */
	public void getBusRoutes(final String name, final ResultListener<BusRoute> listener)
	{
		// The query is distinct, so identical rows collapse into one route. When name is null,
		// both the selection and its arguments are null and every route is returned.
		new AsyncTask<Void, Void, List<BusRoute>>()
		{
			@Override
			protected List<BusRoute> doInBackground(Void... params)
			{
				List<BusRoute> busRoutes;
				try
				{
					busRoutes = new ArrayList<BusRoute>();
					
					SQLiteDatabase database = databaseHelper.getReadableDatabase();
					Cursor cursor = database.query(
							true,
							"bus_route",
							new String[] { "color", "description", "name", "services" },
							(name == null) ? null : "name = ?",
							(name == null) ? null : new String[] { name },
							null,
							null,
							null,
							null);
					// On an empty cursor moveToFirst leaves it after the last row, so the loop is
					// skipped and the listener gets an empty list through onItemsLoaded, not onError.
					cursor.moveToFirst();

					while (!cursor.isAfterLast())
					{
						String color = cursor.getString(cursor.getColumnIndex("color"));
						String description = cursor.getString(cursor.getColumnIndex("description"));
						String routeName = cursor.getString(cursor.getColumnIndex("name"));
						String servicesJson = cursor.getString(cursor.getColumnIndex("services"));
						
						// Rebuilds the services object from the text that replaceBusRoutes stored.
						// Malformed JSON throws a JSONException, which sends the whole call to
						// onError instead of skipping just that row.
						BusRoute busRoute = new BusRoute(routeName, description, color, new JSONObject(servicesJson));
						busRoutes.add(busRoute);
						cursor.moveToNext();
					}

					cursor.close();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
					// Null rather than an empty list marks failure, and onPostExecute turns it
					// into onError.
					busRoutes = null;
				}
				return busRoutes;
			}

			@Override
			protected void onPostExecute(List<BusRoute> result)
			{
				if (result == null)
				{
					listener.onError();
				}
				else
				{
					listener.onItemsLoaded(result);
				}
			}
		}.execute();
	}
	
	public void getBusServices(final List<String> ids, final ResultListener<BusSchedule> listener)
	{
		new AsyncTask<Void, Void, List<BusSchedule>>()
		{
			@Override
			protected List<BusSchedule> doInBackground(Void... params)
			{
				List<BusSchedule> busSchedules;
				
				try
				{
					busSchedules = new ArrayList<BusSchedule>();
					SQLiteDatabase database = databaseHelper.getReadableDatabase();
					// Builds one placeholder per id. For three ids, nCopies(3, "?") joined with ",
					// " gives "_id in (?, ?, ?)", and the three ids are bound in order. Rows come
					// back in database order, not in the order of ids, and ids missing from the
					// table are simply absent from the result.
					Cursor cursor = database.query(
							true,
							"bus_services",
							new String[] { "_id", "json" },
							"_id in (" + TextUtils.join(", ", Collections.nCopies(ids.size(), "?")) + ")",
							ids.toArray(new String[0]),
							null,
							null,
							null,
							null);
					cursor.moveToFirst();

					while (!cursor.isAfterLast())
					{
						String id = cursor.getString(cursor.getColumnIndex("_id"));
						String json = cursor.getString(cursor.getColumnIndex("json"));
						BusSchedule busSchedule = new BusSchedule(id, new JSONObject(json));
						busSchedules.add(busSchedule);
						cursor.moveToNext();
					}

					cursor.close();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
					busSchedules = null;
				}
				return busSchedules;
			}

			@Override
			protected void onPostExecute(List<BusSchedule> result)
			{
				if (result == null)
				{
					listener.onError();
				}
				else
				{
					listener.onItemsLoaded(result);
				}
			}
		}.execute();
	}
	
	public void getBusStops(final List<String> ids, final ResultListener<BusStop> listener)
	{
		new AsyncTask<Void, Void, List<BusStop>>()
		{
			@Override
			protected List<BusStop> doInBackground(Void... params)
			{
				List<BusStop> busStops;
				
				try
				{
					busStops = new ArrayList<BusStop>();
					SQLiteDatabase database = databaseHelper.getReadableDatabase();
					// Same placeholder expansion as getBusServices, applied to the bus_stop table.
					Cursor cursor = database.query(
							true,
							"bus_stop",
							new String[] { "_id", "json" },
							"_id in (" + TextUtils.join(", ", Collections.nCopies(ids.size(), "?")) + ")",
							ids.toArray(new String[0]),
							null,
							null,
							null,
							null);
					cursor.moveToFirst();

					while (!cursor.isAfterLast())
					{
						String id = cursor.getString(cursor.getColumnIndex("_id"));
						String json = cursor.getString(cursor.getColumnIndex("json"));
						// Only the id and JSON are used, so these stops carry no route name set
						// from a column; favorites get theirs from getBusFavoriteStops.
						BusStop busStop = new BusStop(id, new JSONObject(json));
						busStops.add(busStop);
						cursor.moveToNext();
					}

					cursor.close();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
					busStops = null;
				}
				return busStops;
			}

			@Override
			protected void onPostExecute(List<BusStop> result)
			{
				if (result == null)
				{
					listener.onError();
				}
				else
				{
					listener.onItemsLoaded(result);
				}
			}
		}.execute();
	}

	/*
	 * Retrieve all saved campus-locations from the local database, ordered by category
	 */
	public void getCampusLocations(final ResultListener<CampusLocation> listener)
	{
		new AsyncTask<Void, Void, List<CampusLocation>>()
		{
			@Override
			protected List<CampusLocation> doInBackground(Void... params)
			{
				List<CampusLocation> campusLocations;
				
				try
				{
					campusLocations = new ArrayList<CampusLocation>();
					SQLiteDatabase database = databaseHelper.getReadableDatabase();
					// The "category ASC" ordering groups locations by category, which the list
					// relies on when it is shown in category order.
					Cursor cursor = database.query(
							true,
							"campus_location",
							new String[] { "category", "json" },
							null,
							null,
							null,
							null,
							"category ASC",
							null);
					cursor.moveToFirst();

					while (!cursor.isAfterLast())
					{
						String category = cursor.getString(cursor.getColumnIndex("category"));
						String json = cursor.getString(cursor.getColumnIndex("json"));
						
						CampusLocation campusLocation = new CampusLocation(category, new JSONObject(json));
						campusLocations.add(campusLocation);
						cursor.moveToNext();
					}

					cursor.close();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
					campusLocations = null;
				}
				return campusLocations;
			}

			@Override
			protected void onPostExecute(List<CampusLocation> result)
			{
				if (result == null)
				{
					listener.onError();
				}
				else
				{
					listener.onItemsLoaded(result);
				}
			}
		}.execute();
	}
	
	/*
	 * Retrieve all saved favorite bus stops, ordered by route name.
	 */
	public void getBusFavoriteStops(final ResultListener<BusStop> listener)
	{
		new AsyncTask<Void, Void, List<BusStop>>()
		{
			@Override
			protected List<BusStop> doInBackground(Void... params)
			{
				List<BusStop> busStops;
				
				try
				{
					busStops = new ArrayList<BusStop>();

					SQLiteDatabase database = databaseHelper.getReadableDatabase();
					Cursor cursor = database.query(
							true,
							"bus_favorite_stop",
							new String[] { "_id",
							               "bus_route_name",
							               "json" },
							null,
							null,
							null,
							null,
							"bus_route_name ASC",
							null);
					cursor.moveToFirst();

					while (!cursor.isAfterLast())
					{
						String id = cursor.getString(cursor.getColumnIndex("_id"));
						String json = cursor.getString(cursor.getColumnIndex("json"));
						String routeName = cursor.getString(cursor.getColumnIndex("bus_route_name")); 
						BusStop busStop = new BusStop(id, new JSONObject(json));
						// The route name lives in its own column, not in the JSON, so it is set
						// after the stop is constructed. isBusFavoriteStop and
						// removeBusFavoriteStop match on it together with the id.
						busStop.setRouteName(routeName);
						busStops.add(busStop);
						cursor.moveToNext();
					}
					cursor.close();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
					busStops = null;
				}

				return busStops;
			}

			@Override
			protected void onPostExecute(List<BusStop> result)
			{
				if (result == null)
				{
					listener.onError();
				}
				else
				{
					listener.onItemsLoaded(result);
				}
			}
		}.execute();
	}
	
	/**
	 * offset and count form SQLite's "LIMIT offset,count": offset 20 and count 10 give "20,10",
	 * which skips the first 20 matches and returns up to the next 10, letting a list load page by
	 * page.
	 */
	public void getHappeningTodayFeedItems(final int offset, final int count, final String label, final ResultListener<FeedItem> listener)
	{
		new AsyncTask<Void, Void, List<FeedItem>>()
		{
			@Override
			protected List<FeedItem> doInBackground(Void... params)
			{
				List<FeedItem> feedItems;
				
				try
				{
					feedItems = new ArrayList<FeedItem>();

					SQLiteDatabase database = databaseHelper.getReadableDatabase();
					// strftime('%s', x) turns a date-time text into Unix seconds. A row is kept
					// when the current time lies between its start and end, inclusive; a date
					// SQLite cannot parse yields NULL, so that row never matches. There is no type
					// filter, so both "s" and "h" items with the label qualify. Results are sorted
					// by highest priority first, then newest start.
					Cursor cursor = database.query(
							true,
							"feed_item",
							new String[] { "json" },
							"strftime('%s', 'now') BETWEEN strftime('%s', start_date) AND strftime('%s', end_date) AND label=?",
							new String[] { label },
							null,
							null,
							"priority DESC, start_date DESC",
							Integer.toString(offset) + "," + Integer.toString(count));
					cursor.moveToFirst();

					while (!cursor.isAfterLast())
					{
						String json = cursor.getString(cursor.getColumnIndex("json"));
						
						FeedItem feedItem = new FeedItem(new JSONObject(json));
						feedItems.add(feedItem);
						cursor.moveToNext();
					}
					cursor.close();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
					feedItems = null;
				}

				return feedItems;
			}

			@Override
			protected void onPostExecute(List<FeedItem> result)
			{
				if (result == null)
				{
					listener.onError();
				}
				else
				{
					listener.onItemsLoaded(result);
				}
			}
		}.execute();
	}
	
	/*
	 * Retrieve a list of saved feed-items from the local database.
	 */
	public void getEventFeedItems(final int offset, final int count, final String label, final ResultListener<FeedItem> listener)
	{
		new AsyncTask<Void, Void, List<FeedItem>>()
		{
			@Override
			protected List<FeedItem> doInBackground(Void... params)
			{
				List<FeedItem> feedItems;
				
				try
				{
					feedItems = new ArrayList<FeedItem>();

					SQLiteDatabase database = databaseHelper.getReadableDatabase();
					// Only type "h" rows whose activity_type is "event" are read, earliest event
					// start first, so items saved through saveSFeedItems never appear here. Paging
					// uses the same offset,count limit as getHappeningTodayFeedItems.
					Cursor cursor = database.query(
							true,
							"feed_item",
							new String[] { "json" },
							"type=? AND label=? AND activity_type=?",
							new String[] { "h", label, "event" },
							null,
							null,
							"event_start_date ASC",
							Integer.toString(offset) + "," + Integer.toString(count));
					cursor.moveToFirst();

					while (!cursor.isAfterLast())
					{
						String json = cursor.getString(cursor.getColumnIndex("json"));
						
						FeedItem feedItem = new FeedItem(new JSONObject(json));
						feedItems.add(feedItem);
						cursor.moveToNext();
					}
					cursor.close();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
					feedItems = null;
				}

				return feedItems;
			}

			@Override
			protected void onPostExecute(List<FeedItem> result)
			{
				if (result == null)
				{
					listener.onError();
				}
				else
				{
					listener.onItemsLoaded(result);
				}
			}
		}.execute();
	}
	
	/*
	 * Retrieve a list of saved parking lots from the local database.
	 */
	public void getParkingLots(final ResultListener<ParkingLot> listener)
	{
		new AsyncTask<Void, Void, List<ParkingLot>>()
		{
			@Override
			protected List<ParkingLot> doInBackground(Void... params)
			{
				List<ParkingLot> parkingLots;
				
				try
				{
					parkingLots = new ArrayList<ParkingLot>();

					SQLiteDatabase database = databaseHelper.getReadableDatabase();
					Cursor cursor = database.query(
							true,
							"parking_lot",
							new String[] { "json" },
							null,
							null,
							null,
							null,
							null,
							null);
					cursor.moveToFirst();

					while (!cursor.isAfterLast())
					{
						String json = cursor.getString(cursor.getColumnIndex("json"));
						
						// Each stored JSON text becomes one ParkingLot. If any row fails to parse,
						// the whole result becomes null and the listener gets onError.
						ParkingLot parkingLot = new ParkingLot(new JSONObject(json));
						parkingLots.add(parkingLot);
						cursor.moveToNext();
					}
					cursor.close();
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
					parkingLots = null;
				}

				return parkingLots;
			}

			@Override
			protected void onPostExecute(List<ParkingLot> result)
			{
				if (result == null)
				{
					listener.onError();
				}
				else
				{
					listener.onItemsLoaded(result);
				}
			}
		}.execute();
	}
	
	public void getResources(final ResultListener<ResourceItem> listener)
	{
		new AsyncTask<Void, Void, List<ResourceItem>>(){

			@Override
			protected List<ResourceItem> doInBackground(Void... params)
			{
				List<ResourceItem> resources = null;
				
				try
				{
					resources = new ArrayList<ResourceItem>();

					SQLiteDatabase database = databaseHelper.getReadableDatabase();
					Cursor cursor = database.query(
							true,
							"resource_list",
							new String[] { "json" },
							null,
							null,
							null,
							null,
							null,
							null);
					cursor.moveToFirst();

					while (!cursor.isAfterLast())
					{
						String json = cursor.getString(cursor.getColumnIndex("json"));
						
						ResourceItem resourceItem = new ResourceItem(new JSONObject(json));
						resources.add(resourceItem);
						cursor.moveToNext();
					}
					cursor.close();
				}
				catch (JSONException e)
				{
					// Only a JSONException is caught and turned into null, and so into onError;
					// the other readers catch any Exception.
					resources = null;
					Log.e("Aggie Mobile", "ERROR : DataSource : getResourceList : AsyncTask DoInBackground : JSON exception :" , e);
				}

				return resources;
			}
			
			@Override
			protected void onPostExecute(List<ResourceItem> result)
			{
				if (result == null)
				{
					listener.onError();
				}
				else
				{
					listener.onItemsLoaded(result);
				}
			}
		}.execute();
	}
	
	public void isBusFavoriteStop(final BusStop busStop, final ResultListener<Boolean> listener)
	{
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				try
				{
					SQLiteDatabase database = databaseHelper.getReadableDatabase();
					// "select 1" is used only for the row count, so no data columns are read. A
					// match needs both the id and the route name to be equal.
					Cursor cursor = database.rawQuery("select 1 from bus_favorite_stop where _id=? AND bus_route_name=?", new String[] { busStop.getId(), busStop.getRouteName() });
					Boolean found = (cursor.getCount() > 0) ? true : false;
					cursor.close();
					return found;
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
					// Returning null, as distinct from false, is how a failure reaches onError; a
					// true or false answer goes to onItemLoaded.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				if (result == null)
				{
					listener.onError();
				}
				else
				{
					listener.onItemLoaded(result);
				}
			}
		}.execute();
	}
	
	public void migrateBusFavoriteStops()
	{
		// this method is put here to migrate previously-saved bus favorite stops (using version 1 of the bus stop object json building)
		// over to version 2 of the object building
		Log.i("Aggie Mobile", "DB UPGRADE : upgradeBusStopTableV1ToV2");
		// The log line above is written on the calling thread when the migration starts; the
		// actual rewrite runs on the task.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				List<BusStop> busStops = new ArrayList<BusStop>();

				try
				{
					// read in existing bus stops
					SQLiteDatabase database = databaseHelper.getReadableDatabase();
					// All favorites are read into memory and the cursor is closed before the table
					// is emptied, because these same rows are then deleted and written back.
					Cursor cursor = database.query(
							true,
							"bus_favorite_stop",
							new String[] { "_id", "bus_route_name", "json" },
							null,
							null,
							null,
							null,
							"bus_route_name ASC",
							null);
					cursor.moveToFirst();
					
					while (!cursor.isAfterLast())
					{
						String id = cursor.getString(cursor.getColumnIndex("_id"));
						String json = cursor.getString(cursor.getColumnIndex("json"));
						String routeName = cursor.getString(cursor.getColumnIndex("bus_route_name"));
						// Each stop keeps its stored id and route name, and is written back with
						// them.
						BusStop busStop = new BusStop(id, new JSONObject(json));
						busStop.setRouteName(routeName);
						busStops.add(busStop);
						cursor.moveToNext();
					}
					cursor.close();

					// delete old bus favorite stops			
					database = databaseHelper.getWritableDatabase();
					// From here on, each statement commits on its own. The list read above is the
					// only copy of the favorites while they are being rewritten.
					database.delete("bus_favorite_stop", null, null);

					// re-save bus favorite stops using version 2 of the JSON-saving structure
					for (BusStop busStop : busStops)
					{
						ContentValues values = new ContentValues();
						values.put("_id", busStop.getId());
						values.put("bus_route_name", busStop.getRouteName());
						// The json column takes getData from the stop rebuilt out of the stored
						// JSON, not the stored text itself. This way, the form BusStop now
						// produces replaces the old one.
						values.put("json", busStop.getData());							
						database.insertWithOnConflict("bus_favorite_stop", null, values, SQLiteDatabase.CONFLICT_IGNORE);
					}
				}
				catch (Exception e)
				{
					Log.e("Aggie Mobile", "EXCEPTION", e);
				}
				return null;
			}
		}.execute();
	}
}
