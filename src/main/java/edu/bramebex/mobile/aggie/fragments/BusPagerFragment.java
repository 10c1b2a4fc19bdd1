/*
 * Hosts two swipeable pages, favourite stops and bus lines, under a matching pair of tabs.
 * onCreateView builds the child fragments for a ViewPager and adds one tab per page in the same
 * order, so page index and tab index match. A page listener moves the tab to the page being shown,
 * and a tab listener moves the pager to the chosen tab. onAttach stores the host context used for
 * tab labels and sets the action bar title, which needs a MainActivity host.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.adapter.TabFragmentAdapter;
import edu.bramebex.mobile.aggie.service.TrackingService;

import java.util.ArrayList;
import java.util.List;

public class BusPagerFragment extends Fragment {
  private static final String ARG_SECTION_NUMBER = "section_number";
  private static final String TAB_ID_1 = "1";
  private static final String TAB_ID_2 = "2";

  private Context mContext;

  private ViewPager mViewPager;
  private TabHost mTabHost;

  /**
   * The tab only supplies a label: its content is an empty zero-size view, because the ViewPager
   * shows the real page.
   */
  static TabHost.TabSpec createTabSpec(final Context context, TabHost host, String id, String label) {
    TabHost.TabSpec tabSpec;

    tabSpec = host.newTabSpec(id);
    tabSpec.setIndicator(label);
    tabSpec.setContent(
        new TabHost.TabContentFactory() {
          @Override
          public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
          }
        });

    return tabSpec;
  }

  /**
   * The order here fixes the tab mapping: index 0 is favourite stops (TAB_ID_1) and index 1 is bus
   * lines (TAB_ID_2).
   */
  private List<Fragment> createPagerFragments() {
    List<Fragment> fragments = new ArrayList<Fragment>();

    fragments.add(BusFavoriteStopListFragment.newInstance());
    fragments.add(BusRouteListFragment.newInstance());

    return fragments;
  }

  public static BusPagerFragment newInstance(int sectionNumber) {
    BusPagerFragment fragment = new BusPagerFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_SECTION_NUMBER, sectionNumber);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onStart() {
    super.onStart();
    TrackingService.getInstance().trackScreen("BusPagerFragment");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    mContext = context;

    ((MainActivity) mContext).setActionBarTitle(getString(R.string.drawer_item_title_bus));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View v = inflater.inflate(R.layout.fragment_bus, container, false);
    mViewPager = (ViewPager) v.findViewById(R.id.bus_pager);

    List<Fragment> fragments = createPagerFragments();
    TabFragmentAdapter tabFragmentAdapter =
        new TabFragmentAdapter(getChildFragmentManager(), fragments);
    mViewPager.setAdapter(tabFragmentAdapter);
    // Keep the selected tab in step with the page being shown
    mViewPager.addOnPageChangeListener(
        new ViewPager.SimpleOnPageChangeListener() {
          @Override
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int index;

            // The pager's current item is read instead of the scroll position, so the tab follows
            // the page the pager counts as current rather than every page passed during a drag.
            index = mViewPager.getCurrentItem();
            mTabHost.setCurrentTab(index);
          }
        });

    mTabHost = (TabHost) v.findViewById(R.id.bus_tabhost);
    // setup() has to run before any tab is added, because this TabHost comes from a layout rather
    // than from a TabActivity.
    mTabHost.setup();
    mTabHost.setOnTabChangedListener(
        new TabHost.OnTabChangeListener() {
          @Override
          public void onTabChanged(String tabId) {
            int index;

            index = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(index);
          }
        });

    mTabHost.addTab(
        createTabSpec(mContext, mTabHost, TAB_ID_1, mContext.getString(R.string.bus_favorite_stops)));
    mTabHost.addTab(createTabSpec(mContext, mTabHost, TAB_ID_2, mContext.getString(R.string.bus_lines)));

    // The custom tab background is applied only on API levels above GINGERBREAD_MR1, that is 11
    // and up.
    if (Build.VERSION_CODES.GINGERBREAD_MR1 < Build.VERSION.SDK_INT) {
      for (int index = 0; index < mTabHost.getTabWidget().getTabCount(); index++) {
        mTabHost
            .getTabWidget()
            .getChildTabViewAt(index)
            .setBackgroundResource(R.drawable.tab_detail);
      }
    }

    return v;
  }
}
