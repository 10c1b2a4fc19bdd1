/*
 * Hosts the app's main screen, where a navigation drawer picks one of eight sections and each pick
 * replaces the fragment in the container view. The chosen zero-based index is kept in
 * mSelectedDrawerSection and saved in preferences under "last_used". onCreateOptionsMenu inflates
 * a menu for that section, and onPrepareOptionsMenu then shows or hides items by sign-in state and
 * by the saved feed tab. Sign-in starts LoginActivity for a result; onActivityResult passes the
 * returned extra to UserService and, on success, saves the user, refreshes the drawer and rebuilds
 * the feed pager. Child fragments report location, picked dates and tab changes through the
 * implemented listener interfaces.
 */
package edu.bramebex.mobile.aggie.activities;

import androidx.core.view.MenuItemCompat;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.User;
import edu.bramebex.mobile.aggie.fragments.AggieDishFragment;
import edu.bramebex.mobile.aggie.fragments.BusPagerFragment;
import edu.bramebex.mobile.aggie.fragments.CanvasFragment;
import edu.bramebex.mobile.aggie.fragments.CoursesFragment;
import edu.bramebex.mobile.aggie.fragments.DatePickerFragment;
import edu.bramebex.mobile.aggie.fragments.EmailFragment;
import edu.bramebex.mobile.aggie.fragments.FeedListFragment;
import edu.bramebex.mobile.aggie.fragments.FeedPagerFragment;
import edu.bramebex.mobile.aggie.fragments.MapSearchFragment;
import edu.bramebex.mobile.aggie.fragments.MapsTabsFragment;
import edu.bramebex.mobile.aggie.fragments.NavigationDrawerFragment;
import edu.bramebex.mobile.aggie.fragments.ResourceListFragment;
import edu.bramebex.mobile.aggie.service.DbService;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.PreferenceService;
import edu.bramebex.mobile.aggie.service.TrackingService;
import edu.bramebex.mobile.aggie.service.UserService;

import java.util.Date;

