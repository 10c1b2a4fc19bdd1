/*
 * Models one bus stop built from its JSON, with name, lat and lng, and keeps the JSON text so the
 * stop can pass between Android components as a Parcelable. The private Parcel constructor reads
 * fields in exactly the order writeToParcel writes them. routeName does not come from the JSON and
 * is set separately with setRouteName.
 */
package edu.bramebex.mobile.aggie.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class BusStop implements Parcelable{
	/**
	 * Android finds this field by name to rebuild stops from a Parcel, and newArray supplies typed
	 * arrays.
	 */
	public static final Parcelable.Creator<BusStop> CREATOR = new Parcelable.Creator<BusStop>() {
		@Override
		public BusStop createFromParcel(Parcel in) {
			return new BusStop(in);
		}

		@Override
		public BusStop[] newArray(int size) {
			return new BusStop[size];
		}
	};
	private String data;
	private String description;
	private String id;
	private double lat;
	private double lng;
	private String routeName;

	/**
	 * The read order must match writeToParcel exactly: id, data, description, lat, lng, routeName.
	 * Reordering either side shifts values into the wrong fields.
	 */
	private BusStop(Parcel in) {
		id = in.readString();
		data = in.readString();
		description = in.readString();
		lat = in.readDouble();
		lng = in.readDouble();
		routeName = in.readString();
	}

	/**
	 * A missing key or a non-numeric coordinate is only logged. Fields set before the failure
	 * stay, and the rest keep their defaults, so description may be null and lat or lng may be
	 * 0.0.
	 */
	public BusStop(String id, JSONObject json) {
		try {
			this.id = id;
			this.data = json.toString();
			this.description = json.getString("name");
			// Coordinates are read as JSON strings and then parsed, so "38.5" becomes 38.5.
			this.lat = Double.parseDouble(json.getString("lat"));
			this.lng = Double.parseDouble(json.getString("lng"));
		} catch (JSONException e) {
			Log.e("Aggie Mobile", "ERROR : Exception : ", e);
		} catch (NumberFormatException e) {
			Log.e("Aggie Mobile", "ERROR: NumberFormatException", e);
		}
	}

	public String getData() {
		return data;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public LatLng getLatLng() {
		// Builds a new LatLng on each call from the stored coordinates.
		return new LatLng(lat, lng);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(data);
		out.writeString(description);
		out.writeDouble(lat);
		out.writeDouble(lng);
		out.writeString(routeName);
	}
}
