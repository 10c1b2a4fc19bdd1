/*
 * Parses one service schedule's JSON into start and end strings, a weekday-to-boolean map and a
 * map of exception dates, and keeps the raw JSON as well. Everything is read once in the
 * constructor. The getters return the field maps themselves, so changes a caller makes show up in
 * the schedule.
 */
package edu.bramebex.mobile.aggie.feed;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BusSchedule {
	private JSONObject data;
	private String end;
	private Map<String, Boolean> exceptionDates;
	private String id;
	private Map<String, Boolean> operatingDays;
	private String start;


	public BusSchedule(String id, JSONObject data) {
		this.id = id;
		this.data = data;
		exceptionDates = new HashMap<String, Boolean>();
		operatingDays = new HashMap<String, Boolean>();
		// A missing field stops parsing at that point. Earlier values stay set, and later ones
		// stay null or absent. For example, with no "friday" key, Friday through Sunday and every
		// exception date are missing.
		try {
			this.start = data.getString("start");
			this.end = data.getString("end");
			operatingDays.put("monday", data.getBoolean("monday"));
			operatingDays.put("tuesday", data.getBoolean("tuesday"));
			operatingDays.put("wednesday", data.getBoolean("wednesday"));
			operatingDays.put("thursday", data.getBoolean("thursday"));
			operatingDays.put("friday", data.getBoolean("friday"));
			operatingDays.put("saturday", data.getBoolean("saturday"));
			operatingDays.put("sunday", data.getBoolean("sunday"));
			// Each key of the "exceptions" object is a date mapped to a boolean, and a bad value
			// skips only that date. If "exceptions" is absent, the loop condition throws and the
			// outer catch ends parsing.
			for (int i = 0; i < data.getJSONObject("exceptions").length(); i++) {
				try {
					String date = data.getJSONObject("exceptions").names()
							.getString(i);
					exceptionDates.put(date, data.getJSONObject("exceptions")
							.getBoolean(date));
				} catch (JSONException e) {
					Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
				}
			}
		} catch (JSONException e) {
			Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
		}
	}


	public JSONObject getData() {
		return data;
	}


	public String getEnd() {
		return end;
	}


	public Map<String, Boolean> getExceptionDates() {
		return exceptionDates;
	}


	public String getId() {
		return id;
	}


	public Map<String, Boolean> getOperatingDays() {
		return operatingDays;
	}


	public String getStart() {
		return start;
	}
}
