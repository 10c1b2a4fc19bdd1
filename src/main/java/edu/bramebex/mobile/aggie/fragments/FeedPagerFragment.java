/*
 * Shows a two-page feed for one section: the first page lists the section's items and the second
 * lists that section's happening-today items, with a two-tab TabHost kept in step with the
 * ViewPager. onAttach reads the section name from the arguments; onCreateView then normalizes it,
 * builds both list fragments with the section's filter query, and adds the tabs. Tab index and
 * pager position are the same number. The chosen index is saved under one preference key shared by
 * every section and restored when the view is rebuilt. The second tab's label follows the date
 * shown on that page, which setHappeningTodayDate and onStart keep current.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.adapter.SectionFragmentAdapter;
import edu.bramebex.mobile.aggie.service.PreferenceService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FeedPagerFragment extends Fragment {
  private static final String ARG_SECTION_NUMBER = "section_number";
  private static final String ARG_SECTION_NAME = "section_name";
  /**
   * Tags for the tabs. Only the section's own tag and TAB_ID_HAPPENING_TODAY are ever added, so
   * each TabHost built here holds two tabs.
   */
  private static final String TAB_ID_ALL = "1";
  private static final String TAB_ID_ACADEMIC = "2";
  private static final String TAB_ID_CAMPUS_LIFE = "3";
  private static final String TAB_ID_STUDENT_LIFE = "4";
  private static final String TAB_ID_FACULTY = "5";
  private static final String TAB_ID_STAFF = "6";
  private static final String TAB_ID_HAPPENING_TODAY = "7";
  private static final String HAPPENING_TODAY_TAB_TITLE = "happening_today_tab_title";

  private Context mContext;
  private ViewPager mViewPager;
  private int mSectionNumber;
  private FeedTabChangeListener mFeedTabChangeListener;
  /**
   * The second pager page, set by createPagerFragments and kept so setHappeningTodayDate can pass
   * a date to it.
   */
  private FeedListFragment mHappeningTodayFeedListFragment;
  private String mSectionName;
  /**
   * False while onCreateView builds and restores the tabs, so tab changes made by that setup are
   * neither saved to preferences nor reported to the listener. It is set true just before the view
   * is returned.
   */
  private boolean isTabsCreated;
  /**
   * The last date given to the second tab, kept as formatted text. It stays null until
   * onCreateView runs, and in that case onStart does nothing.
   */
  private String mHappeningTodayTabTitle;
  private TabHost mTabHost;

  /**
   * The values go into the argument Bundle so they survive the fragment being recreated; onAttach
   * reads them back.
   */
  public static FeedPagerFragment newInstance(final int _sectionNumber,
                                              final String _sectionName) {
    FeedPagerFragment fragment = new FeedPagerFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_SECTION_NUMBER, _sectionNumber);
    args.putString(ARG_SECTION_NAME, _sectionName);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
    View rootView = _inflater.inflate(R.layout.fragment_feed,
        _container, false);
    mViewPager = (ViewPager) rootView.findViewById(R.id.feed_pager);
    // Reset for each new view so that the tab setup below stays silent.
    isTabsCreated = false;

    // Must run before createPagerFragments, because it rewrites mSectionName (null or the feed
    // drawer title becomes the All label) and createPagerFragments matches on that rewritten name.
    String currentTabId = getCurrentTabId();

    List<Fragment> fragments = createPagerFragments();
    SectionFragmentAdapter adapter = new SectionFragmentAdapter(getChildFragmentManager(), fragments);
    mViewPager.setAdapter(adapter);

    // Scrolling the pager moves the selected tab to the pager's current item. The tab listener
    // below does the reverse, so either control drives the other.
    mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int i2) {
        final int pos = mViewPager.getCurrentItem();
        mTabHost.setCurrentTab(pos);
      }
    });

    mTabHost = (TabHost) rootView.findViewById(R.id.feed_tabhost);
    // setup() is required before adding tabs when the TabHost is obtained with findViewById.
    mTabHost.setup();
    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String s) {
        final int pos=mTabHost.getCurrentTab();
        mViewPager.setCurrentItem(pos);

        // Only changes made after setup save the position and notify the activity.
        if (isTabsCreated) {
          PreferenceService.getInstance().getPreferences().edit()
              .putInt("current_feed_tab", pos).commit();
          mFeedTabChangeListener.onFeedTabChanged();
        }
      }
    });

    // Tab 0 is the section tab and tab 1 is the happening-today tab, matching pager positions 0
    // and 1.
    mTabHost.addTab(createTabSpec(mContext, mTabHost, currentTabId, mSectionName));
    mTabHost.addTab(createTabSpec(mContext, mTabHost, TAB_ID_HAPPENING_TODAY,
        getString(R.string.feed_pager_item_happening_today)));

    // Both tabs must already be added, since this reads the title view of tab index 1.
    updateHappeningTodayTitle(new Date());

    for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
      mTabHost.getTabWidget().getChildTabViewAt(i)
          .setBackgroundResource(R.drawable.tab_detail);
    }

    // get last opened tab
    if (PreferenceService.getInstance().getPreferences().contains("current_feed_tab")) {
      int currentTabPos = PreferenceService.getInstance().getPreferences()
          .getInt("current_feed_tab", 0);

      // This runs while isTabsCreated is still false, so onTabChanged neither saves nor notifies;
      // the listener is therefore called directly. The same stored position applies whichever
      // section is shown.
      mTabHost.setCurrentTab(currentTabPos);
      mViewPager.setCurrentItem(currentTabPos);
      mFeedTabChangeListener.onFeedTabChanged();
    }

    isTabsCreated = true;
    return rootView;
  }

  /**
   * Each tab gets an empty, zero-size content view because the ViewPager, not the TabHost,
   * displays the pages.
   */
  private TabHost.TabSpec createTabSpec(final Context _c, final TabHost _host,
                                final String _tabId, final String _title) {
    TabHost.TabSpec spec = _host.newTabSpec(_tabId);
    spec.setIndicator(_title);

    spec.setContent(new TabHost.TabContentFactory() {
      @Override
      public View createTabContent(String s) {
        View v = new View(_c);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);

        return v;
      }
    });

    return spec;
  }

  /**
   * Builds a regular list and a happening-today list that share one filter query. All uses an
   * empty query; every other section pairs its own m value with the campus-messages one (Staff
   * gives "&m=~staff&m=~campus-messages"). The second entry is kept as
   * mHappeningTodayFeedListFragment, so the order must stay regular first, happening-today second.
   */
  private List<Fragment> createPagerFragments() {
    final List<Fragment> fragments = new ArrayList<Fragment>();
    String filterQuery="";

    if (mSectionName.equals(getString(R.string.feed_pager_item_all))) {
      filterQuery="";
      fragments.add(FeedListFragment.newInstance(filterQuery));
      fragments.add(FeedListFragment.newHappeningTodayInstance(filterQuery, true));
    } else if (mSectionName.equals(getString(R.string.feed_filter_campus_life))) {
      filterQuery="&m=~campus-life&m=~campus-messages";
      fragments.add(FeedListFragment.newInstance(filterQuery));
      fragments.add(FeedListFragment.newHappeningTodayInstance(filterQuery, true));
    } else if (mSectionName.equals(getString(R.string.feed_pager_item_academic))) {
      filterQuery = "&m=~academic&m=~campus-messages";
      fragments.add(FeedListFragment.newInstance(filterQuery));
      fragments.add(FeedListFragment.newHappeningTodayInstance(filterQuery, true));
    } else if (mSectionName.equals(getString(R.string.feed_pager_item_faculty))) {
      filterQuery = "&m=~faculty&m=~campus-messages";
      fragments.add(FeedListFragment.newInstance(filterQuery));
      fragments.add(FeedListFragment.newHappeningTodayInstance(filterQuery, true));
    } else if (mSectionName.equals(getString(R.string.feed_pager_item_staff))) {
      filterQuery = "&m=~staff&m=~campus-messages";
      fragments.add(FeedListFragment.newInstance(filterQuery));
      fragments.add(FeedListFragment.newHappeningTodayInstance(filterQuery, true));
    } else if (mSectionName.equals(getString(R.string.feed_pager_item_student_life))) {
      filterQuery = "&m=~student-life&m=~campus-messages";
      fragments.add(FeedListFragment.newInstance(filterQuery));
      fragments.add(FeedListFragment.newHappeningTodayInstance(filterQuery, true));
    }

    mHappeningTodayFeedListFragment=(FeedListFragment) fragments.get(1);

    return fragments;
  }

  @Override
  public void onAttach(Context _context) {
    super.onAttach(_context);
    mContext = _context;

    // Read here so mSectionName is set before onCreateView uses it.
    mSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
    mSectionName = getArguments().getString(ARG_SECTION_NAME);

    // set activity title
    ((MainActivity) mContext).setActionBarTitle(getString(R.string.drawer_item_title_feed));

    // The host must implement FeedTabChangeListener. If it doesn't, the error is logged and the
    // attach fails with a new ClassCastException.
    try {
      mFeedTabChangeListener = (FeedTabChangeListener) mContext;
    } catch (ClassCastException e) {
      Log.e("Aggie Mobile", "ERROR: FeedPagerFragment: " +
          "must implement interface : " + e);
      throw new ClassCastException(mContext.toString()
          + "must implement interface");
    }
  }

  /**
   * Maps the section name to a tab tag and falls back to TAB_ID_ALL for null or unmatched names.
   * As a side effect it replaces a null name, or the feed drawer title, with the All label.
   */
  private String getCurrentTabId() {
    if (mSectionName == null) {
      mSectionName = mContext.getString(R.string.feed_pager_item_all);
      return TAB_ID_ALL;
    }

    if (mSectionName.equals(getString(R.string.drawer_item_title_feed))) {
      mSectionName = mContext.getString(R.string.feed_pager_item_all);
    }

    if (mSectionName.equals(getString(R.string.feed_pager_item_all))) {
      return TAB_ID_ALL;
    } else if (mSectionName.equals(getString(R.string.feed_filter_campus_life))) {
      return TAB_ID_CAMPUS_LIFE;
    } else if (mSectionName.equals(getString(R.string.feed_pager_item_academic))) {
      return TAB_ID_ACADEMIC;
    } else if (mSectionName.equals(getString(R.string.feed_pager_item_faculty))) {
      return TAB_ID_FACULTY;
    } else if (mSectionName.equals(getString(R.string.feed_pager_item_staff))) {
      return TAB_ID_STAFF;
    } else if (mSectionName.equals(getString(R.string.feed_pager_item_student_life))) {
      return TAB_ID_STUDENT_LIFE;
    }

    return TAB_ID_ALL;
  }

  /**
   * Keeps the date as two-digit month, two-digit day and four-digit year, so that onStart can parse it
   * back. Today gets the plain label; any other day gets "happening" followed by the date.
   */
  private void updateHappeningTodayTitle(Date _date) {
    final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

    TextView todayTabTitle = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);

    mHappeningTodayTabTitle = sdf.format(_date);

    if (isToday(_date)) {
      todayTabTitle.setText(getString(R.string.feed_pager_item_happening_today));
    } else {
      todayTabTitle.setText(getString(R.string.feed_pager_item_happening) + " " + mHappeningTodayTabTitle);
    }
  }

  /**
   * Compares day of month, month and year in the default calendar and time zone, so any time
   * within the same local day counts as today.
   */
  private static boolean isToday(Date _date) {
    Calendar today = Calendar.getInstance();
    today.setTime(new Date());

    Calendar other = Calendar.getInstance();
    other.setTime(_date);

    return today.get(Calendar.DATE) == other.get(Calendar.DATE)
        && today.get(Calendar.MONTH) == other.get(Calendar.MONTH)
        && today.get(Calendar.YEAR) == other.get(Calendar.YEAR);
  }

  /**
   * Suppose the label was set as today and the fragment restarts the next day. The stored date is
   * then no longer today, so the label is redrawn as "happening" plus that stored date instead of
   * the plain label. Text that fails to parse resets the tab to the current date.
   */
  private void updateHappeningTodayTitleOnStart() {
    if (mHappeningTodayTabTitle == null) {
      return;
    }

    final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    Date savedDate;

    try {
      savedDate = sdf.parse(mHappeningTodayTabTitle);
      if (!isToday(savedDate)) {
        updateHappeningTodayTitle(savedDate);
      }
    } catch (ParseException e) {
      updateHappeningTodayTitle(new Date());
      Log.e("Aggie Mobile", "ERROR : Parse Exception in FeedPagerFragment : updateHappeningTodayTitleOnStart : " + e);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString(HAPPENING_TODAY_TAB_TITLE, mHappeningTodayTabTitle);

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Runs on every start, so a day change that happened while the fragment was stopped shows up
    // in the label.
    updateHappeningTodayTitleOnStart();
  }

  public int getSectionNumber() {
    return mSectionNumber;
  }

  /**
   * Needs onCreateView to have run, because the list fragment and the tab host are both set there.
   * The date goes to the list first, then the tab label is rewritten.
   */
  public void setHappeningTodayDate(Date _date) {
    mHappeningTodayFeedListFragment.setHappeningTodayDate(_date);

    updateHappeningTodayTitle(_date);
  }

  public interface FeedTabChangeListener {
    void onFeedTabChanged();
  }
}
