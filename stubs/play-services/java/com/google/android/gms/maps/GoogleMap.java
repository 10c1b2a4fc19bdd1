// Stand-in for Google Play services' maps GoogleMap: holds the app's markers, polylines and camera and lists them as plain rows.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map without tiles. It keeps what the app gives it and, while its {@link SupportMapFragment} has
 * a view, lists it there: one line with the camera target, then one row per marker showing its
 * title (or its position when untitled). A tap on a marker's row stands for a tap on the marker's
 * info window: the info window is shown under the row and the info window click listener is told.
 */
public final class GoogleMap {

    /**
     * Builds the view of a marker's info window: getInfoWindow for the whole window, else
     * getInfoContents for its contents; when both return null the default window shows the title.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /**
     * Told when a marker's info window is tapped.
     */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Map<String, Marker> mMarkers = new LinkedHashMap<>();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraUpdate mCamera;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private int mNextMarkerId;

    /**
     * The marker whose info window is shown, or null.
     */
    private Marker mInfoWindowMarker;

    private final int[] mPadding = new int[4];

    /**
     * The list in the fragment's view, or null while the fragment has no view.
     */
    private LinearLayout mRows;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        final String id = "m" + mNextMarkerId++;
        Marker marker = new Marker(id, options, new Runnable() {
            @Override
            public void run() {
                if (mMarkers.remove(id) == mInfoWindowMarker) {
                    mInfoWindowMarker = null;
                }
                showRows();
            }
        }, new Runnable() {
            @Override
            public void run() {
                showInfoWindow(mMarkers.get(id), false);
            }
        });
        mMarkers.put(id, marker);
        showRows();
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    /**
     * Removes all markers and polylines.
     */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mInfoWindowMarker = null;
        showRows();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
        showRows();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /**
     * Pads the list, e.g. to keep its last rows clear of views laid over the map.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
        showRows();
    }

    /**
     * Called by the fragment with the list of its new view, and with null when the view goes.
     */
    void setRows(LinearLayout rows) {
        mRows = rows;
        showRows();
    }

    /**
     * Shows the info window of a marker still on the map; when clicked, also tells the listener.
     */
    private void showInfoWindow(Marker marker, boolean clicked) {
        if (marker == null) {
            return;
        }
        mInfoWindowMarker = marker;
        showRows();
        if (clicked && mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * Rebuilds the list, if there is one, from the camera and the markers.
     */
    private void showRows() {
        if (mRows == null) {
            return;
        }
        mRows.removeAllViews();
        mRows.setPadding(mPadding[0], mPadding[1], mPadding[2], mPadding[3]);
        addRow(mCamera != null ? "Camera: " + mCamera.mDescription : "Camera: not moved");
        for (final Marker marker : mMarkers.values()) {
            TextView row = addRow(marker.getTitle() != null ? marker.getTitle() : String.valueOf(marker.getPosition()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInfoWindow(marker, true);
                }
            });
            if (marker == mInfoWindowMarker) {
                View infoWindow = makeInfoWindow(marker);
                if (infoWindow != null) {
                    mRows.addView(infoWindow);
                }
            }
        }
    }

    private TextView addRow(String text) {
        TextView row = new TextView(mRows.getContext());
        row.setText(text);
        row.setPadding(16, 16, 16, 16);
        mRows.addView(row);
        return row;
    }

    /**
     * @return the adapter's view, else a default view with the title, else null for an untitled
     * marker (which, as in the real map, has no default info window)
     */
    private View makeInfoWindow(Marker marker) {
        View view = null;
        if (mInfoWindowAdapter != null) {
            view = mInfoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null && marker.getTitle() != null) {
            TextView title = new TextView(mRows.getContext());
            title.setText(marker.getTitle());
            title.setPadding(48, 0, 16, 16);
            view = title;
        }
        return view;
    }
}
