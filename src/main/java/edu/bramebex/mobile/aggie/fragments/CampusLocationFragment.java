/*
 * Shows a campus location's name and web link, plus two buttons that open walking or driving
 * directions in the maps app. The route starts from the device's last known position. A
 * GoogleApiClient built in onCreate connects in onStart and disconnects in onStop. Once connected,
 * it reads the last location if a location permission is granted and enables both buttons; a
 * failed or suspended connection disables them. The start point is read at the moment a button is
 * tapped, so it reflects the latest position received.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;
import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.api.GoogleApiClient;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.service.TrackingService;

public class CampusLocationFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    private String mName;
    private String mUrl;
    /**
     * The destination text, passed unchanged as the daddr value of the directions address.
     */
    private String mLatLng;
    private Context mContext;
    /**
     * The last known position. It stays null until onConnected or onLocationChanged supplies one.
     */
    private Location mLocation;
    private GoogleApiClient mGoogleApiClient;
    private Button mWalkingDirection;
    private Button mDrivingDirection;

    /**
     * Formats the position as "lat,lng", so 10.5 and -20.25 give "10.5,-20.25". With no position
     * it returns an empty string, which leaves the start point blank.
     */
    private String getLocationString() {
        if (mLocation != null) {
            String curLat = String.valueOf(mLocation.getLatitude());
            String curLng = String.valueOf(mLocation.getLongitude());
            return curLat + "," + curLng;
        } else {
            return "";
        }
    }

    public static CampusLocationFragment newInstance(String name, String url, String latLng) {
        CampusLocationFragment fragment = new CampusLocationFragment();
        Bundle args = new Bundle();
        args.putString("location_name", name);
        args.putString("location_url", url);
        args.putString("location_lat_lng", latLng);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackingService.getInstance().trackScreen("CampusLocationInfoFragment");
        // Connect the client.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        // Disconnect the client.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null update is ignored, so the previous position is kept.
        if (location != null) {
            mLocation = location;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Disable navigation buttons while not connected
        if (mWalkingDirection != null && mDrivingDirection != null) {
            mWalkingDirection.setEnabled(false);
            mDrivingDirection.setEnabled(false);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Disable navigation buttons while not connected
        if (mWalkingDirection != null && mDrivingDirection != null) {
            mWalkingDirection.setEnabled(false);
            mDrivingDirection.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        mName = bundle.getString("location_name");
        mUrl = bundle.getString("location_url");
        mLatLng = bundle.getString("location_lat_lng");

        // The client is built once here. onStart and onStop run the connect and disconnect calls on it
        // every time, so it must exist before onStart.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
        builder.addApi(com.google.android.gms.location.LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        mGoogleApiClient = builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campus_location_info, container, false);

        // Set location name
        TextView name = view.findViewById(R.id.campus_location_name);
        name.setText(mName);

        // Set location url
        TextView url = view.findViewById(R.id.campus_location_url);
        // A non-empty address is rendered as an anchor, and LinkMovementMethod makes it tappable.
        // Otherwise the not-available text is shown.
        if (mUrl != null && !"".equals(mUrl)) {
            String link = "<a href='" + mUrl + "'>" + mUrl + "</a>";
            url.setText(Html.fromHtml(link));
            url.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            url.setText(getString(R.string.maps_location_info_data_not_available));
        }

        // Create direction button listeners
        mWalkingDirection = view.findViewById(R.id.campus_location_direction_walking);
        mDrivingDirection = view.findViewById(R.id.campus_location_direction_driving);
        mWalkingDirection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // dirflg=w requests walking directions, and the driving button below uses
                // dirflg=d. setClassName sends the intent straight to the maps activity.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + getLocationString() + "&" + "daddr=" + mLatLng + "&" + "t=m&dirflg=w"));
                intent.addFlags(0);
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            }
        });

        mDrivingDirection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + getLocationString() + "&" + "daddr=" + mLatLng + "&" + "t=m&dirflg=d"));
                intent.addFlags(0);
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Either fine or coarse permission is enough. Without one, mLocation keeps whatever value
        // it already had.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        // The same null guard applies as in the failure callbacks, since the views may not exist
        // yet.
        if (mWalkingDirection != null && mDrivingDirection != null) {
            mWalkingDirection.setEnabled(true);
            mDrivingDirection.setEnabled(true);
        }
    }
}
