package edu.bramebex.mobile.aggie.feed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user and the groups they belong to.
 */
public class User {

    // User type group assignments.
    private static final String TYPE_STUDENT = "students";
    /**
     * Compared exactly and case-sensitively against the entries of the "groups" array.
     */
    private static final String TYPE_STAFF = "staff";
    private static final String TYPE_FACULTY = "faculty";

    private JSONObject data;

    private String loginId;
    private String firstName;
    private String lastName;
    private String authToken;
    private List<String> groups;
    private List<String> subscribedSourceIds;

    /**
     * Construct a user instance from a JSON string.
     * @param data JSON string representation of this User instance
     * @throws org.json.JSONException if there is a problem creating the user from the provided data
     */
    public User(String data) throws JSONException {
        this(new JSONObject(data));
    }

    /**
     * Construct a user instance from a JSONObject instance.
     * @param data JSONObject representation of this User instance
     */
    public User(JSONObject data) {
        this.data = data;

        try {
            // loginId and groups are required. getString and getJSONArray throw when the key is
            // absent, and that skips everything after. The optString fields give "" when absent.
            loginId = data.getString("loginId");
            firstName = data.optString("firstName");
            lastName = data.optString("lastName");
            authToken = data.optString("authToken");

            groups = new ArrayList<>();
            // getJSONArray throws on a missing key instead of returning null. A missing "groups"
            // key therefore ends parsing here and leaves subscribedSourceIds null.
            JSONArray userGroups = data.getJSONArray("groups");
            if (userGroups != null) {
                for(int i = 0; i < userGroups.length(); i++) {
                    groups.add(userGroups.getString(i));
                }
            }

            subscribedSourceIds = new ArrayList<>();
            // Optional. optJSONArray returns null when the key is absent, which leaves an empty
            // list.
            JSONArray userSubscribedSourceIds = data.optJSONArray("subscribedSourceIds");
            if (userSubscribedSourceIds != null) {
                for (int i = 0; i < userSubscribedSourceIds.length(); i++) {
                    subscribedSourceIds.add(userSubscribedSourceIds.getString(i));
                }
            }
        } catch (JSONException e) {
            Log.e("Aggie Mobile", "ERROR : Exception : ", e);
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    public JSONObject getData() {
        return data;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLoginId() {
        return loginId;
    }

    public List<String> getSubscribedSourceIds() {
        return subscribedSourceIds;
    }

    /**
     * Exact, case-sensitive match of a group name.
     */
    public boolean isFaculty() {
        return groups.contains(TYPE_FACULTY);
    }

    public boolean isStaff() {
        return groups.contains(TYPE_STAFF);
    }

    public boolean isStudent() {
        return groups.contains(TYPE_STUDENT);
    }
}
