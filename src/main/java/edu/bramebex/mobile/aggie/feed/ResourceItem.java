/*
 * Represents one row of a resource list: either a data row read from JSON or a section header row
 * built from a section name alone. Data rows keep the raw JSON and its fields, with a URL or a
 * phone value depending on kind, while header rows hold only the section name. getViewType and
 * isExcluded both derive from the header flag.
 */
package edu.bramebex.mobile.aggie.feed;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceItem {

    /**
     * True only for rows made by the section-name constructor.
     */
    private Boolean isResourceListSectionHeader;

    public String getResourceSection() {
        return resourceSection;
    }

    private JSONObject data;
    private String resourceSectionOrd;
    private String resourceSection;
    private int ord;
    private String name;
    private String info;
    private String kind;
    private String content;
    private URL url;
    private String phone;

    public Boolean getIsResourceListSectionHeader() {
        return isResourceListSectionHeader;
    }

    public ResourceItem(JSONObject params) {
        isResourceListSectionHeader = false;

        try {
            data = params;

            ord = data.getInt("ordinal");
            name = data.getString("name");
            info = data.getString("info");
            kind = data.getString("kind");
            content = data.getString("content");
            resourceSection = data.getString("resourceSection");
            resourceSectionOrd = data.getString("resourceSectionOrd");

            // Only a "link" item reads a URL and only a "url" item reads a phone value; any other
            // kind leaves both null.
            if (kind.equals("link")) {
                phone = null;
                url = new URL(data.getString("url"));
            } else if (kind.equals("url")) {
                url = null;
                phone = data.getString("phone");
            }
        } catch (JSONException e) {
            // A missing field stops parsing there, and the fields after it keep their defaults.
            Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
        } catch (MalformedURLException e) {
            Log.e("Aggie Mobile", "ERROR : URL Exception : ", e);
        }
    }

    // Just the header information
    public ResourceItem(String sectionName) {
        // Header rows leave every other field unset, so getName, getKind and getContent return
        // null for them.
        isResourceListSectionHeader = true;
        resourceSection = sectionName;
    }

    public String getContent() {
        return this.content;
    }

    public JSONObject getData() {
        return data;
    }

    public String getKind() {
        return kind;
    }

    /**
     * Section header rows are excluded from the cache: they carry no data and are inserted again
     * whenever the list is shown.
     */
    public boolean isExcluded() {
        return isResourceListSectionHeader;
    }

    public String getName() {
        return name;
    }

    /**
     * Header rows give 1 and data rows give 0, so the list sees two distinct view types.
     */
    public int getViewType() {
        // return the int version of the Boolean
        return isResourceListSectionHeader ? 1 : 0;
    }
}
