/*
 * Handles the signed-in user. authenticate trades a login ticket for a User, and fetchUser reloads
 * it with the stored token. getUser, hasUser, saveUser and logout keep the user as a JSON string
 * under the "user" preference key. getUser and hasUser fill the static mUserCache from preferences
 * on first use, so later reads skip parsing. Network results arrive through onItem and are not
 * saved here; persisting them takes a separate saveUser call.
 */
package edu.bramebex.mobile.aggie.service;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import edu.bramebex.mobile.aggie.feed.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserService {

    // User object cache
    private static User mUserCache;

    private static UserService userServiceInstance = null;

    private UserService(){}

    public static UserService getInstance(){
        if (userServiceInstance == null){
            userServiceInstance = new UserService();
        }
        return userServiceInstance;
    }

    /**
     * Posts the ticket and a fixed service value as a JSON body; the resulting User goes to
     * onItem, not onSuccess.
     */
    public void authenticate(String ticket, final CallbackAdapter<User> callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("ticket", ticket);
            params.put("service", "https%3A%2F%2Fapp.bulletin.campus.example");
        } catch (JSONException e) {
            Log.e("Aggie Mobile", "ERROR: UserService : authenticate : JSON Body");
            callback.onError();
        }
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST,
                        "https://bulletin.campus.example/api/v1/mobile/auth", params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject arg0) {
                        // No saveUser call here; the new user is neither persisted nor placed in
                        // mUserCache.
                        User u = new User(arg0);
                        callback.onItem(u);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        callback.onError();
                    }
                });
        VolleyService.getInstance().addJsonObjectRequest(request);
    }

    /**
     * commit writes synchronously before the cache is cleared. This is the only place mUserCache
     * is set back to null, and afterwards getUser returns null until a user is saved again.
     */
    public void logout(){
        PreferenceService.getInstance().getPreferences().edit().remove("user").commit();
        mUserCache = null;
    }

    /**
     * Loads the current user from the user endpoint and passes it to onItem.
     */
    public void fetchUser(final Callback<User> callback) {
        // The header map reads the user each time it is built, not once when the request is
        // created.
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.GET,
                        "https://bulletin.campus.example/api/v1/user", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject arg0) {
                        User u = new User(arg0);
                        callback.onItem(u);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        callback.onError();
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                User u = UserService.getInstance().getUser();
                HashMap<String, String> p = new HashMap<>();
                p.put("Authorization", "MobileToken "+ (u != null ? u.getAuthToken() : ""));
                return p;
            }
        };
        VolleyService.getInstance().addJsonObjectRequest(request);
    }

    /**
     * Returns the cached user, or else parses the saved JSON and caches it. Returns null when
     * nothing is saved or the saved JSON fails to parse; a failed parse is tried again on the next
     * call because nothing gets cached.
     */
    public User getUser(){
        if(mUserCache != null){
            return mUserCache;
        }
        String userStr = PreferenceService.getInstance().getPreferences().getString("user", null);
        if (userStr != null) {
            try {
                mUserCache = new User(userStr);
            } catch (JSONException e) {
                Log.e("Aggie Mobile", "ERROR: UserService : getUserFromPreferences : Exception creating user from json");
            }
        }
        return mUserCache;
    }

    /**
     * Same lookup as getUser but returns whether a user exists; a true result also leaves the user
     * in mUserCache.
     */
    public boolean hasUser(){
        if (mUserCache != null) {
            return true;
        }
        String userStr = PreferenceService.getInstance().getPreferences().getString("user", null);
        if (userStr != null) {
            try {
                mUserCache = new User(userStr);
                return true;
            } catch (JSONException e) {
                Log.e("Aggie Mobile", "ERROR: UserService : getUserFromPreferences : Exception creating user from json");
            }
        }
        return false;
    }

    /**
     * Writes only to preferences and leaves mUserCache untouched, so if it already holds a user,
     * getUser keeps returning that one until logout clears it.
     */
    public void saveUser(User u){
        PreferenceService.getInstance().getPreferences().edit()
                .putString("user", u.getData().toString()).commit();
    }
}
