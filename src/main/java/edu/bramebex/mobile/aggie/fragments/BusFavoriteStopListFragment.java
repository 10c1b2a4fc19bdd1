/*
 * Lists the user's favourite bus stops, opens a stop's schedule on tap and deletes a favourite
 * from a long-press menu. onCreate creates the backing list, and onResume refills it from
 * BusService each time the fragment comes back. The adapter built on the first load wraps that
 * same list, so later loads only notify it. A tap runs three chained BusService calls (route,
 * current service id, then that service's trips) before BusStopDetailActivity starts.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.BusStopDetailActivity;
import edu.bramebex.mobile.aggie.adapter.BusStopAdapter;
import edu.bramebex.mobile.aggie.data.ListenerAdapter;
import edu.bramebex.mobile.aggie.feed.BusStop;
import edu.bramebex.mobile.aggie.feed.BusRoute;
import edu.bramebex.mobile.aggie.service.TrackingService;
import edu.bramebex.mobile.aggie.service.BusService;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BusFavoriteStopListFragment extends ListFragment {

  private Context mContext;

  /**
   * Created once in onCreate and handed to the adapter; it is cleared and refilled in place rather
   * than replaced, so the adapter always holds the current data.
   */
  private List<BusStop> mFavoriteBusStops;
  /**
   * Stays null until the first successful load, which is also when the first rows appear.
   */
  private BusStopAdapter mBusFavoriteStopsAdapter;

  public static BusFavoriteStopListFragment newInstance() {
    BusFavoriteStopListFragment fragment = new BusFavoriteStopListFragment();
    return fragment;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Favourites are requested each time onResume runs. The same list and adapter are reused across
    // runs.
    BusService.getInstance()
        .getFavoriteBusStops(
            new ListenerAdapter<BusStop>() {
              @Override
              public void onItemsLoaded(List<BusStop> busStops) {
                // Clearing before adding means an empty result empties the list, and the list's
                // empty text is shown instead.
                mFavoriteBusStops.clear();
                mFavoriteBusStops.addAll(busStops);

                // The adapter is built only once; later loads just notify it, because it already
                // holds mFavoriteBusStops.
                if (mBusFavoriteStopsAdapter == null) {
                  mBusFavoriteStopsAdapter =
                      new BusStopAdapter(
                          mContext, R.layout.list_item_bus_stop, mFavoriteBusStops);
                  setListAdapter(mBusFavoriteStopsAdapter);
                } else {
                  mBusFavoriteStopsAdapter.notifyDataSetChanged();
                }
              }

              @Override
              public void onError() {
                Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
                Log.e(
                    "Aggie Mobile",
                    "ERROR: BusService.getInstance().getFavoriteBusStops");
              }
            });
  }

  @Override
  public void onStart() {
    super.onStart();
    TrackingService.getInstance().trackScreen("BusFavoriteStopListFragment");
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Declared final because the nested callbacks below read it when they put it into the intent.
    final BusStop stop = (BusStop) getListAdapter().getItem(position);
    BusService.getInstance()
        .getBusRoute(
            stop.getRouteName(),
            new CallbackAdapter<BusRoute>() {
              @Override
              public void onError() {
                Toast.makeText(getActivity(), R.string.error_cannot_load_bus_data, Toast.LENGTH_SHORT).show();
                Log.e(
                    "Aggie Mobile", "ERROR: BusService.getInstance().getBusRoute");
              }

              @Override
              public void onItem(final BusRoute route) {
                // The route's service names are passed so BusService can pick the one in effect
                // now; its answer selects which trips are shown.
                BusService.getInstance()
                    .getCurrentServiceId(
                        route.getServices().names(),
                        new CallbackAdapter<String>() {
                          @Override
                          public void onError() {
                            Toast.makeText(getActivity(), R.string.error_cannot_load_bus_data, Toast.LENGTH_SHORT).show();
                            Log.e(
                                "Aggie Mobile", "ERROR: BusService.getInstance().getCurrentServiceId");
                          }

                          @Override
                          public void onItem(String currentServiceId) {
                            try {
                              // An empty id means no service was chosen, so the first key of the
                              // route's services is used. If the route has no services at all,
                              // next() throws NoSuchElementException, which the catch below turns
                              // into the same error toast as a bad JSON shape.
                              if (currentServiceId.equals("")) {
                                currentServiceId = route.getServices().keys().next();
                              }
                              JSONObject serviceObjects =
                                  route.getServices().getJSONObject(currentServiceId);
                              Intent intent =
                                  new Intent(
                                      mContext, BusStopDetailActivity.class);
                              // The detail activity receives the stop itself plus the chosen
                              // service's trips as a JSON string.
                              intent.putExtra("bus_stop", stop);
                              intent.putExtra(
                                  "bus_route_trips",
                                  serviceObjects.getJSONArray("trips").toString());
                              startActivity(intent);
                            } catch (JSONException | java.util.NoSuchElementException e) {
                              Toast.makeText(getActivity(), R.string.error_cannot_load_bus_data, Toast.LENGTH_SHORT).show();
                              Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
                            }
                          }
                        });
              }
            });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Registering the list is what makes a long press on a row call onCreateContextMenu and then
    // onContextItemSelected.
    registerForContextMenu(getListView());
    getListView().setBackgroundColor(Color.parseColor("#ffffff"));
    setEmptyText(getString(R.string.bus_favorite_stop_list_empty));
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    mContext = context;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu info carries the position of the long-pressed row, which is used to find the stop
    // in the adapter.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    switch (item.getItemId()) {
      case R.id.delete_favorite_bus_stop:
        // Only the delete item is handled here; any other item goes straight to the superclass.
        BusStop stop = mBusFavoriteStopsAdapter.getItem(info.position);
        BusService.getInstance()
            .removeBusStopFavorite(
                stop,
                new ListenerAdapter<BusStop>() {

                  @Override
                  public void onError() {
                    Toast.makeText(
                            mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT)
                        .show();
                    Log.e(
                        "Aggie Mobile",
                        "ERROR: BusService.getInstance().removeBusStopFavorite");
                  }

                  @Override
                  public void onItemLoaded(BusStop item) {
                    // The deleted stop is removed from the adapter locally, and the favourites are
                    // not reloaded.
                    mBusFavoriteStopsAdapter.remove(stop);
                    mBusFavoriteStopsAdapter.notifyDataSetChanged();
                  }
                });
    }

    // The superclass result is returned for every item, including delete.
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created here, before onResume's first load, because the load callback clears and fills this
    // list.
    mFavoriteBusStops = new ArrayList<>();
  }

  @Override
  public void onCreateContextMenu(
      ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);

    MenuInflater inflater = getActivity().getMenuInflater();
    // The inflated menu holds the delete item that onContextItemSelected handles.
    inflater.inflate(R.menu.bus_favorite_stop_list, menu);
  }
}
