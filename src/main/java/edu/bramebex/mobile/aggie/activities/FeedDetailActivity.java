/*
 * Shows one feed item in a detail fragment chosen by the "feed_item_type" extra: 0 is a
 * notification, 1 an event, 2 a poll, and any other value falls back to a notification. The item
 * arrives as JSON text in "feed_item" and is passed unparsed to the fragment's newInstance.
 * setActionBarTitle lets any holder of this activity replace the title and turn its display on.
 */
package edu.bramebex.mobile.aggie.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.fragments.FeedDetailFragment;
import edu.bramebex.mobile.aggie.fragments.FeedEventDetailFragment;
import edu.bramebex.mobile.aggie.fragments.FeedNotificationDetailFragment;
import edu.bramebex.mobile.aggie.fragments.FeedPollDetailFragment;
import edu.bramebex.mobile.aggie.service.TrackingService;

/**
 * Activity for displaying detail feed item (notification, event, etc...)
 */
public class FeedDetailActivity extends AppCompatActivity {

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // Title display is switched on first so the new text shows even where the title was
        // hidden.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String feedItemJson = getIntent().getExtras().getString("feed_item");
        // getInt returns 0 when the key is missing, which selects the notification fragment.
        int feedItemType = getIntent().getExtras().getInt("feed_item_type");

        // set activity content view
        setContentView(R.layout.activity_feed_detail);

        // create the detail fragment for the feed item type
        FragmentManager fragmentManager = getSupportFragmentManager();

        // On recreation the restored fragment already fills the container, so the type switch runs
        // only on first creation.
        if (fragmentManager.findFragmentById(R.id.container_feed_detail) == null) {
            FeedDetailFragment feedItemDetailFragment;

            switch (feedItemType) {
                case 0: {
                    feedItemDetailFragment = FeedNotificationDetailFragment.newInstance(feedItemJson);
                    break;
                }
                case 1: {
                    // Load event detail
                    boolean isHappeningTodayStream = false;

                    // Without the flag key the plain event fragment is used, and any distance
                    // extra is ignored. With the flag, the form taking a distance is used only if
                    // a distance is present too.
                    if (getIntent().getExtras().containsKey("is_happening_today_stream")) {
                        // The flag's value, not only its presence, becomes isHappeningTodayStream.
                        isHappeningTodayStream = getIntent().getExtras().getBoolean("is_happening_today_stream");
                        if (getIntent().getExtras().containsKey("happening_today_distance")) {
                            // Read only after containsKey, so a missing distance is never taken as
                            // 0.0.
                            double happeningTodayDistance = getIntent().getExtras().getDouble("happening_today_distance");
                            feedItemDetailFragment = FeedEventDetailFragment.newInstance(feedItemJson, isHappeningTodayStream, happeningTodayDistance);
                        } else {
                            feedItemDetailFragment = FeedEventDetailFragment.newInstance(feedItemJson, isHappeningTodayStream);
                        }
                    } else {
                        feedItemDetailFragment = FeedEventDetailFragment.newInstance(feedItemJson);
                    }

                    break;
                }
                case 2: {
                    feedItemDetailFragment = FeedPollDetailFragment.newInstance(feedItemJson);
                    break;
                }
                // Unknown types, e.g. 5, are shown as notifications rather than failing.
                default:
                    feedItemDetailFragment = FeedNotificationDetailFragment.newInstance(feedItemJson);
                    break;
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container_feed_detail, feedItemDetailFragment);
            fragmentTransaction.commit();
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackingService.getInstance().trackScreen("FeedDetailActivity");
    }
}
