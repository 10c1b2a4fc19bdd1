package edu.bramebex.mobile.aggie.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.adapter.NavDrawerAdapter;
import edu.bramebex.mobile.aggie.feed.FeedSection;
import edu.bramebex.mobile.aggie.feed.User;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.PreferenceService;
import edu.bramebex.mobile.aggie.service.UserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drawer list of app sections. Its first entry is followed by feed filter entries that depend on
 * the user's roles.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	private NavigationDrawerCallbacks mCallbacks;

	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	private int mCurrentSelectedPosition = 0;
	private boolean mFromSavedInstanceState;
	private boolean mUserLearnedDrawer;
	
	private NavDrawerAdapter mAdapter;

	/**
	 * The hosting activity must be an AppCompatActivity, or this cast throws.
	 */
	private ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
	
	/**
	 * With a user, the filter entries are rebuilt when fetchUser reports a result. On error only a
	 * toast appears and the entries stay as they were. Without a user, only the three general
	 * filters are added. A result that comes after the drawer has left its activity is dropped.
	 */
	private void loadDrawerData() {
		if(UserService.getInstance().hasUser()) {
        	UserService.getInstance().fetchUser(new CallbackAdapter<User>() {
        		@Override
        		public void onItem(User user) {
        			if (!isAdded()) {
        				return;
        			}
        			updateDrawerItems(user);
        		}

        		@Override
        		public void onError() {
        			if (!isAdded()) {
        				return;
        			}
        			Toast.makeText(getContext(), R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
        		}
        	});
        }
        else {
        	updateDrawerItems(null);
        }
	}
	
	/**
	 * position is a list index. The section position and name come from the adapter item. They
	 * fall back to the raw index and null when there is no adapter or item yet.
	 */
	private void selectItem(int position) {
		int sectionPosition = position;
		String sectionName = null;
		
		if(mAdapter != null) {
			if(mAdapter.getItem(position) != null) {
				sectionPosition = mAdapter.getItem(position).getPosition();
				sectionName = mAdapter.getItem(position).getSectionName();
			}
		}
		
		// The list index, not the section position, is what gets saved and restored.
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			// Mark the selected entry as checked in the list.
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(sectionPosition, sectionName);
		}
	}
	
	private void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.app_name);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle sees the menu item first and consumes it when it handles it.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the list index that onCreate reads back.
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}
	
	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}
	
	/**
	 * mAdapter must already exist and hold at least one entry, since the filters are inserted
	 * starting at index 1.
	 */
	public void updateDrawerItems(User user) {
		// Entries marked as subsections are removed first, so a repeat call rebuilds the list
		// rather than growing it. Walking backwards keeps the removals from shifting entries still
		// to be checked. Inserts and removals shift list indices, so the checked entry is checked
		// again at its new index afterwards; a removed filter entry leaves the check where it was.
		FeedSection checkedItem = mAdapter.getItem(mDrawerListView.getCheckedItemPosition());
		for(int i = mAdapter.getCount()-1; i >= 0; i--) {
			if(mAdapter.getItem(i).isSubsection())
				mAdapter.remove(mAdapter.getItem(i));
		}
		
		// The three general filters sit at indices 1 to 3, right after the first entry, and push
		// the later sections down.
		mAdapter.insert(new FeedSection(getString(R.string.feed_filter_all), 0), 1);
		mAdapter.insert(new FeedSection(getString(R.string.feed_filter_campus_life), 0), 2);
		mAdapter.insert(new FeedSection(getString(R.string.feed_pager_item_academic), 0), 3);
		
		// Both a user object and a current user in UserService are needed before role entries are
		// added.
		if(user != null && UserService.getInstance().hasUser()) {
			// Role entries fill slots from 4 in student, faculty, staff order, and only held roles
			// take a slot. A faculty and staff user gets faculty at 4 and staff at 5.
			int nextAddPosition = 4;
			if(user.isStudent())
				mAdapter.insert(new FeedSection(getString(R.string.feed_pager_item_student_life), 0), nextAddPosition++);
			if(user.isFaculty())
				mAdapter.insert(new FeedSection(getString(R.string.feed_pager_item_faculty), 0), nextAddPosition++);
			if(user.isStaff())
				mAdapter.insert(new FeedSection(getString(R.string.feed_pager_item_staff), 0), nextAddPosition);
		}
		
		mAdapter.notifyDataSetChanged();
		if(mAdapter.getPosition(checkedItem) >= 0)
			mDrawerListView.setItemChecked(mAdapter.getPosition(checkedItem), true);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(
				getActivity(),
				mDrawerLayout,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close
		) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Returns before any preference write when isAdded() is false.
				if (!isAdded()) {
					return;
				}

				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag to prevent auto-showing
					// the navigation drawer automatically in the future.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}

				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		loadDrawerData();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The hosting activity must implement NavigationDrawerCallbacks, or attaching throws.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// A saved bundle replaces the default of 0, but a stored "last_used" value below overrides
		// both. The bundle only matters when no preference is stored.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
		
		SharedPreferences pref = PreferenceService.getInstance().getPreferences();
        mCurrentSelectedPosition = pref.getInt("last_used", mCurrentSelectedPosition);

		// Select the last used item, falling back to the current position.
		selectItem(mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The global menu and app title apply only while the drawer is open.
		if (mDrawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			restoreActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						   Bundle savedInstanceState) {
		
		mDrawerListView = (ListView) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		
		mDrawerListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						selectItem(position);
					}
				});
		
		// The third argument is the section position passed to the callbacks. Once filters are
		// inserted at indices 1 to 3, list indices and section positions differ after the first
		// entry, which is why selectItem maps through getPosition(). The list is copied into an
		// ArrayList because Arrays.asList is fixed size and the adapter receives inserts and
		// removals.
		List<FeedSection> items = new ArrayList<FeedSection>(Arrays.asList( 
				new FeedSection(getString(R.string.drawer_item_title_feed), androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_af_logo, null), 0),
				new FeedSection(getString(R.string.drawer_item_title_bus), androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_drawer_bus, null), 1),
				new FeedSection(getString(R.string.drawer_item_title_courses), androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_drawer_courses, null), 2),
				new FeedSection(getString(R.string.drawer_item_title_email), androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_drawer_email, null), 3),
				new FeedSection(getString(R.string.drawer_item_title_maps), androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_drawer_maps, null), 4),
				new FeedSection(getString(R.string.drawer_item_title_canvas), androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_drawer_canvas, null), 5), 
   				new FeedSection(getString(R.string.drawer_item_title_aggie_dish), androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_drawer_aggiedish, null), 6),
				new FeedSection(getString(R.string.drawer_item_title_resources), androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_drawer_resources, null), 7)
        ));
		
		mAdapter = new NavDrawerAdapter(getActivity(), R.layout.fragment_navigation_drawer_item, items);  
		mDrawerListView.setAdapter(mAdapter);
		// This is a list index, restored before any filter entries are inserted.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the activity reference is safe for selectItem, which checks mCallbacks for
		// null.
		mCallbacks = null;
	}
	
	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position, String title);
	}
}
