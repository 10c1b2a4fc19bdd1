/*
 * Shows parking lots as markers on a Google map, filtered by four permit toggle buttons. The map
 * lives in a child SupportMapFragment and arrives asynchronously in onResume. Lots come first from
 * the local database and are then fetched through ParkingService, which also rewrites the stored
 * copy. Each redraw clears the map and rebuilds the marker-to-lot map, and clicking a marker's
 * info window opens ParkingLotActivity with that lot's data.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.ParkingLotActivity;
import edu.bramebex.mobile.aggie.data.ListenerAdapter;
import edu.bramebex.mobile.aggie.feed.ParkingLot;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.DbService;
import edu.bramebex.mobile.aggie.service.ParkingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapParkingFragment extends Fragment implements View.OnClickListener {
	/**
	 * Initial camera target, used with zoom level 13 once the map is ready.
	 */
	private static final LatLng CAMPUS = new LatLng(38.539062, -121.756187);
	private Context mContext;
	private ToggleButton mVToggle;
	private ToggleButton mAToggle;
	private ToggleButton mCToggle;
	private ToggleButton mLToggle;
	private GoogleMap mMap;
	/**
	 * Keyed by the value each marker returns from getId(), so that a clicked marker can be mapped back
	 * to its lot.
	 */
	private Map<String, ParkingLot> mMarkerParkingLotMap;
	private List<ParkingLot> mParkingLots;
	private SupportMapFragment mSupportMapFragment;

	/**
	 * All four toggles share this handler, so any click redraws the markers from the current
	 * toggle states.
	 */
	@Override
	public void onClick(View arg0) {
		updateMapMarkers(getFilteredParkingLots());
	}

	/**
	 * Does nothing until the map exists; lots loaded before then are drawn from onMapReady.
	 * Clearing the map removes every marker, so the id map is cleared too and holds only current
	 * markers.
	 */
	private void updateMapMarkers(List<ParkingLot> _parkingLots) {
		if (mMap != null) {
			mMap.clear();
			mMarkerParkingLotMap.clear();

			Marker marker;
			for (ParkingLot lot : _parkingLots) {
				marker = mMap.addMarker(lot.createMarkerOptions());
				mMarkerParkingLotMap.put(marker.getId(), lot);
			}
		}
	}

	/**
	 * Keeps each lot for which hasAnyPermit accepts the selected codes, and returns an empty list
	 * if no lots have loaded. The toggles are read before the null check, so they must already be
	 * bound even when there are no lots.
	 */
	private List<ParkingLot> getFilteredParkingLots() {
		List<ParkingLot> lots = new ArrayList<ParkingLot>();
		List<String> filters = getSelectedPermitTypes();

		if (mParkingLots == null) {
			return lots;
		}

		for (ParkingLot lot : mParkingLots) {
			if (lot.hasAnyPermit(filters)) {
				lots.add(lot);
			}
		}

		return lots;
	}

	/**
	 * Looks up the clicked lot by marker id and passes its data, as a string, in the
	 * parking_lot_data extra.
	 */
	private GoogleMap.OnInfoWindowClickListener createMarkerClickListener() {
		return new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker _marker) {
				Intent intent = new Intent(mContext, ParkingLotActivity.class);
				intent.putExtra("parking_lot_data",
						mMarkerParkingLotMap.get(_marker.getId()).getData().toString());
				startActivity(intent);
			}
		};
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		this.mContext = context;
	}

	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);

		// Created once per fragment instance, before any callback that draws markers can run.
		mMarkerParkingLotMap = new HashMap<String, ParkingLot>();
	}

	@Override
	public void onCreateOptionsMenu(Menu _menu, MenuInflater _inflater) {
		super.onCreateOptionsMenu(_menu, _inflater);

		// The search item may be absent from the menu, hence the null check; when it is present,
		// it is hidden on this screen.
		MenuItem item = _menu.findItem(R.id.action_map_search);
		if (item != null) {
			item.setVisible(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container,
			Bundle _savedInstanceState) {
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		View rootView = _inflater.inflate(R.layout.fragment_map_parking,
				_container, false);

		// The same map fragment instance is reused across view rebuilds; replace puts it into the
		// new container.
		if (mSupportMapFragment == null) {
			mSupportMapFragment = SupportMapFragment.newInstance();
		}
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.maps_parking_map_container, mSupportMapFragment);
		transaction.commit();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle _savedInstanceState) {
		super.onActivityCreated(_savedInstanceState);

		View rootView = getView();

		mVToggle = (ToggleButton) rootView.findViewById(R.id.maps_parking_visitor);
		mVToggle.setOnClickListener(this);
		mAToggle = (ToggleButton) rootView.findViewById(R.id.maps_parking_a);
		mAToggle.setOnClickListener(this);
		mCToggle = (ToggleButton) rootView.findViewById(R.id.maps_parking_c);
		mCToggle.setOnClickListener(this);
		mLToggle = (ToggleButton) rootView.findViewById(R.id.maps_parking_l);
		mLToggle.setOnClickListener(this);
	}

	/**
	 * On success the list is kept, optionally redrawn, then written to the database. On failure a
	 * toast is shown and the markers stay as they were. When _updateMap is false, the fetched lots
	 * replace mParkingLots but appear only at the next redraw, such as a toggle click.
	 */
	private void loadParkingLots(final boolean _updateMap) {
		ParkingService.getInstance().getParkingLots(new CallbackAdapter<ParkingLot>() {
			@Override
			public void onSuccess(List<ParkingLot> _parkingLots) {
				mParkingLots = _parkingLots;
				if (_updateMap) {
					updateMapMarkers(getFilteredParkingLots());
				}
				DbService.getInstance().getDataSource().replaceParkingLots(_parkingLots);
			}

			@Override
			public void onError() {
				Toast.makeText(mContext,
				R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
				Log.e("Aggie Mobile", "ERROR: " +
						"MapParkingFragment : getParkingLots");
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// The map is requested again on each resume until one has arrived.
		if (mMap == null) {
			mSupportMapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap _map) {
					mMap = _map;
					if (mMap == null) {
						Toast.makeText(mContext,
								R.string.error_cannot_load_map,
								Toast.LENGTH_SHORT)
								.show();
					} else {
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CAMPUS,
								13.0f));

						// Converts 50 dp to pixels using the screen density (150 px at density
						// 3.0) and reserves that strip at the bottom of the map.
						int pixelsBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
								.getDisplayMetrics());
						mMap.setPadding(0, 0, 0, pixelsBottom);


						// add marker click listener
						mMap.setOnInfoWindowClickListener(createMarkerClickListener());

						// lots that loaded before the map are drawn now
						updateMapMarkers(getFilteredParkingLots());
					}
				}
			});
		}

		// Stored lots are tried first. A database error falls back to a fetch that redraws the
		// markers.
		DbService.getInstance().getDataSource().getParkingLots(new ListenerAdapter<ParkingLot>() {
			@Override
			public void onError() {
				loadParkingLots(true);
			}

			@Override
			public void onItemsLoaded(List<ParkingLot> _data) {
				boolean loadData = false;

				// without stored lots, the map is updated once the lots are fetched
				if (_data == null || _data.size() == 0) {
					loadData = true;
				} else {
					mParkingLots = _data;
					updateMapMarkers(getFilteredParkingLots());
				}
				// A fetch always follows. It redraws only when nothing was stored; otherwise it
				// just refreshes the list and the stored copy.
				loadParkingLots(loadData);
			}
		});
	}

	/**
	 * Codes are collected in the order visitor, a, c, l. The toggles must already be bound in onActivityCreated
	 * before this is called.
	 */
	private List<String> getSelectedPermitTypes() {
		List<String> filters = new ArrayList<String>();

		if (mVToggle.isChecked()) {
			filters.add("visitor");
		}
		if (mAToggle.isChecked()) {
			filters.add("a");
		}
		if (mCToggle.isChecked()) {
			filters.add("c");
		}
		if (mLToggle.isChecked()) {
			filters.add("l");
		}

		return filters;
	}
}
