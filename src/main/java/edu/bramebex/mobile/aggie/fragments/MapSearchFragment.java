/*
 * Lists campus locations with a text filter and shows the tapped one as a marker on a map held in
 * a child SupportMapFragment. Locations come first from the local database. In every database
 * outcome, the server list is then requested, added to the on-screen list only when the database
 * gave nothing, and written back to the database. The map arrives asynchronously after onResume,
 * and taps on the list do nothing until it has. The fragment registers itself with MainActivity on
 * each resume, and filterSearchResults hides the map while a non-empty query filters the list.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.CampusLocationInfoActivity;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.adapter.LocationSearchAdapter;
import edu.bramebex.mobile.aggie.data.ListenerAdapter;
import edu.bramebex.mobile.aggie.feed.CampusLocation;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.DbService;
import edu.bramebex.mobile.aggie.service.LocationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that searches the campus locations and shows the selected one on a map
 */
public class MapSearchFragment extends Fragment {

    /**
     * Set in onAttach and used for toasts, system services and the cast to MainActivity in onResume, so the
     * host context must be a MainActivity.
     */
    private Context mContext = null;

    /**
     * Result list backed by mCampusLocations through the adapter. A separate view is shown while
     * it has no rows.
     */
    private ListView mSearchResultList = null;
    private LocationSearchAdapter mLocationListAdapter = null;

    /**
     * Holds the map. It is looked up in onActivityCreated, shown on a tap or an empty query, and
     * hidden while filtering.
     */
    private LinearLayout mMapContainer = null;
    private SupportMapFragment mSupportMapFragment = null;

    /**
     * Stays null until the callback in onResume delivers a non-null value; list taps are ignored until
     * then.
     */
    private GoogleMap mMap = null;

    /**
     * Filled by the database or server callbacks and passed to the adapter in onActivityCreated.
     */
    private List<CampusLocation> mCampusLocations = null;
    /**
     * The last location tapped. The info window and its click handler read its name, icon, URL and
     * coordinates, and onMapReady centers on it when it is set.
     */
    private CampusLocation mSelectedCampusLocation = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the database request so that both load paths can append to it.
        mCampusLocations = new ArrayList<>();

