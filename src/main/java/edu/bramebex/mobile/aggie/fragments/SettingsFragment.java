/*
 * Shows the preference screen built from R.xml.preferences and fills in summaries for the
 * signed-in user and the app version each time it resumes. While resumed, it listens for
 * preference changes, logging user changes and copying the two boolean display options into the
 * store returned by PreferenceService. The listener is registered in onResume and removed in
 * onPause, so changes are handled only while the screen is in the foreground.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.User;
import edu.bramebex.mobile.aggie.service.PreferenceService;
import edu.bramebex.mobile.aggie.service.TrackingService;
import edu.bramebex.mobile.aggie.service.UserService;

/**
 * Show the settings view.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume so the listener is not left attached after the
        // screen leaves the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listen for changes to the preference values
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Provide some useful feedback on the current values of the preferences.

        // Status of the configured user.
        Preference userPreference = getPreferenceScreen().findPreference("user");
        User user = UserService.getInstance().getUser();

        if (user != null) {
            // The summary is the login id followed by the full name in parentheses; for example,
            // login "abc" with first name "A" and last name "B" gives "abc (A B)".
            userPreference.setSummary(user.getLoginId() + " (" + user.getFirstName() + " " + user.getLastName() + ")");
        } else {
            userPreference.setSummary(R.string.settings_not_authenticated_user);
        }

        // Version name of the application.
        Preference versionPreference = getPreferenceScreen().findPreference("version");
        // Stays empty if the package lookup fails, so the version row then shows a blank summary.
        String summary = "";

        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            summary = packageInfo.versionName;
        } catch (Exception e) {
            Log.e("Aggie Mobile","ERROR: Exception", e);
        }

        versionPreference.setSummary(summary);
    }

    /**
     * Respond to any preference value changes.
     *
     * @param sharedPreferences  preference context
     * @param key                key for the changed value
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if ("user".equals(key)) {
            Log.i("Aggie Mobile", "INFO: Feed User Id changed : " + sharedPreferences.getString("user", ""));
        }

        if ("feed_image_resolution".equals(key)) {

            // The default applies only when the key is absent; the value is then mirrored into
            // PreferenceService's preferences under the same key.
            boolean value = sharedPreferences.getBoolean("feed_image_resolution", false);
            PreferenceService.getInstance().getPreferences().edit().putBoolean(key, value).apply();
        }

        if ("happening_today_show_distance".equals(key)) {

            // This option defaults to true, unlike the image-resolution option, which defaults to
            // false.
            boolean value = sharedPreferences.getBoolean("happening_today_show_distance", true);
            PreferenceService.getInstance().getPreferences().edit().putBoolean(key, value).apply();
        }
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackingService.getInstance().trackScreen("SettingsFragment");
    }
}
