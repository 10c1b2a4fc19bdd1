/*
 * Opens one private SharedPreferences file on first use and hands the same object to every caller.
 * UserService keeps the user under "user" in it, and VolleyService reads "server" from it.
 */
package edu.bramebex.mobile.aggie.service;

import android.content.Context;
import android.content.SharedPreferences;

import edu.bramebex.mobile.aggie.MainApplication;

public class PreferenceService {

    private static PreferenceService preferenceServiceInstance = null;

    private SharedPreferences mPreferences;

    private PreferenceService() {
        mPreferences = MainApplication.getContext()
                .getSharedPreferences("android.aggiefeed.bramebex.edu", Context.MODE_PRIVATE);
    }

    public static PreferenceService getInstance() {
        if(preferenceServiceInstance == null) {
            preferenceServiceInstance = new PreferenceService();
        }
        return preferenceServiceInstance;
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }
}