        // get the locations from the database
        DbService.getInstance().getDataSource().getCampusLocations(new ListenerAdapter<CampusLocation>() {
            @Override
            public void onError() {
                // On a database error, the server result is added to the list and also stored.
                loadLocations(true);
            }

            @Override
            public void onItemsLoaded(List<CampusLocation> items) {
                if (items != null && items.size() != 0) {
                    mCampusLocations.addAll(items);
                    // The adapter is null if this arrives before onActivityCreated. In that case
                    // it is later built over this same list.
                    if (mLocationListAdapter != null) mLocationListAdapter.notifyDataSetChanged();
                    // Even when local data exists, the server is asked, but only to refresh the
                    // stored copy.
                    loadLocations(false);
                }
                else {
                    loadLocations(true);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map fragment is kept on this instance, so running onCreateView again reuses it instead of
        // creating another.
        if (mSupportMapFragment == null) {
            mSupportMapFragment = SupportMapFragment.newInstance();
        }

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The transaction is committed asynchronously, so it runs after the inflated layout that
        // holds the container has been returned.
        fragmentTransaction.replace(R.id.maps_search_map_container, mSupportMapFragment);
        fragmentTransaction.commit();

        return inflater.inflate(R.layout.fragment_map_search, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        // Views are looked up through the activity, which includes this fragment's view by this
        // point.
        mSearchResultList = (ListView) activity.findViewById(R.id.maps_search_result);
        mSearchResultList.setEmptyView(activity.findViewById(R.id.maps_search_empty));

        // Given mCampusLocations, which the load callbacks append to before calling
        // notifyDataSetChanged.
        mLocationListAdapter =
                new LocationSearchAdapter(mContext, R.layout.list_item_location_search, mCampusLocations);

        mSearchResultList.setAdapter(mLocationListAdapter);

        mSearchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Hides the keyboard before showing the map. getCurrentFocus can return null;
                    // any exception here is only logged, so the tap still goes on.
                    InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);

                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    }
                }catch (Exception e) {
                    Log.e("Aggie Mobile", "EXCEPTION : ", e);
                }
                
                if (mMap != null) {
                    // Removes the previous marker, so only the tapped location is marked.
                    mMap.clear();

                    mMapContainer.setVisibility(View.VISIBLE);
                    mSelectedCampusLocation = mLocationListAdapter.getItem(position);
                    // Zoom 17 for a chosen location, against 15 when the map first loads.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mSelectedCampusLocation.getLatLng(), 17));

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(mSelectedCampusLocation.getLatLng());
                    // Opens the info window at once. Its contents come from the adapter set in
                    // onMapReady.
                    mMap.addMarker(markerOptions)
                    .showInfoWindow();
                }
            }
        });

        mMapContainer = (LinearLayout) activity.findViewById(R.id.maps_search_map_container);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The map is requested only while mMap is null, but the fragment registers with
        // MainActivity on every onResume.
        if (mMap == null) {

            mSupportMapFragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;

                    // A null map leaves mMap null, so the next onResume requests it again.
                    if (mMap == null) {
                        Toast.makeText(mContext, R.string.error_cannot_load_map, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        LatLng location = null;

                        // A location already chosen is centered instead of the default campus
                        // point.
                        if (mSelectedCampusLocation != null) {
                            location = mSelectedCampusLocation.getLatLng();
                        }
                        else {
                            // center the map to the campus
                            location = new LatLng(38.536997, -121.749074);
                        }

                        Log.i("Aggie Mobile", "xxxxxxxxxx location --> " + location);

                        try {
                            // move the camera to the location
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));

                            // Both are set once per map. They read mSelectedCampusLocation each
                            // time they are invoked, not when they are set.
                            mMap.setInfoWindowAdapter(createInfoWindowAdapter());
                            mMap.setOnInfoWindowClickListener(createInfoClickListener());
                        }
                        catch (Exception e) {
                            Log.e("Aggie Mobile", "ERROR: exception : ", e);
                        }
                    }
                }
            });
        }

        // The cast requires the host to be MainActivity.
        MainActivity mainActivity = (MainActivity) mContext;
        mainActivity.setMapSearchFragment(this);
    }

    /**
     * getInfoWindow returns null, so the map keeps its default window frame and fills it with the
     * view from getInfoContents.
     */
    private GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                Activity activity = getActivity();
                LayoutInflater layoutInflater = activity.getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.map_info_window, null);

                TextView title = (TextView) view.findViewById(R.id.map_info_window_title);
                // Uses the selected location, which has the only marker because each tap clears
                // the map.
                title.setText(mSelectedCampusLocation.getName());

                ImageView image = (ImageView) view.findViewById(R.id.map_info_window_image);
                image.setImageResource(mSelectedCampusLocation.getIconResource());

                return view;
            }
        };
    }

    private GoogleMap.OnInfoWindowClickListener createInfoClickListener() {
        return new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                // Passes the location to CampusLocationInfoActivity as three string extras.
                Intent intent = new Intent(mContext, CampusLocationInfoActivity.class);
                intent.putExtra("location_name", mSelectedCampusLocation.getName());
                intent.putExtra("location_url", mSelectedCampusLocation.getUrl());
                intent.putExtra("location_lat_lng", mSelectedCampusLocation.getLatLngString());

                startActivity(intent);
            }
        };
    }

    /**
     * The flag says whether the server result should also be shown: true after a database miss or
     * error, false when stored data is already listed. In either case the result replaces the
     * stored locations.
     */
    private void loadLocations(final boolean isRetrievingLocationsFromServer) {
        // load the list of locations from the server
        LocationService.getInstance().getLocations(new CallbackAdapter<CampusLocation>() {
            @Override
            public void onSuccess(List<CampusLocation> items) {
                if (isRetrievingLocationsFromServer) {
                    // add the locations retrieved from the server to the list
                    mCampusLocations.addAll(items);
                    if (mLocationListAdapter != null) mLocationListAdapter.notifyDataSetChanged();
                }

                DbService.getInstance().getDataSource().replaceCampusLocations(items);
            }

            @Override
            public void onError() {
                // This message is shown whichever path made the request.
                Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();

                Log.e("Aggie Mobile", "ERROR: MapSearchFragment : onCreate : getLocations");
            }
        });
    }

    /**
     * A null or empty query shows the map and leaves the last list filter in place; any other
     * query hides the map and filters the list. Requires onActivityCreated to have run, since mMapContainer is
     * used unchecked.
     */
    public void filterSearchResults(String query) {
        if (query == null || "".equals(query)) {
            mMapContainer.setVisibility(View.VISIBLE);
        }
        else {
            mMapContainer.setVisibility(View.GONE);

            if (mLocationListAdapter != null) {
                Filter filter = mLocationListAdapter.getFilter();
                // Android's Filter runs the filtering on a worker thread and publishes the results
                // to the adapter afterwards.
                filter.filter(query);
            }
        }
    }
}
