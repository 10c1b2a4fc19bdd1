/*
 * Shows one bus stop: its direction, live arrival predictions, service messages, the scheduled
 * times at this stop, a map with a marker, and a button that toggles the stop as a favorite. The
 * stop and the trip JSON arrive in the arguments and are read in onCreate. onCreateView binds the
 * views and embeds a child map fragment. onActivityCreated then loads predictions once and builds
 * the strip of times. Between onStart and onStop a Timer reloads predictions every 20 seconds into
 * the same views.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.data.ListenerAdapter;
import edu.bramebex.mobile.aggie.feed.BusPredictions;
import edu.bramebex.mobile.aggie.feed.BusStop;
import edu.bramebex.mobile.aggie.service.BusService;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.TrackingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class BusStopDetailFragment extends Fragment {

    /**
     * Milliseconds between prediction refreshes while the fragment is started.
     */
    private static final int TIMER_PERIOD = 20000;
    /**
     * Milliseconds before the first timer refresh.
     */
    private static final int TIMER_DELAY = 20000;

    private BusStop mBusStop;
    /**
     * JSON array text in which each element is one trip object, keyed by stop id, whose value is
     * the time that trip reaches that stop.
     */
    private String mBusRouteTrips;
    private Context mContext;

    private TextView mDirection;
    private TextView mPredictions;
    private TextView mMessages;
    private Timer mTimer;

    private SupportMapFragment mSupportMapFragment;

    private LinearLayout mBusStopTimesContainer;
    private HorizontalScrollView mBusStopTimesScrollContainer;
    /**
     * Label of the first scheduled time later than now. It is the scroll target and stays null
     * when every time has already passed.
     */
    private TextView mCurrentTime;

    /**
     * Scrolls the strip so the first upcoming time sits at its left edge. When no time is
     * upcoming, nothing moves.
     */
    private void scrollToCurrentTime() {
        if (mCurrentTime != null) {
            // Defer the scroll to a later pass of the message loop
            Handler handler = new Handler();
            // Posting lets the pending layout pass place the newly added labels first. Read
            // straight away, getLeft could still be 0.
            handler.post(new Runnable() {
                public void run() {
                    mBusStopTimesScrollContainer.scrollTo(mCurrentTime.getLeft(), 0);
                }
            });
        }
    }

    /**
     * Requests predictions for this stop on its route from BusService and writes the answer into
     * the direction, prediction and message views. On error, all three show the not-available
     * text. It runs once from onActivityCreated and then from every timer tick.
     */
    private void loadPredictions() {
        BusService.getInstance().getBusPrediction(mBusStop.getRouteName(),
                mBusStop.getId(),
                new CallbackAdapter<BusPredictions>() {
                    @Override
                    public void onError() {
                        // An IllegalStateException raised here is logged instead of propagating
                        // out of the callback.
                        try {
                            Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
                            mPredictions.setText(R.string.bus_data_not_available);
                            mMessages.setText(R.string.bus_data_not_available);
                            mDirection.setText(R.string.bus_data_not_available);
                        } catch (IllegalStateException e) {
                            Log.e("Aggie Mobile", "EXCEPTION: ", e);
                        }
                    }

                    @Override
                    public void onItem(BusPredictions result) {
                        // Set direction
                        String direction = result.getDirection();
                        // A null or empty direction falls back to the not-available text.
                        if (direction == null || "".equals(direction)) {
                            mDirection.setText(R.string.bus_data_not_available);
                        } else {
                            mDirection.setText(direction);
                        }

                        // Set prediction
                        List<String> predictions = result.getPredictions();
                        // Each prediction gets an " m" suffix, and the values are joined by
                        // commas, so ["3", "12"] becomes "3 m, 12 m". The first value uses
                        // setText, which replaces the text left by the previous refresh; the rest
                        // are appended.
                        if (predictions.size() == 0) {
                            mPredictions.setText(R.string.bus_data_not_available);
                        } else {
                            for (int i = 0; i < predictions.size(); i++) {
                                if (i == 0) {
                                    mPredictions.setText(predictions.get(i) + " m");
                                } else {
                                    mPredictions.append(", " + predictions.get(i) + " m");
                                }
                            }
                        }

                        // Set message
                        List<String> messages = result.getMessages();
                        // Messages may be null. Each one is wrapped in a paragraph tag and
                        // rendered as HTML, so ["A", "B"] becomes "<p>A</p><p>B</p>" and shows as
                        // two separate paragraphs.
                        if (messages == null || messages.size() == 0) {
                            mMessages.setText(R.string.bus_data_not_available);
                        } else {
                            String text = "";
                            for (String message : messages) {
                                text += "<p>" + message + "</p>";
                            }

                            mMessages.setText(Html.fromHtml(text));
                        }
                    }
                });

    }

    /**
     * Collects this stop's time from each trip and adds one label per time to the horizontal
     * strip. It marks the first time later than now and scrolls to it. Labels are added without
     * clearing the container, so each call appends to what is already there.
     */
    private void populateBusTimes() {
        // Create a list of bus times
        List<String> busTimes = new ArrayList<>();

        try {
            JSONArray trips = new JSONArray(mBusRouteTrips);
            for (int i = 0; i < trips.length(); i++) {
                // optString returns "" when a trip has no entry for this stop, and the check below
                // then skips that trip.
                String curStopTime = trips.getJSONObject(i).optString(mBusStop.getId());

                if (!curStopTime.equals("")) {
                    busTimes.add(curStopTime);
                }
            }

        } catch (JSONException e) {
            // If the array itself fails to parse, the list stays empty. If a later element fails,
            // the times collected before it are kept.
            Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
        }

        // Populate the HorizontalScrollView with the bus times
        if (busTimes.size() == 0) {
            // With no times at all, a single not-available label fills the strip.
            TextView text = new TextView(mContext);
            text.setText(R.string.bus_data_not_available);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mBusStopTimesContainer.addView(text);
        } else {
            // Current time
            Calendar calendar = Calendar.getInstance();
            // Zero-padded 24-hour "HH:mm" text, so a plain string comparison with stop times in
            // the same form orders them by time of day.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String formattedTime = sdf.format(calendar.getTime());

            // Reset current time text view
            mCurrentTime = null;

            for (int i = 0; i < busTimes.size(); i++) {
                String curBusTime = busTimes.get(i);

                TextView text = new TextView(mContext);
                // Keeps only the first five characters, the hours and minutes, and adds a trailing
                // comma to every label but the last. A value "08:15:00" therefore shows as
                // "08:15,". Each time must be at least five characters long, or substring throws.
                String value = busTimes.size() - 1 > i ? curBusTime.substring(0, 5) + "," : curBusTime.substring(0, 5);
                text.setText(value);

                // Add margin between text views
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,     // Width
                        LinearLayout.LayoutParams.WRAP_CONTENT);    // Height
                // Right margin of 16 raw pixels between labels.
                lp.setMargins(0, 0, 16, 0);
                text.setLayoutParams(lp);

                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                mBusStopTimesContainer.addView(text);

                // Save this time if it occurs after the current time
                if (mCurrentTime == null) {
                    // The comparison is lexicographic. "08:14" against "08:15:00" is negative, so
                    // that label becomes the target. "08:15" against "08:15:00" is also negative,
                    // because the shorter prefix sorts first, so a bus due this minute still
                    // counts as upcoming. The null check above keeps only the first match.
                    if (formattedTime.compareTo(curBusTime) < 0) {
                        mCurrentTime = text;
                    }
                }
            }

            scrollToCurrentTime();
        }
    }

    /**
     * The stop and trip JSON travel in the arguments bundle. The keys must match those read back
     * in onCreate.
     */
    public static BusStopDetailFragment newInstance(String busTrips, BusStop busStop) {
        BusStopDetailFragment fragment = new BusStopDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("bus_stop", busStop);
        args.putString("bus_route_trips", busTrips);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each time the fragment starts, the map centres on the stop at zoom 18, hides the map
        // toolbar and adds a marker titled with the stop description, with its info window open.
        mSupportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // A null map gets only an error toast.
                if (map == null) {
                    Toast.makeText(mContext, R.string.error_cannot_load_map, Toast.LENGTH_SHORT).show();
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(mBusStop.getLatLng(), 18.0F));
                    map.getUiSettings().setMapToolbarEnabled(false);

                    MarkerOptions options = new MarkerOptions();
                    options.title(mBusStop.getDescription());
                    options.position(mBusStop.getLatLng());
                    map.addMarker(options).showInfoWindow();
                }
            }
        });

        TrackingService.getInstance().trackScreen("BusStopDetailFragment");

        // A new Timer is made on every call and cancelled and cleared in onStop. The two must stay
        // paired or an extra timer would keep refreshing.
        mTimer = new Timer();
        // java.util.Timer runs this task on its own background thread, not on the main thread.
        TimerTask predictionsTask = new TimerTask() {
            @Override
            public void run() {
                loadPredictions();
            }
        };
        // The first run waits TIMER_DELAY because onActivityCreated already loads predictions once.
        mTimer.schedule(predictionsTask, TIMER_DELAY, TIMER_PERIOD);
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancel stops any further runs, though a run already in progress finishes. purge drops
        // the cancelled task. Nulling the field lets the next onStart create a fresh timer.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already bound the views by this point. The prediction request is
        // asynchronous, while the time strip is built synchronously.
        loadPredictions();
        populateBusTimes();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the toasts and for building the time labels.
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve data from the bundles
        Bundle args = getArguments();
        // The keys must be the ones newInstance writes. The arguments are assumed to be present.
        mBusStop = args.getParcelable("bus_stop");
        mBusRouteTrips = args.getString("bus_route_trips");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bus_stop_detail, container, false);

        mDirection = (TextView) view.findViewById(R.id.bus_stop_direction);
        mDirection.setText(R.string.bus_data_loading);

        mPredictions = (TextView) view.findViewById(R.id.bus_stop_prediction);
        mPredictions.setText(R.string.bus_data_loading);

        mMessages = (TextView) view.findViewById(R.id.bus_stop_message);
        mMessages.setText(R.string.bus_data_loading);

        mBusStopTimesContainer = (LinearLayout) view.findViewById(R.id.bus_stop_times_container);
        mBusStopTimesScrollContainer = (HorizontalScrollView) view.findViewById(R.id.bus_stop_times_scroll_container);

        // The map fragment is created once and reused, and each newly built view gets it placed
        // into its container again.
        if (mSupportMapFragment == null) {
            mSupportMapFragment = SupportMapFragment.newInstance();
        }

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.bus_stop_map_container, mSupportMapFragment);
        fragmentTransaction.commit();

        final Button favoriteButton = (Button) view.findViewById(R.id.bus_stop_favorite_button);
        // The favorite state loads asynchronously. Until the answer arrives, the button keeps
        // whatever text the layout gives it.
        BusService.getInstance().isBusStopFavorite(mBusStop, new ListenerAdapter<Boolean>() {
            @Override
            public void onError() {
                Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
                Log.e("Aggie Mobile", "ERROR: BusService.getInstance().isBusStopFavorite");
            }

            @Override
            public void onItemLoaded(Boolean isFavorite) {
                favoriteButton.setText(isFavorite ? R.string.bus_remove_from_favorites : R.string.bus_add_to_favorites);
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's text is the state. If it reads "add", the stop is saved and the
                // text switches to "remove". If it reads "remove", the stop is deleted and the
                // text switches back. If it matches neither string, the click does nothing.
                if (getString(R.string.bus_add_to_favorites).equals(favoriteButton.getText().toString())) {
                    BusService.getInstance().saveBusStopFavorite(mBusStop, new ListenerAdapter<BusStop>() {
                        @Override
                        public void onError() {
                            Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
                            Log.e("Aggie Mobile", "BusService.getInstance().saveBusStopFavorite");
                        }

                        @Override
                        public void onItemLoaded(BusStop busStop) {
                            // An IllegalStateException from updating the button is logged rather
                            // than thrown.
                            try {
                                favoriteButton.setText(R.string.bus_remove_from_favorites);
                            } catch (IllegalStateException e) {
                                Log.e("Aggie Mobile", "EXCEPTION : ", e);
                            }
                        }
                    });

                    // The event is tracked as soon as the button is tapped, before the save
                    // finishes and whether or not it succeeds.
                    TrackingService.getInstance().trackEvent("BusStopDetailFragment", "button", "add_to_favorites");
                } else if (getString(R.string.bus_remove_from_favorites).equals(favoriteButton.getText().toString())) {
                    BusService.getInstance().removeBusStopFavorite(mBusStop, new ListenerAdapter<BusStop>() {
                        @Override
                        public void onError() {
                            Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
                            Log.e("Aggie Mobile", "BusService.getInstance().removeBusStopFavorite");
                        }

                        @Override
                        public void onItemLoaded(BusStop busStop) {
                            favoriteButton.setText(R.string.bus_add_to_favorites);
                        }
                    });

                    TrackingService.getInstance().trackEvent("BusStopDetailFragment", "button", "remove_from_favorites");
                }
            }
        });

        return view;
    }
}
