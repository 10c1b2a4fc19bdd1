/*
 * Shows one parking lot's name, description and permits sorted by ParkingLot. The lot arrives as a
 * JSON string in the arguments, is parsed into mParkingLot in onCreate, and is read by
 * onCreateView to fill the views. The permit list is for display only.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.ParkingLot;
import edu.bramebex.mobile.aggie.service.TrackingService;

/**
 * {@link Fragment} to display the parking lot details
 */
public class ParkingLotFragment extends Fragment {

    private Context mContext = null;

    /**
     * Built in onCreate from the arguments. It stays null if the JSON fails to parse.
     */
    private ParkingLot mParkingLot = null;

    /**
     * The parking lot travels as a JSON string in the arguments and is parsed in onCreate, so it is
     * rebuilt after recreation.
     */
    public static ParkingLotFragment newInstance(String parkingLotData) {
        ParkingLotFragment fragment = new ParkingLotFragment();
        Bundle args = new Bundle();
        args.putString("parking_lot_data", parkingLotData);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Logs this screen with the tracking service each time the fragment starts.
        TrackingService.getInstance().trackScreen("ParkingLotFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        try {
            JSONObject parkingLotObject = new JSONObject(bundle.getString("parking_lot_data"));
            mParkingLot = new ParkingLot(parkingLotObject);
        }
        catch (JSONException e) {
            // A parse failure is only logged.
            Log.e("Aggie Mobile", "ERROR : Exception : ", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the parking lot layout
        View view =  inflater.inflate(R.layout.fragment_parking_lot, container, false);

        // display the parking lot details

        //  name
        TextView parkingLotName = (TextView) view.findViewById(R.id.parking_lot_name);
        parkingLotName.setText(mParkingLot.getName());

        //  location
        TextView parkingLotLocation = (TextView) view.findViewById(R.id.parking_lot_location);
        parkingLotLocation.setText(mParkingLot.getDescription());

        //  permit types
        ListView permitTypes = (ListView) view.findViewById(R.id.parking_lot_permits);

        // Shows one permit per row using the platform's simple list item layout.
        ArrayAdapter<String> permitTypesAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_list_item_1, android.R.id.text1,
                mParkingLot.getSortedPermits());
        permitTypes.setAdapter(permitTypesAdapter);

        // Together these make the permit list display-only, so its rows do not react to taps.
        permitTypes.setClickable(false);
        permitTypes.setEnabled(false);

        return view;
    }
}