public class MainActivity extends AppCompatActivity implements FeedListFragment.FeedLocationListener,
        DatePickerFragment.DateSetListener, FeedPagerFragment.FeedTabChangeListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks{

    /**
     * Request code given to startActivityForResult for LoginActivity; onActivityResult acts only
     * on results that carry this code.
     */
    private static final int LOGIN_INTENT_REQUEST_CODE = 1000;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #setupActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * Zero-based index of the current drawer section, which decides the menu that is inflated and
     * the menu rules that run; it is 0, the feed section, until a drawer item is picked.
     */
    private int mSelectedDrawerSection = 0;
    /**
     * Last non-null location reported through updateLocation; null until the first report arrives.
     */
    private Location mUserLocation;
    /**
     * Menu from the latest onCreateOptionsMenu run with the drawer closed; onFeedTabChanged reuses
     * it to re-run the visibility rules without a full rebuild.
     */
    private Menu mOptionsMenu;
    /**
     * Set through setMapSearchFragment; the map search view forwards query text to it only while
     * it is visible.
     */
    private MapSearchFragment mMapSearchFragment;
    /**
     * Feed pager for section 0; sign-in and sign-out replace it with a new instance, and picked
     * dates are sent to it.
     */
    private FeedPagerFragment mFeedPagerFragment;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Applies standard navigation mode and mTitle to the support action bar; called after each
     * menu build and from setActionBarTitle, and it needs the theme to supply an action bar
     * because the result is used directly.
     */
    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    /**
     * Builds a send intent to the feedback address, with a subject made from a string resource and
     * the app's version name, then shows an app chooser.
     */
    private void sendFeedbackEmail(){
        // Stays empty if the package lookup throws, so the subject is still built, only without a
        // version.
        String versionName = "";

        try{
            PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageinfo.versionName;


        }catch(Exception e) {
            Log.e("Aggie Mobile", "ERROR: Exception", e);
        }

        String email = "feedback@support.example";
        String[] recipients = {email};

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);

        // The resource string serves as a format pattern, with versionName as its only argument.
        String emailSubject = String.format(getResources().getString(R.string.email_feedback_subject), versionName);

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

        String emailChooserText = getResources().getString(R.string.email_feedback_chooser);

        // The chooser lets the user pick the mail app each time rather than using a default.
        startActivity(Intent.createChooser(emailIntent, emailChooserText));
    }


    /**
     * Sets up the search action view in the maps menu: white text and hint, expanded by default,
     * the searchable configuration of this activity, and live filtering. Returns early when the
     * menu has no search item, as with menus other than maps_search.
     */
    public void setupMapSearchView(Menu menu){
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.action_map_search);

        if(searchMenuItem == null){

            return;
        }

        final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
        // Looks up the SearchView's inner text field to recolor it; the lookup can return null, so
        // the color is set only when it is found.
        TextView searchTextView = (TextView)searchView.findViewById(R.id.search_src_text);

        if (searchTextView != null) {
            searchTextView.setTextColor(Color.WHITE);
        }

        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);

        // The hint is wrapped in HTML font markup so it shows white, like the text color set
        // above.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + getResources().getString(R.string.maps_search_hint) + "</font>"));

        // Binds the view to the searchable configuration declared for this activity, so submitted
        // queries go through the system search framework.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering happens only while a map search fragment is registered and its isVisible()
                // check passes. Otherwise false is returned and the event is not consumed.
                if(mMapSearchFragment != null && mMapSearchFragment.isVisible()){

                    mMapSearchFragment.filterSearchResults(newText);

                    return true;
                }

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to the SearchView's default handling with the
                // searchable configuration set above.
                return false;
            }
        });

    }


    /**
     * Returns the last location given to updateLocation, or null if none has arrived yet.
     */
    public Location getUserLocation(){

        return mUserLocation;
    }


    /**
     * Hides the soft keyboard of the focused view; with no focused view it does nothing.
     */
    public void hideKeyboard(){

        if(getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }


    /**
     * Stores the title and applies it to the action bar now. setupActionBar applies it again on
     * every later menu build.
     */
    public void setActionBarTitle(String sectionTitle){

        mTitle = sectionTitle;
        setupActionBar();
    }


    /**
     * Registers the fragment that the map search view filters; passing null stops filtering, and
     * query changes are then not consumed.
     */
    public void setMapSearchFragment(MapSearchFragment mapSearchFragment){

        mMapSearchFragment = mapSearchFragment;
    }


    /**
     * Swaps the container content for the section at the zero-based position. The section number
     * is position + 1, so position 3 creates EmailFragment with section 4. The position is saved
     * as "last_used" before the switch, even for unknown positions that reach the default branch.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, String title) {
        // Closes any open keyboard, for example one from the map search field, before the screen
        // changes.
        hideKeyboard();

        int sectionNumber;

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment;
        FragmentTransaction fragmentTransaction;

        sectionNumber = position + 1;

        // Must be set before the menu is rebuilt, since onCreateOptionsMenu and
        // onPrepareOptionsMenu both switch on it.
        mSelectedDrawerSection = position;

        PreferenceService.getInstance().getPreferences().edit().putInt("last_used", mSelectedDrawerSection).apply();

        switch (position) {
            case 0:
                   // Kept in a field, unlike the other sections, so date picks, sign-in and
                   // sign-out can reach or replace the feed pager; it is also the only section
                   // given the drawer title.
                   mFeedPagerFragment = FeedPagerFragment.newInstance(sectionNumber, title);
                   fragmentTransaction = fragmentManager.beginTransaction();

                   fragmentTransaction.replace(R.id.container, mFeedPagerFragment);
                   fragmentTransaction.commit();

                // Returning here acts the same as break, since nothing follows the switch.
                return;
            case 1:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = BusPagerFragment.newInstance(sectionNumber);

                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.commit();
                break;
            case 2:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = CoursesFragment.newInstance(sectionNumber);

                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.commit();
                break;
            case 3:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = EmailFragment.newInstance(sectionNumber);

                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.commit();
                break;
            case 4:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = MapsTabsFragment.newInstance(sectionNumber);

                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.commit();
                break;
            case 5:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = CanvasFragment.newInstance(sectionNumber);

                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.commit();
                break;
            case 6:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = AggieDishFragment.newInstance(sectionNumber);

                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.commit();
                break;
            case 7:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = ResourceListFragment.newInstance(sectionNumber);

                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.commit();
                break;
            default:
                // Positions outside 0 to 7 leave the current fragment in place and are only
                // logged.
                Log.e("Aggie Mobile", "ERROR: onNavigationDrawerItemSelected : Undefined Drawer Section : section : " + position);
                break;
        }

    }


    /**
     * Runs onPrepareOptionsMenu again on the stored menu so the date picker item follows the new
     * feed tab; skipped until a menu has been built.
     */
    @Override
    public void onFeedTabChanged(){
        if(mOptionsMenu != null){
            this.onPrepareOptionsMenu(mOptionsMenu);
        }
    }


    /**
     * Null is ignored, so a known location is kept.
     */
    @Override
    public void updateLocation(Location location) {
        if(location != null){
            mUserLocation = location;
        }
    }


    /**
     * Passes the picked date to the feed pager; it is dropped if no feed pager has been created
     * yet.
     */
    @Override
    public void onDateSelected(Date selectedDate) {
        if(mFeedPagerFragment != null) {
            mFeedPagerFragment.setHappeningTodayDate(selectedDate);
        }
    }


    /**
     * Handles only the login request. On RESULT_OK with non-null extras, the "cas_ticket" string
     * goes to UserService.authenticate. On success the user is saved, the drawer shows the user's
     * items, a toast shows the name, and any feed pager is rebuilt. On error a toast is shown and
     * the error is logged.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        if(LOGIN_INTENT_REQUEST_CODE == requestCode){

            if(Activity.RESULT_OK == resultCode){    //user has successfully logged in

                if(data != null) {
                    Bundle results = data.getExtras();

                    if(results != null) {

                        String ticket = results.getString("cas_ticket");

                        UserService.getInstance().authenticate(ticket, new CallbackAdapter<User>() {

                            @Override
                            public void onError() {
                                Toast.makeText(MainActivity.this, R.string.login_auth_error, Toast.LENGTH_SHORT).show();
                                Log.e("Aggie Mobile", "ERROR: MainActivity : onActivityResult : authenticate : onError");
                            }

                            @Override
                            public void onItem(User result) {
                                UserService.getInstance().saveUser(result);
                                mNavigationDrawerFragment.updateDrawerItems(result);

                                Toast.makeText(MainActivity.this, result.getFirstName() + " " + result.getLastName(), Toast.LENGTH_SHORT).show();

                                if(mFeedPagerFragment != null){
                                    FragmentManager fragmentManager = getSupportFragmentManager();

                                    // A new instance is created, so the feed loads again for the
                                    // signed-in user; it keeps the old pager's section number and
                                    // takes the "all" feed title.
                                    mFeedPagerFragment = FeedPagerFragment.newInstance(mFeedPagerFragment.getSectionNumber(), getString(R.string.feed_pager_item_all));

                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                    fragmentTransaction.replace(R.id.container, mFeedPagerFragment);
                                    fragmentTransaction.commit();

                                    // Makes the menu callbacks run again, so sign-in is hidden and
                                    // sign-out and personalize are shown.
                                    supportInvalidateOptionsMenu();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before the drawer fragment is looked up by
        // ID, and the drawer is set up before its items are drawn.
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_main);

        // The drawer fragment comes from the layout, so it exists once setContentView returns;
        // later code uses the field directly.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mTitle = getTitle();

        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Passes no user, the same call that sign-out makes, while the sign-in path passes the
        // authenticated user.
        mNavigationDrawerFragment.updateDrawerItems(null);


        // Play services availability check; 0 means available
        int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // When Play services are missing or unusable, the library's error dialog is shown; the
        // status code is also used as the dialog's request code.
        if (availability != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(availability, this, availability).show();
        }
    }


    /**
     * With the drawer open, nothing is added and the superclass decides. Otherwise the menu is
     * stored, then activity_feed is inflated for section 0, maps_search plus search view setup for
     * section 4, and main for every other value, unknown ones included, and the title is applied
     * again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (!mNavigationDrawerFragment.isDrawerOpen()) {

            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.

            mOptionsMenu = menu;

            switch(mSelectedDrawerSection){

                case 0:
                    getMenuInflater().inflate(R.menu.activity_feed, menu);
                    break;
                case 1:
                    getMenuInflater().inflate(R.menu.main, menu);
                    break;
                case 2:
                    getMenuInflater().inflate(R.menu.main, menu);
                    break;
                case 3:
                    getMenuInflater().inflate(R.menu.main, menu);
                    break;
                case 4:
                    getMenuInflater().inflate(R.menu.maps_search, menu);
                    setupMapSearchView(menu);
                    break;
                case 5:
                    getMenuInflater().inflate(R.menu.main, menu);
                    break;
                case 6:
                    getMenuInflater().inflate(R.menu.main, menu);
                    break;
                case 7:
                default:
                    getMenuInflater().inflate(R.menu.main, menu);
                    break;
            }

            setupActionBar();

            // Returning true shows the menu; item visibility is adjusted afterwards in
            // onPrepareOptionsMenu.
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Closes the shared data source when this activity is destroyed, before the superclass
        // teardown.
        DbService.getInstance().getDataSource().close();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the hardware menu key to the options menu and consumes it; all other keys get
        // default handling.
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            openOptionsMenu();
            return true;
        } else {
            return super.onKeyDown (keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch (item.getItemId()) {
            // The activity is passed as listener, so the picked date comes back through
            // onDateSelected.
            case R.id.action_pick_date:
                DatePickerFragment datePickerDialog = DatePickerFragment.newInstance(this);
                datePickerDialog.show(getSupportFragmentManager(), "DatePicker");
                return true;
            // Consumed with no further action.
            case R.id.action_subject_search:
                return true;
            case R.id.action_feed_sign_in:
                // letting the user sign in
                startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_INTENT_REQUEST_CODE);

                TrackingService.getInstance().trackEvent(MainActivity.class.getSimpleName(), "menu", "action_feed_sign_in");
                return true;

            // Sign-out logs the user out, resets the drawer, clears user data from the local
            // store, then replaces the feed pager with a new instance that keeps the previous
            // section number, and rebuilds the menu.
            case R.id.action_feed_sign_out:
                // sign the user out

                UserService.getInstance().logout();
                mNavigationDrawerFragment.updateDrawerItems(null);
                FragmentManager fragmentManager = getSupportFragmentManager();

                DbService.getInstance().getDataSource().clearUserData();

                // clear the old fragment
                mFeedPagerFragment = FeedPagerFragment.newInstance(mFeedPagerFragment.getSectionNumber(), getString(R.string.feed_pager_item_all));

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.container, mFeedPagerFragment);
                fragmentTransaction.commit();

                // Rebuilds the menu so sign-in shows again and sign-out and personalize are
                // hidden.
                supportInvalidateOptionsMenu();

                TrackingService.getInstance().trackEvent(MainActivity.class.getSimpleName(), "menu", "action_feed_sign_out");
                return true;
             case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                TrackingService.getInstance().trackEvent(MainActivity.class.getSimpleName(), "menu", "action_settings");
                return true;

            case R.id.action_personalize_feed:
                startActivity(new Intent(this, PersonalizeFeedActivity.class));
                TrackingService.getInstance().trackEvent(MainActivity.class.getSimpleName(), "menu", "action_personalize_feed");
                return true;
             case R.id.action_feedback:
                sendFeedbackEmail();
                TrackingService.getInstance().trackEvent(MainActivity.class.getSimpleName(), "menu", "action_feedback");
                return true;
        }

        // Unhandled IDs, the Home/Up button included, go to the superclass.
        return super.onOptionsItemSelected(item);
    }



    /**
     * Runs before each menu display and also from onFeedTabChanged. In section 0 with the drawer
     * closed, the date picker is shown only when the saved "current_feed_tab" is 1; a missing
     * value reads as 0, which hides it. Then, whatever the drawer state, the account items are
     * toggled by whether UserService holds a user.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // if the drawer is opened, then use the regular option menu

            switch (mSelectedDrawerSection) {
                case 0:
                    // The tab index is read from preferences rather than from the pager; tab 1 is
                    // the only one that shows the date picker.
                    int currentPagerItem = PreferenceService.getInstance().getPreferences().getInt("current_feed_tab", 0);

                    MenuItem pickDate = menu.findItem(R.id.action_pick_date);

                    if(currentPagerItem == 1){

                        pickDate.setVisible(true);
                    }else {
                        pickDate.setVisible(false);
                    }

                    break;
            }
        }

        // A null user means signed out: sign-in is shown and sign-out and personalize are hidden,
        // and the else branch does the reverse. Each item is null-checked because the current menu
        // may not contain it.
        if(UserService.getInstance().getUser() == null){   // user not logged in

            MenuItem signInItem = menu.findItem(R.id.action_feed_sign_in);

            if(signInItem != null) {
                signInItem.setVisible(true);
            }

            MenuItem signOutItem = menu.findItem(R.id.action_feed_sign_out);

            if(signOutItem != null) {
                signOutItem.setVisible(false);
            }

            MenuItem personalizeFeed = menu.findItem(R.id.action_personalize_feed);

            if(personalizeFeed != null){
                personalizeFeed.setVisible(false);
            }
        }else{
            MenuItem signInItem = menu.findItem(R.id.action_feed_sign_in);

            if(signInItem != null) {
                signInItem.setVisible(false);
            }

            MenuItem signOutItem = menu.findItem(R.id.action_feed_sign_out);

            if(signOutItem != null) {
                signOutItem.setVisible(true);
            }

            MenuItem personalizeFeed = menu.findItem(R.id.action_personalize_feed);

            if(personalizeFeed != null){
                personalizeFeed.setVisible(true);
            }
        }

        // Always returns true, so the menu is shown.
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();

    }
    /**
     * Reports this screen to the tracking service on each start, including when the user returns
     * from another activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        TrackingService.getInstance().trackScreen(MainActivity.class.getSimpleName());
    }

}
