/*
 * Hosts two tabs, search and parking, in a FragmentTabHost whose tab fragments live in this
 * fragment's child fragment manager. It sets the action bar title when attached. The host context
 * must be MainActivity, because onAttach casts to it.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.service.TrackingService;

/**
 * fragment that displays the tabs for different map content categories
 */
public class MapsTabsFragment extends Fragment {

    private static final String TAB_SEARCH_TAG = "search";
    private static final String TAB_PARKING_TAG = "parking";

    private static final String ARG_SECTION_NUMBER = "section_number";

    private Context mContext = null;

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static MapsTabsFragment newInstance(int sectionNumber) {
        MapsTabsFragment fragment = new MapsTabsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    public MapsTabsFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();

        TrackingService.getInstance().trackScreen("MapsTabsFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;

        // set the title for this page
        MainActivity mainActivity = (MainActivity) mContext;
        // Set in onAttach, before any view exists. getString works here because the fragment is
        // already attached.
        mainActivity.setActionBarTitle(getString(R.string.drawer_item_title_maps));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_maps, container, false);

        FragmentTabHost tabHost = (FragmentTabHost)rootView.findViewById(android.R.id.tabhost);
        // The child fragment manager keeps the tab fragments nested inside this one, and their
        // content goes into realtabcontent.
        tabHost.setup(mContext, getChildFragmentManager(), R.id.realtabcontent);

        // add the search tab
        tabHost.addTab(tabHost.newTabSpec(TAB_SEARCH_TAG).setIndicator(getString(R.string.maps_search)),
                        MapSearchFragment.class, null);

        // add the parking tab
        tabHost.addTab(tabHost.newTabSpec(TAB_PARKING_TAG).setIndicator(getString(R.string.maps_parking)),
                        MapParkingFragment.class, null);

        // this code is to set the tab style
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            // Runs after both tabs are added, so each of the two indicators gets the tab
            // background.
            tabHost.getTabWidget().getChildTabViewAt(i).setBackgroundResource(R.drawable.tab_detail);
        }

        return rootView;
    }
}
