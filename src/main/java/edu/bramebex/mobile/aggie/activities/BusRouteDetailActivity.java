/*
 * Shows one bus route on a map. onCreate takes the route id from the intent, and loadBusRoute
 * fetches the route, picks the service for now and fetches its stops. showRouteOnMap then draws
 * the paths, stop markers and live vehicle markers. mMap, mBusRoute and mTimer are shared by the
 * async callbacks. mMap stays null until the map is ready, which keeps refreshVehicleMarkers idle.
 * The Timer that repeats the refresh runs only between start and stop. Tapping a stop marker's
 * info window opens BusStopDetailActivity with that stop and the service's trips.
 */
package edu.bramebex.mobile.aggie.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.BusRoute;
import edu.bramebex.mobile.aggie.feed.BusStop;
import edu.bramebex.mobile.aggie.feed.VehicleLocation;
import edu.bramebex.mobile.aggie.service.BusService;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.TrackingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BusRouteDetailActivity extends AppCompatActivity {

    /**
     * Timer.schedule reads both as milliseconds, and the scheduled refreshes run on the Timer's
     * own background thread, not the main thread.
     */
    private static final int TIMER_DELAY = 1000 * 20;   // milliseconds
    private static final int TIMER_PERIOD = 1000 * 20;  // milliseconds

    private GoogleMap mMap;
    private BusRoute mBusRoute;
    private Timer mTimer;

    /**
     * Key is a stop marker's getId(), value is that stop's index in the route's stop list; vehicle
     * markers are never added, which is how the click listener tells the two apart.
     */
    private Map<String, Integer> mMarkerStopMap = new HashMap<>();
    /**
     * Vehicle markers now on the map; the whole set is replaced on each successful refresh.
     */
    private List<Marker> mNextBusVehicleMarkers = new ArrayList<>();

    /**
     * mMap is assigned only after loadBusRoute has stored mBusRoute, so the route name is
     * available whenever the null check passes.
     */
    private void refreshVehicleMarkers() {
        if (mMap != null) {
            BusService.getInstance().fetchVehicleLocations(mBusRoute.getName(), null, new CallbackAdapter<VehicleLocation>() {
                @Override
                public void onSuccess(List<VehicleLocation> vehicles) {
                    // Remove existing markers
                    for (Marker marker : mNextBusVehicleMarkers) {
                        // Old markers are removed before the new ones are added, so a vehicle
                        // never shows twice; on error the previous markers stay in place.
                        marker.remove();
                    }
                    // Clearing the list after removal keeps it matched to what is on the map.
                    mNextBusVehicleMarkers.clear();

                    // Add markers for current vehicle locations
                    for (VehicleLocation vehicle : vehicles) {
                        // Keeping each returned Marker is what lets the next refresh remove it.
                        mNextBusVehicleMarkers.add(
                                mMap.addMarker(vehicle.createMarkerOptions())
                        );
                    }
                }

                @Override
                public void onError() {
                    Toast.makeText(BusRouteDetailActivity.this, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
                    Log.e("Aggie Mobile", "ERROR: BusService.getInstance().getVehicleLocation");
                }
            });
        }
    }

    /**
     * Chain: route, then today's service, then stops, then map. A failure at any step stops the
     * chain; a route without services shows the error.
     */
    private void loadBusRoute(String routeId) {
        BusService.getInstance().getBusRoute(routeId, new CallbackAdapter<BusRoute>() {
            @Override
            public void onItem(BusRoute busRoute) {
                mBusRoute = busRoute;

                // update toolbar title
                setTitle(getString(R.string.bus_line) + " " + mBusRoute.getName());

                // fetch bus stop list and open it on map
                if(mBusRoute.getServices().names() != null)
                {
                    // The service names go to BusService, and the answer is either the id that
                    // applies now or an empty string, handled below.
                    BusService.getInstance().getCurrentServiceId(mBusRoute.getServices().names(), new CallbackAdapter<String>() {
                        @Override
                        public void onItem(String currentServiceId) {
                            List<String> stopIds = new ArrayList<String>();

                            try {
                                final String serviceId;
                                // An empty id falls back to the first key the services iterator
                                // yields, so the route still shows when no service matches now.
                                if (currentServiceId.equals("")) {
                                    Iterator<?> keys = mBusRoute.getServices().keys();
                                    serviceId = (String) keys.next();
                                } else {
                                    serviceId = currentServiceId;
                                }

                                // getJSONObject and getJSONArray throw JSONException for a missing
                                // or wrongly typed key; the catch below then only logs, so no
                                // stops are fetched, no map is shown and no toast appears.
                                final JSONObject service =  mBusRoute.getServices().getJSONObject(serviceId);
                                // Stop ids keep the array's order and any duplicates;
                                // fetchStopsByIds receives them in that order.
                                for(int i=0; i < service.getJSONArray("stops").length(); i++) {
                                    String stopId = service.getJSONArray("stops").getString(i);

                                    // strip the "_ar" tag from stop ids
                                    if (stopId.contains("_ar")) {
                                        // replace removes every "_ar" in the id, e.g. "123_ar"
                                        // becomes "123".
                                        stopId = stopId.replace("_ar", "");
                                    }

                                    stopIds.add(stopId);
                                }

                                BusService.getInstance().fetchStopsByIds(stopIds, new CallbackAdapter<BusStop>() {
                                    @Override
                                    public void onSuccess(List<BusStop> busStops) {
                                        // setStops runs before showRouteOnMap, which later reads
                                        // getStopMarkers() and getStop(index) from this route.
                                        mBusRoute.setStops(busStops);
                                        // show route on map
                                        try {
                                            // The trips array travels on as JSON text and ends up
                                            // in the "bus_route_trips" extra of the stop screen; a
                                            // missing "trips" key only logs, and the map is never
                                            // shown.
                                            showRouteOnMap(service.getJSONArray("trips").toString(), serviceId);
                                        }
                                        catch (JSONException e) {
                                            Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        Toast.makeText(BusRouteDetailActivity.this, R.string.error_cannot_load_bus_data, Toast.LENGTH_SHORT).show();
                                        Log.e("Aggie Mobile", "ERROR: BusService.getInstance().getBusStops");
                                    }
                                });
                            }
                            catch (JSONException e) {
                                Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
                            }
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(BusRouteDetailActivity.this, R.string.error_cannot_load_bus_data, Toast.LENGTH_SHORT).show();
                            Log.e("Aggie Mobile", "ERROR: BusService.getInstance().getCurrentServiceId");
                        }
                    });
                }
                else {
                    Toast.makeText(BusRouteDetailActivity.this, R.string.error_cannot_load_bus_data, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                Toast.makeText(BusRouteDetailActivity.this, R.string.error_cannot_load_bus_data, Toast.LENGTH_SHORT).show();
                Log.e("Aggie Mobile", "ERROR: BusService.getInstance().getBusRoute");
            }
        });
    }

    /**
     * The map is set up only on the first call. A call while the screen is started starts the
     * Timer, unless one runs already; onStop cancels it and onStart starts it again.
     */
    public void showRouteOnMap(final String trips, final String serviceId) {
        // Initialize map
        if (mMap == null) {
            // The map fragment in the layout must be a SupportMapFragment, or this cast throws
            // ClassCastException.
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);

            // Async load google maps
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Once mMap is set, refreshVehicleMarkers stops returning early and onStart
                    // can restart the Timer.
                    mMap = googleMap;

                    if (mMap != null) {
                        // Move camera to bus route bounds
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        // Fits the route bounds for this service into the full display size with
                        // 100 px padding. A service without a shape has no bounds.
                        LatLngBounds bounds = mBusRoute.getBounds(serviceId);
                        if (bounds != null) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                                    displaymetrics.widthPixels,
                                    displaymetrics.heightPixels,
                                    100));
                        }

                        // set info window action for current bus route map
                        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                // Vehicle markers are not in mMarkerStopMap, so tapping one only
                                // records a tracking event.
                                if (mMarkerStopMap.containsKey(marker.getId())) {
                                    // The stored index i points to the same stop whose
                                    // MarkerOptions sat at position i of getStopMarkers(); setting
                                    // the route name lets the stop screen put the line in its
                                    // title.
                                    BusStop busStop = mBusRoute.getStop(mMarkerStopMap.get(marker.getId()));
                                    busStop.setRouteName(mBusRoute.getName());
                                    Intent intent = new Intent(BusRouteDetailActivity.this, BusStopDetailActivity.class);
                                    intent.putExtra("bus_stop", busStop);
                                    intent.putExtra("bus_route_trips", trips);
                                    startActivity(intent);
                                    TrackingService.getInstance().trackEvent("BusRouteDetailActivity", "onInfoWindowClick", "bus_stop");
                                } else {
                                    TrackingService.getInstance().trackEvent("BusRouteDetailActivity", "onInfoWindowClick", "bus_current_location");
                                }
                            }
                        });

                        // add line paths to map
                        for (PolylineOptions polyline : mBusRoute.getPaths(serviceId)) {
                            // The AND keeps the RGB bits and lowers alpha from 0xFF to 0x55:
                            // 0xFFFF0000 & 0x55FFFFFF = 0x55FF0000, a red at about one third
                            // opacity.
                            polyline.color(Color.RED & 0x55FFFFFF);
                            mMap.addPolyline(polyline);
                        }

                        // add stop markers to map
                        List<MarkerOptions> stopMarkers = mBusRoute.getStopMarkers();
                        // Marker i is created from stopMarkers.get(i), which keeps the
                        // marker-to-index entries in line with the stop list.
                        for (int i = 0; i < stopMarkers.size(); i++) {
                            Marker busStopMarker = mMap
                                    .addMarker(stopMarkers.get(i));

                            // Keyed by the marker's getId() value so the click listener can map a
                            // marker back to its stop index.
                            mMarkerStopMap.put(busStopMarker.getId(), i);
                        }

                        // add initial vehicle markers right away
                        refreshVehicleMarkers();
                    } else {
                        Toast.makeText(BusRouteDetailActivity.this, R.string.error_cannot_load_map, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Delay and period are both 20 s, so vehicles first appear from the direct refresh in
        // onMapReady. A screen left before the route loaded gets its Timer in onStart.
        if (mTimer == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // schedule with a period runs with fixed delay, so a late run pushes the following
            // ones back instead of bunching them.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshVehicleMarkers();
                }
            }, TIMER_DELAY, TIMER_PERIOD);
        }

        // The screen is tracked each time the route finishes loading, not on every start.
        TrackingService.getInstance().trackScreen("BusRouteDetailActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_line_detail);

        // The "bus_route_name" extra is passed to loadBusRoute and from there to getBusRoute as
        // the route id.
        String busRouteName = getIntent().getExtras().getString("bus_route_name");
        loadBusRoute(busRouteName);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up ends this activity and returns to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Back on this screen, as from a stop's screen, the vehicles refresh again once the route
        // is on the map.
        if (mTimer == null && mMap != null) {
            // A non-null mMap means showRouteOnMap has already run, so this only restarts
            // refreshes cancelled by onStop.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshVehicleMarkers();
                }
            }, TIMER_DELAY, TIMER_PERIOD);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mTimer != null) {
            // cancel stops any further runs and purge drops them from the queue. A cancelled Timer
            // cannot schedule again, so the field is nulled and a new Timer is made on the next
            // start.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
}
