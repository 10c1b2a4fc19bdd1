/*
 * Wraps one campus point of interest under a category: its name, optional link, icon file name and
 * coordinates, all taken from JSON. Parsing happens once in the constructor. getIconResource maps
 * the icon name to a bundled drawable and falls back to the building icon for names not in the
 * table. getLatLngString formats the coordinates as "lat,lng".
 */
package edu.bramebex.mobile.aggie.feed;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import edu.bramebex.mobile.aggie.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CampusLocation {
	/**
	 * Keys are the icon file names as they appear in the JSON "icon" field. The lookup is exact
	 * and case-sensitive, so "building.png" would miss and fall back.
	 */
	private static final Map<String, Integer> drawables = new HashMap<String, Integer>();

	static {
		drawables.put("Arboretum.png", R.drawable.arboretum);
		drawables.put("Arts.png", R.drawable.arts);
		drawables.put("Book.png", R.drawable.book);
		drawables.put("Building.png", R.drawable.building);
		drawables.put("Computer.png", R.drawable.computer);
		drawables.put("Field.png", R.drawable.field);
		drawables.put("Flag.png", R.drawable.flag);
		drawables.put("Housing.png", R.drawable.housing);
		drawables.put("Museum.png", R.drawable.museum);
		drawables.put("ResDining.png", R.drawable.res_dining);
		drawables.put("RetailDining.png", R.drawable.retail_dining);
		drawables.put("Shopping.png", R.drawable.shopping);
		drawables.put("Sports.png", R.drawable.sports);
		drawables.put("StudentResource.png", R.drawable.student_resource);
		drawables.put("Sun.png", R.drawable.sun);
		drawables.put("Trailhead.png", R.drawable.trailhead);
	}

	private String category;
	private JSONObject data;
	private String icon;
	private double lat;
	private double lng;
	private String name;
	private String url;

	public CampusLocation(String category, JSONObject json) {
		this.data = json;
		// On a parse failure, the fields after the failing one stay unset. A missing "icon" leaves
		// icon null, which getIconResource treats as not found.
		try {
			this.category = category;
			this.name = this.data.getString("name");
			// optString gives an empty string rather than throwing when "link" is absent, so a
			// missing link does not stop parsing.
			this.url = this.data.optString("link");
			this.icon = this.data.getString("icon");
			this.lat = Double.parseDouble(this.data.getString("lat"));
			this.lng = Double.parseDouble(this.data.getString("lng"));
		} catch (JSONException e) {
			Log.e("Aggie Mobile", "ERROR : Exception : ", e);
		} catch (NumberFormatException e) {
			Log.e("Aggie Mobile", "ERROR: NumberFormatException", e);
		}
	}

	public String getCategory() {
		return category;
	}

	public JSONObject getData() {
		return data;
	}

	public int getIconResource() {
		// An unknown or null icon logs a warning and returns the Building.png drawable. That key
		// is always in the map, so unboxing here cannot hit null.
		if (drawables.containsKey(icon)) {
			return drawables.get(icon);
		} else {
			Log.w("Aggie Mobile", "WARN: icon not found: " + icon);
			return drawables.get("Building.png");
		}
	}

	public LatLng getLatLng() {
		return new LatLng(lat, lng);
	}

	public String getLatLngString() {
		// For example, 38.5 and -121.75 give "38.5,-121.75". Coordinates that never parsed give
		// "0.0,0.0".
		return String.valueOf(lat) + "," + String.valueOf(lng);
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
