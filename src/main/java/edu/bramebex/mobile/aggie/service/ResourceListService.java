/*
 * Provides the campus resource list, served from the local cache and refreshed from the portal.
 * getResourceList downloads sections of resources and flattens them into ResourceItems tagged with
 * their section. getCachedResourceList first reports what the DataSource holds. Then, if that is
 * non-empty, it downloads a fresh list and writes it back with saveResources. The refreshed items
 * are stored but not passed to the caller, who sees them on a later cached read.
 */
package edu.bramebex.mobile.aggie.service;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import edu.bramebex.mobile.aggie.data.DataSource;
import edu.bramebex.mobile.aggie.data.ListenerAdapter;
import edu.bramebex.mobile.aggie.feed.ResourceItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceListService {

    private static ResourceListService resourceListService = null;

    /**
     * Obtained from DbService when the singleton is built; all cache reads and writes go through
     * it.
     */
    private DataSource mDataSource;

    private final String resourceUrl = "https://portal.campus.example/resources";

    private ResourceListService() {
        mDataSource = DbService.getInstance().getDataSource();
    }

    public static ResourceListService getInstance() {
        if(resourceListService == null) {
            resourceListService = new ResourceListService();
        }
        return resourceListService;
    }

    /**
     * Hands the list to replaceResources; nothing is kept in memory here.
     */
    public void saveResources(final List<ResourceItem> resourceItems) {
        mDataSource.replaceResources(resourceItems);
    }

    public void getCachedResourceList(final Callback<ResourceItem> callback) {
        mDataSource.getResources(new ListenerAdapter<ResourceItem>() {
            @Override
            public void onError() {
                // A cache read error ends the call with onError; no network fetch is attempted.
                callback.onError();
            }

            @Override
            public void onItemsLoaded(List<ResourceItem> items) {
                // Cached items are reported first, even when empty or null. Only a non-empty cache
                // starts the refresh below, so filling an empty cache is left to a direct
                // getResourceList call.
                callback.onSuccess(items);
                // Update cache
                if(items != null && items.size() > 0){
                    getResourceList(new CallbackAdapter<ResourceItem>() {
                        @Override
                        public void onError() {
                            // A failed refresh only logs; the caller already has the cached items
                            // and is not told.
                            Log.e("Aggie Mobile", "ERROR : ResourceListService : getCachedResourceList : getResourceList : error updating cache");
                        }

                        @Override
                        public void onSuccess(List<ResourceItem> newItems) {
                            // A successful refresh replaces the cache through saveResources.
                            saveResources(newItems);
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads all resource sections; no headers are added.
     */
    public void getResourceList(final Callback<ResourceItem> callback){
        final List<ResourceItem> resources = new ArrayList<>();
        JsonArrayRequest request = new JsonArrayRequest(resourceUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray arg0) {
                        try {
                            for (int i=0; i < arg0.length(); i++) {
                                JSONObject resourceSection = arg0.getJSONObject(i);
                                JSONArray sectionArray = resourceSection.getJSONArray("resources");
                                JSONObject resource;
                                for (int k=0; k < sectionArray.length(); k++) {
                                    resource = sectionArray.getJSONObject(k);
                                    // Each resource object gets its section's name and ordinal
                                    // before ResourceItem is built. A section
                                    // {"name":"Health","ordinal":2,...} adds resourceSection
                                    // "Health" and resourceSectionOrd 2 to every resource in it.
                                    // put changes the parsed response object itself.
                                    resource.put("resourceSection",resourceSection.getString("name"));
                                    resource.put("resourceSectionOrd", resourceSection.getInt("ordinal"));
                                    resources.add(new ResourceItem(resource));
                                }
                            }
                        } catch (JSONException e) {
                            // A section or resource missing a required field aborts the whole
                            // download with onError.
                            callback.onError();
                            return;
                        }
                        callback.onSuccess(resources);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        callback.onError();
                    }
                }
        );
        VolleyService.getInstance().addJsonArrayRequest(request);
    }

}
