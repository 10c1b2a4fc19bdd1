package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.adapter.TabFragmentAdapter;
import edu.bramebex.mobile.aggie.feed.FeedSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the feed sources to explore and the subscribed sources as two pager pages, with a TabHost
 * that only supplies the tab strip (its tabs built as BusPagerFragment builds its own). A page's index
 * equals its ExploreFeedsFragment type.
 */
public class FeedFragment extends Fragment {
    private static final String TAB_ID_EXPLORE = "0";
    private static final String TAB_ID_SUBSCRIBED = "1";

    private Context mContext;

    private ViewPager mViewPager;
    private TabHost mTabHost;
    private List<Fragment> mFragments;

    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_feed_personalize, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.feed_personalize_pager);

        // The order must match the tabs added below: explore at index 0, subscribed at index 1.
        mFragments = new ArrayList<Fragment>();
        mFragments.add(ExploreFeedsFragment.newInstance(0));
        mFragments.add(ExploreFeedsFragment.newInstance(1));

        mViewPager.setAdapter(new TabFragmentAdapter(getChildFragmentManager(), mFragments));
        // Keep the selected tab in step with the page being shown
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTabHost.setCurrentTab(position);
            }
        });

        mTabHost = (TabHost) v.findViewById(R.id.feed_personalize_tabhost);
        // A TabHost found by id must have setup() called before addTab.
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                mViewPager.setCurrentItem(mTabHost.getCurrentTab());
            }
        });

        mTabHost.addTab(BusPagerFragment.createTabSpec(mContext, mTabHost, TAB_ID_EXPLORE, getString(R.string.feed_personalize_tab_explore)));
        mTabHost.addTab(BusPagerFragment.createTabSpec(mContext, mTabHost, TAB_ID_SUBSCRIBED, getString(R.string.feed_personalize_tab_subscribed)));

        for (int index = 0; index < mTabHost.getTabWidget().getTabCount(); index++) {
            mTabHost.getTabWidget().getChildTabViewAt(index).setBackgroundResource(R.drawable.tab_detail);
        }

        return v;
    }

    /**
     * The source was just removed from the page of the given type, so it is offered to the other
     * page, which adds it only if it now matches that page's type. The page comes from the pager,
     * which after recreation holds the restored pages rather than mFragments.
     */
    public void updateFeedPage(FeedSource source, int exploreFeedType) {
        ((ExploreFeedsFragment) mViewPager.getAdapter().instantiateItem(mViewPager, exploreFeedType == 0 ? 1 : 0)).prependFeed(source);
    }
}
