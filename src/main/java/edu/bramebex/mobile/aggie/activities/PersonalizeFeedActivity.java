/*
 * Hosts a FeedFragment for browsing feed subscriptions, with a search action in the action bar. A
 * submitted query is posted to EventBus as code 0 with the query text. Closing the search view
 * after a search posts code 1 with an empty string, and mShowSearches records whether that close
 * event is due. Subscription changes reported through the ExploreFeedsFragment listener go to the
 * hosted fragment's updateFeedPage.
 */
package edu.bramebex.mobile.aggie.activities;

import androidx.core.view.MenuItemCompat;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import edu.bramebex.mobile.aggie.EventBus;
import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.FeedSource;
import edu.bramebex.mobile.aggie.fragments.ExploreFeedsFragment;
import edu.bramebex.mobile.aggie.fragments.FeedFragment;
import edu.bramebex.mobile.aggie.service.TrackingService;

public class PersonalizeFeedActivity extends AppCompatActivity implements ExploreFeedsFragment.FeedSubscriptionChangeListener {

    /**
     * Hosted fragment, either restored by the fragment manager or newly added in onCreate; it
     * receives subscription updates.
     */
    private FeedFragment mExploreFeedsPagerFragment;
    /**
     * True from a query submit until the search view closes; set to false in onCreate, before the
     * close listener can read it.
     */
    private Boolean mShowSearches;


    /**
     * Sets up the search action view: makes the item visible, colors text and hint white, applies
     * the searchable configuration of this activity, and adds submit and close listeners.
     */
    private void setupSearchView(Menu menu) {
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.explore_feeds_action_search);

        if(searchMenuItem != null){
            searchMenuItem.setVisible(true);
        }

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        TextView searchTextView = (TextView)searchView.findViewById(R.id.search_src_text);

        if(searchTextView != null){
            searchTextView.setTextColor(Color.WHITE);
        }

        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + getResources().getString(R.string.subject_search_hint) + "</font>"));

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change is consumed without action; only a submit starts a search.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing focus dismisses the keyboard after a submit.
                searchView.clearFocus();
                    System.out.println(query);
                    mShowSearches = true;
                    // Code 0 carries the query to the EventBus subscribers, and returning true
                    // stops the SearchView's own search intent.
                    EventBus.post(0, query);

                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // The reset event, code 1 with an empty string, is posted only after a search, so
                // closing without searching sends nothing.
                if(mShowSearches){
                    EventBus.post(1, "");
                    mShowSearches = false;
                }
                // Returning false lets the SearchView run its default close behavior.
                return false;
            }
        });
    }

    @Override
    public void onFeedSubscriptionChanged(FeedSource source, int sourcePosition) {
        // The field is assigned in onCreate, also to the restored fragment after recreation.
        mExploreFeedsPagerFragment.updateFeedPage(source, sourcePosition);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_personalize);

        setTitle(R.string.feed_explore_title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft;

        // After a configuration change this returns the restored fragment, which the cast treats
        // as a FeedFragment.
        Fragment fragment = fm.findFragmentById(R.id.container_feed_personalize);
        mExploreFeedsPagerFragment = (FeedFragment) fragment;

        // the container doesn't exist yet so create a new one
        if (fragment == null) {
            mExploreFeedsPagerFragment = FeedFragment.newInstance();

            ft = fm.beginTransaction();
            ft.add(R.id.container_feed_personalize, mExploreFeedsPagerFragment);
            ft.commit();
        }

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);

        mShowSearches = false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.explore_feeds, menu);

        setupSearchView(menu);

        // The superclass returns true for an activity, so the inflated menu is shown.
        return super.onCreateOptionsMenu(menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                finish();
                return true;
            // Taps on the search item are consumed, since the action view itself handles
            // searching.
            case R.id.explore_feeds_action_search:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStart() {
        super.onStart();
        TrackingService.getInstance().trackScreen(PersonalizeFeedActivity.class.getSimpleName());
    }

}
