/*
 * Shows the resource list, filling it from a cached copy first and falling back to the remote
 * service when the cache errors or returns a null or empty list. Both load paths share
 * mResourceList and mResourceListAdapter: the first successful load inserts group header items
 * into the list and builds the adapter, while later loads only notify the existing adapter.
 * Tapping a row that is not a header opens the detail activity with that item's data passed as a
 * string extra.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.activities.ResourceDetailActivity;
import edu.bramebex.mobile.aggie.adapter.ResourceAdapter;
import edu.bramebex.mobile.aggie.feed.ResourceItem;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.ResourceListService;
import edu.bramebex.mobile.aggie.service.TrackingService;

import java.util.List;

/**
 * A fragment for listing the resources.
 */
public class ResourceListFragment extends androidx.fragment.app.ListFragment {

    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so the load callbacks
     * started from onCreate can build the adapter and show toasts with it.
     */
    private Context mContext;
    private List<ResourceItem> mResourceList;
    private ResourceAdapter mResourceListAdapter;

    public ResourceListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check the cache first; the remote service is used when the cache has nothing.
        loadCachedResources();
    }

    /**
     * Load the cached copy of the resource information.
     */
    private void loadCachedResources() {

        ResourceListService.getInstance().getCachedResourceList(new CallbackAdapter<ResourceItem>() {

            @Override
            public void onError() {
                // A cache failure is treated like an empty cache and goes straight to the remote
                // request.
                loadRemoteResources();
                Log.e("Aggie Mobile", "ERROR : ResourceListService.getInstance().getCachedResourceList : onError");
            }

            @Override
            public void onSuccess(List<ResourceItem> data) {
                mResourceList = data;
                // Both a null list and an empty list count as a cache miss.
                if ((data == null) || (data.size() == 0)) {
                    loadRemoteResources();
                }
                else {
                    // Headers are inserted only when the adapter is first built, so they are added
                    // once per adapter rather than on every load.
                    if (mResourceListAdapter == null) {
                        insertSectionHeaders();
                        mResourceListAdapter = new ResourceAdapter(mContext, R.layout.list_item_resource, mResourceList);
                        setListAdapter(mResourceListAdapter);
                    } else {
                        mResourceListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Load the remote copy of the resource information.
     */
    private void loadRemoteResources() {

        ResourceListService.getInstance().getResourceList(new CallbackAdapter<ResourceItem>() {

            @Override
            public void onError() {
                Log.e("Aggie Mobile", "ERROR : ResourceListFragment : onCreate : getResourceList");
                // Only the remote path tells the user about a failure; a failed cache load is
                // logged and then retried remotely.
                Toast.makeText(mContext, "Can't load data. Check your connection.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(List<ResourceItem> data) {
                mResourceList = data;
                if (mResourceListAdapter == null) {
                    insertSectionHeaders();
                    mResourceListAdapter = new ResourceAdapter(mContext, R.layout.list_item_resource, mResourceList);
                    setListAdapter(mResourceListAdapter);
                } else {
                    mResourceListAdapter.notifyDataSetChanged();
                }

                // Passes the list just received to the service, after the display has been
                // updated.
                ResourceListService.getInstance().saveResources(data);
            }
        });
    }

    /**
     * Add any necessary section header items.
     */
    private void insertSectionHeaders() {

        /*
            mResourceList should be sorted by group.
            A header is inserted wherever the group changes.
        */

        String group;

        // The bound is read on each pass because every add grows the list; after an insert at
        // index, the displaced item moves to index + 1, which is the next one visited.
        for (int index = 0; index < mResourceList.size(); index++) {

            group = mResourceList.get(index).getResourceSection();

            // The first item always gets a header; later items get one only where their section
            // differs from the entry just before them.
            if (index == 0) {
                mResourceList.add(index, new ResourceItem(group));
            } else if (!mResourceList.get(index).getResourceSection().equals(mResourceList.get(index - 1).getResourceSection())) {
                mResourceList.add(index, new ResourceItem(group));
            }
        }
    }

    public static ResourceListFragment newInstance(int sectionNumber) {
        ResourceListFragment fragment = new ResourceListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter's list, which includes the inserted header rows.
        ResourceItem item = (ResourceItem) getListAdapter().getItem(position);

        // Section headers are not selectable.
        if (item.getIsResourceListSectionHeader()) {
            return;
        }

        // Open resource detail view due to selection.
        Intent intent = new Intent(mContext, ResourceDetailActivity.class);
        // The detail activity receives the item's data in string form under the "resource_item"
        // key.
        intent.putExtra("resource_item", item.getData().toString());
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackingService.getInstance().trackScreen("ResourceListFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the context for the load callbacks; the cast that follows requires the host
        // activity to be MainActivity, or a ClassCastException is thrown.
        mContext = context;
        ((MainActivity) context).setActionBarTitle(getString(R.string.drawer_item_title_resources));
    }
}
