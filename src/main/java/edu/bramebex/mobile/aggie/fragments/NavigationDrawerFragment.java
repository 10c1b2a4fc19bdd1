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
        return ((AppCompatActivity) q()).H();
    }
	
	/**
	 * With a user, the filter entries are rebuilt when fetchUser reports a result. On error only a
	 * toast appears and the entries stay as they were. Without a user, only the three general
	 * filters are added.
	 */
	private void loadDrawerData() {
		if(UserService.getInstance().hasUser()) {
        	UserService.getInstance().fetchUser(new CallbackAdapter<User>() {
        		@Override
        		public void onResult(User user) {
        			updateDrawerItems(user);
        		}

        		@Override
        		public void onError() {
        			Toast.makeText(y(), R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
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
			mDrawerLayout.f(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(sectionPosition, sectionName);
		}
	}
	
	private void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.u(true);
		actionBar.A(R.string.app_name);
	}
	
	@Override
	public boolean B0(MenuItem item) {
		// The drawer toggle sees the menu item first and consumes it when it handles it.
		if (mDrawerToggle.g(item)) {
			return true;
		}
		return super.B0(item);
	}
	
	@Override
	public void I0(Bundle outState) {
		super.I0(outState);
		// Stores the list index that n0 reads back.
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}
	
	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.D(mFragmentContainerView);
	}
	
	/**
	 * mAdapter must already exist and hold at least one entry, since the filters are inserted
	 * starting at index 1.
	 */
	public void updateDrawerItems(User user) {
		// Entries marked as subsections are removed first, so a repeat call rebuilds the list
		// rather than growing it. Walking backwards keeps the removals from shifting entries still
		// to be checked.
		for(int i = mAdapter.getCount()-1; i >= 0; i--) {
			if(mAdapter.getItem(i).isSubsection())
				mAdapter.remove(mAdapter.getItem(i));
		}
		
		// The three general filters sit at indices 1 to 3, right after the first entry, and push
		// the later sections down.
		mAdapter.insert(new FeedSection(R(R.string.feed_filter_all), 0), 1);
		mAdapter.insert(new FeedSection(R(R.string.feed_filter_campus_life), 0), 2);
		mAdapter.insert(new FeedSection(R(R.string.feed_pager_item_academic), 0), 3);
		
		// Both a user object and a current user in UserService are needed before role entries are
		// added.
		if(user != null && UserService.getInstance().hasUser()) {
			// Role entries fill slots from 4 in student, faculty, staff order, and only held roles
			// take a slot. A faculty and staff user gets faculty at 4 and staff at 5.
			int nextAddPosition = 4;
			if(user.isStudent())
				mAdapter.insert(new FeedSection(R(R.string.feed_pager_item_student_life), 0), nextAddPosition++);
			if(user.isFaculty())
				mAdapter.insert(new FeedSection(R(R.string.feed_pager_item_faculty), 0), nextAddPosition++);
			if(user.isStaff())
				mAdapter.insert(new FeedSection(R(R.string.feed_pager_item_staff), 0), nextAddPosition);
		}
		
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = q().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.U(2131165321, Gravity.START);

		ActionBar actionBar = getSupportActionBar();
		actionBar.s(true);
		actionBar.x(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(
				q(),
				mDrawerLayout,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close
		) {
			@Override
			public void b(View drawerView) {
				super.b(drawerView);
				// Returns before any preference write when X() is false.
				if (!X()) {
					return;
				}

				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag to prevent auto-showing
					// the navigation drawer automatically in the future.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(q());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}

				q().F();
			}

			@Override
			public void d(View drawerView) {
				super.d(drawerView);
				if (!X()) {
					return;
				}
				q().F();
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.M(mFragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.k();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	@Override
	public void h0(Bundle savedInstanceState) {
		super.h0(savedInstanceState);
		v1(true);
		loadDrawerData();
	}
	
	@Override
	public void j0(Activity activity) {
		super.j0(activity);
		try {
			// The hosting activity must implement NavigationDrawerCallbacks, or attaching throws.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("FeedItem must implement NavigationDrawerCallbacks.");
		}
	}
	
	@Override
	public void n0(Bundle savedInstanceState) {
		super.n0(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(q());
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
		mDrawerToggle.f(newConfig);
	}
	
	@Override
	public void q0(Menu menu, MenuInflater inflater) {
		// The global menu and app title apply only while the drawer is open.
		if (mDrawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			restoreActionBar();
		}
		super.q0(menu, inflater);
	}
	
	@Override
	public View r0(LayoutInflater inflater, ViewGroup container,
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
				new FeedSection(R(R.string.drawer_item_title_feed), a.f.d.c.f.a(L(), R.drawable.ic_af_logo, null), 0),
				new FeedSection(R(R.string.drawer_item_title_bus), a.f.d.c.f.a(L(), R.drawable.ic_drawer_bus, null), 1),
				new FeedSection(R(R.string.drawer_item_title_courses), a.f.d.c.f.a(L(), R.drawable.ic_drawer_courses, null), 2),
				new FeedSection(R(R.string.drawer_item_title_email), a.f.d.c.f.a(L(), R.drawable.ic_drawer_email, null), 3),
				new FeedSection(R(R.string.drawer_item_title_maps), a.f.d.c.f.a(L(), R.drawable.ic_drawer_maps, null), 4),
				new FeedSection(R(R.string.drawer_item_title_canvas), a.f.d.c.f.a(L(), R.drawable.ic_drawer_canvas, null), 5), 
   				new FeedSection(R(R.string.drawer_item_title_aggie_dish), a.f.d.c.f.a(L(), R.drawable.ic_drawer_aggiedish, null), 6),
				new FeedSection(R(R.string.drawer_item_title_resources), a.f.d.c.f.a(L(), R.drawable.ic_drawer_resources, null), 7)
        ));
		
		mAdapter = new NavDrawerAdapter(q(), R.layout.fragment_navigation_drawer_item, items);  
		mDrawerListView.setAdapter(mAdapter);
		// This is a list index, restored before any filter entries are inserted.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	@Override
	public void v0() {
		super.v0();
		// Dropping the activity reference is safe for selectItem, which checks mCallbacks for
		// null.
		mCallbacks = null;
	}
	
	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position, String string);
	}
}
