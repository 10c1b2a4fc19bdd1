/*
 * Lists bus routes, taking them from BusService's cache when the last cache is under 24 hours old
 * and otherwise fetching them from the network and caching them again. onCreate creates the
 * backing list and calls loadBusRoutes, which chooses cache or network, and both paths end in
 * showBusRoutes. The network path parses routes from the feed, stores routes, services and stops
 * in BusService, and records a timestamp that the next loadBusRoutes compares against. A tapped
 * route opens its detail screen, or a notice if it has no services.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.BusRouteDetailActivity;
import edu.bramebex.mobile.aggie.adapter.BusRouteAdapter;
import edu.bramebex.mobile.aggie.feed.BusRoute;
import edu.bramebex.mobile.aggie.service.TrackingService;
import edu.bramebex.mobile.aggie.service.BusService;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.PreferenceService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BusRouteListFragment extends ListFragment {

  private Context mContext;

  private List<BusRoute> mBusRoutes;
  private BusRouteAdapter mBusRouteListAdapter;

  private void fetchBusRoutes() {
    BusService.getInstance()
        .getBusRouteList(
            new CallbackAdapter<JSONObject>() {
              @Override
              public void onError() {
                Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
                Log.e(
                    "Aggie Mobile",
                    "ERROR: BusRouteListFragment : onCreate : getBusRouteList");
              }

              @Override
              public void onItem(JSONObject json) {
                List<BusRoute> busRoutes;
                JSONObject busRoutesJSON;
                JSONObject servicesJSON;
                JSONObject stopsJSON;

                busRoutes = new ArrayList<BusRoute>();
                busRoutesJSON = null;
                stopsJSON = null;
                servicesJSON = null;

                try {
                  // The feed must hold "routes", "services" and "stops" objects; each route entry
                  // is keyed by its id and gives a name, a color and its own services.
                  busRoutesJSON = json.getJSONObject("routes");
                  servicesJSON = json.getJSONObject("services");
                  stopsJSON = json.getJSONObject("stops");

                  for (int index = 0; index < busRoutesJSON.length(); index++) {
                    String id = busRoutesJSON.names().getString(index);
                    String name = busRoutesJSON.getJSONObject(id).getString("name");
                    String color = busRoutesJSON.getJSONObject(id).getString("color");
                    JSONObject services =
                        busRoutesJSON.getJSONObject(id).getJSONObject("services");

                    busRoutes.add(new BusRoute(id, name, color, services));
                  }
                } catch (JSONException e) {
                  Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
                }

                showBusRoutes(busRoutes);

                BusService.getInstance().cacheBusRoutes(busRoutes);
                BusService.getInstance().cacheBusServices(servicesJSON);
                BusService.getInstance().cacheBusStops(stopsJSON);
                // The timestamp is written after every network response, even when parsing stopped
                // early, and decides whether the next load uses the cache.
                PreferenceService.getInstance().getPreferences().edit().putLong("bus_last_cached_date", new Date().getTime()).apply();
              }
            });
  }

  private void loadBusRoutes() {
    Date lastCachedDate;
    boolean expired24Houred;

    // A missing timestamp reads as 0, the epoch, so the first run always counts as expired and
    // fetches from the network.
    lastCachedDate = new Date(PreferenceService.getInstance().getPreferences().getLong("bus_last_cached_date", 0));
    expired24Houred =
        86400000L < Math.abs((new Date().getTime() - lastCachedDate.getTime()));
    if (!expired24Houred) {
      BusService.getInstance()
          .getAllBusRoutes(
              new CallbackAdapter<BusRoute>() {
                @Override
                public void onError() {
                  // A cache error falls back to the network, as an empty cache does.
                  Log.e(
                      "Aggie Mobile",
                      "ERROR: BusService.getInstance().getAllBusRoutes : onError");
                  fetchBusRoutes();
                }

                @Override
                public void onSuccess(List<BusRoute> items) {
                  // A null or empty cache falls back to the network fetch, the same as a stale
                  // one.
                  if ((null != items) && (0 < items.size())) {
                    showBusRoutes(items);
                  } else {
                    fetchBusRoutes();
                  }
                }
              });
    } else {
      fetchBusRoutes();
    }
  }

  public static BusRouteListFragment newInstance() {
    BusRouteListFragment fragment = new BusRouteListFragment();
    return fragment;
  }

  /**
   * Clears and refills the list the adapter wraps, so every call after the first only needs
   * notifyDataSetChanged; an empty list leaves the empty text showing.
   */
  private void showBusRoutes(List<BusRoute> items) {
    mBusRoutes.clear();
    mBusRoutes.addAll(items);
    if (mBusRouteListAdapter == null) {
      mBusRouteListAdapter =
          new BusRouteAdapter(mContext, R.layout.list_item_bus_line, mBusRoutes);

      setListAdapter(mBusRouteListAdapter);
    } else {
      mBusRouteListAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    TrackingService.getInstance().trackScreen("BusRouteListFragment");
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    BusRoute selectedRoute;

    selectedRoute = (BusRoute) getListAdapter().getItem(position);
    // A route with no services gets a not-in-service dialog instead of the detail screen; only the
    // route name is passed to the detail activity.
    if (0 < selectedRoute.getServices().length()) {
      Intent intent = new Intent(mContext, BusRouteDetailActivity.class);
      intent.putExtra("bus_route_name", selectedRoute.getName());
      startActivity(intent);
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      String message = selectedRoute.getName() + " " + getString(R.string.bus_line_not_in_service);
      builder.setMessage(message).setTitle(R.string.bus_service_notice).setIcon(R.drawable.trailhead);
      builder.create().show();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setEmptyText(getString(R.string.bus_lines_empty));
    getListView().setBackgroundColor(Color.parseColor("#ffffff"));
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    mContext = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The list has to exist before loadBusRoutes, because a cached result can call showBusRoutes,
    // which clears it.
    mBusRoutes = new ArrayList<BusRoute>();
    // Loading starts in onCreate, so it runs once per fragment instance, unlike the favourites
    // list, which reloads on every resume.
    loadBusRoutes();
  }
}
