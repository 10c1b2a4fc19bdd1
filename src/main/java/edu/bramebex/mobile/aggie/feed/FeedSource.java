/*
 * Parses one feed source description from JSON into its id, name, label name, and the icon and id
 * of its first activity type. After parsing, the icon name is mapped to a glyph string resource
 * and the activity type id to a color code, using the same name lists and color codes as feed
 * items. Subscription state starts false and is changed through setSubscribed.
 */
package edu.bramebex.mobile.aggie.feed;

import android.util.Log;

import edu.bramebex.mobile.aggie.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedSource {

    /**
     * Icon names matched exactly against the first activity type's "icon" value. Unlike feed
     * items, the value isn't trimmed, so an icon name with surrounding spaces falls to the default
     * glyph.
     */
    private static final String ICON_BAR_CHART = "icon-bar-chart";
    private static final String ICON_BOOK = "icon-book";
    private static final String ICON_BULLHORN = "icon-bullhorn";
    private static final String ICON_CALENDAR = "icon-calendar";
    private static final String ICON_CODE = "icon-code";
    private static final String ICON_COMMENTS_ALT = "icon-comments-alt";
    private static final String ICON_COMMENT_ALT = "icon-comment-alt";
    private static final String ICON_GLOBE = "icon-globe";
    private static final String ICON_HOME = "icon-home";
    private static final String ICON_QUOTE_LEFT = "icon-quote-left";
    private static final String ICON_RSS = "icon-rss";
    private static final String ICON_TROPHY = "icon-trophy";
    private static final String ICON_WARNING_SIGN = "icon-warning-sign";
    private static final String ICON_WRENCH = "icon-wrench";

    /**
     * Activity type ids that select the color code; this class assigns no item type, so only the
     * color depends on them.
     */
    private static final String TYPE_ALERT = "alert";

    private static final String TYPE_EVENT = "event";

    private static final String TYPE_NEWS = "news";

    private static final String TYPE_NOTIFICATION = "notification";

    private static final String TYPE_POLL = "poll";

    private static final String TYPE_SMARTSITE_ANNOUNCEMENT = "smartsite-announcement";

    private static final String TYPE_SMARTSITE_ASSIGNMENT = "smartsite-assignment";

    /**
     * Required by the constructor; only its "name" value is kept, in sourceLabelName.
     */
    private JSONObject sourceLabel;

    private JSONArray activityTypes;

    private String activityType;

    private String icon;

    private String iconColor;

    private int iconResourceId;

    private String id;

    /**
     * Both start false in the constructor; isSubscribed changes through setSubscribed.
     */
    private boolean isRequired;

    private boolean isSubscribed;

    private String name;

    private String sourceLabelName;


    /**
     * Parses the source JSONObject and sets the needed data
     *
     * @param jObject JSON data object describing a feed source.
     * @throws JSONException when a required key is missing or activityTypes is empty.
     */
    public FeedSource(JSONObject jObject) throws JSONException {

        try {

            // Because i stays 0, only the first activity type supplies icon and activityType, and
            // later entries are ignored. An empty array makes getJSONObject throw, which is thrown
            // on to the caller like any missing key.
            int i = 0;
            isRequired = false;
            isSubscribed = false;
            // sourceId, sourceName, sourceLabel and activityTypes are all required. The first
            // missing one throws, so no icon or color is ever assigned for that source.
            id = jObject.getString("sourceId");
            name = jObject.getString("sourceName");
            sourceLabel = jObject.getJSONObject("sourceLabel");
            activityTypes = jObject.getJSONArray("activityTypes");

            if (activityTypes != null) {

                JSONObject activityType = activityTypes.getJSONObject(i);

                icon = activityType.getString("icon");
                this.activityType = activityType.getString("id");
            }

            if (sourceLabel != null) {
                // A label without a "name" key throws as well.
                sourceLabelName = sourceLabel.getString("name");
            }

        } catch (JSONException e) {

            Log.e("Aggie Mobile", "ERROR : Exception : ", e);
            // The exception is logged and rethrown unchanged, so a source whose description fails
            // to parse is never constructed.
            throw e;
        }

        // Must follow parsing, because both switches need a non-null icon and activityType, which
        // the try block ensures by throwing otherwise.
        assignIconResourceId();
        assignIconColor();
    }

    /**
     * Assigns a color code based on the source's activity type.
     */
    private void assignIconColor() {

        // Switches on the activity type id, not an object type; notification and unlisted ids
        // share one color code.
        switch (activityType) {

            case TYPE_ALERT:
                iconColor = "#c0392b";
                break;

            case TYPE_EVENT:
                iconColor = "#9b59b6";
                break;

            case TYPE_SMARTSITE_ANNOUNCEMENT:
                iconColor = "#f1c40f";
                break;

            case TYPE_NOTIFICATION:
                iconColor = "#3498db";
                break;

            case TYPE_NEWS:
                iconColor = "#1abc9c";
                break;

            default:
                iconColor = "#3498db";
                break;
        }
    }

    /**
     * Assigns an icon resource ID based on the source's icon name.
     */
    private void assignIconResourceId() {

        // Unlisted names, including logo paths, get the comment glyph, the same one
        // icon-comment-alt maps to.
        switch (icon) {

            case ICON_BAR_CHART:
                iconResourceId = R.string.fa_bar_chart_o;
                break;

            case ICON_BOOK:
                iconResourceId = R.string.fa_book;
                break;

            case ICON_BULLHORN:
                iconResourceId = R.string.fa_bullhorn;
                break;

            case ICON_CALENDAR:
                iconResourceId = R.string.fa_calendar;
                break;

            case ICON_CODE:
                iconResourceId = R.string.fa_code;
                break;

            case ICON_COMMENT_ALT:
                iconResourceId = R.string.fa_comment_o;
                break;

            case ICON_COMMENTS_ALT:
                iconResourceId = R.string.fa_comments_o;
                break;

            case ICON_GLOBE:
                iconResourceId = R.string.fa_globe;
                break;

            case ICON_HOME:
                iconResourceId = R.string.fa_home;
                break;

            case ICON_QUOTE_LEFT:
                iconResourceId = R.string.fa_quote_left;
                break;

            case ICON_RSS:
                iconResourceId = R.string.fa_rss;
                break;

            case ICON_TROPHY:
                iconResourceId = R.string.fa_trophy;
                break;

            case ICON_WARNING_SIGN:
                iconResourceId = R.string.fa_exclamation_triangle;
                break;

            case ICON_WRENCH:
                iconResourceId = R.string.fa_wrench;
                break;

            default:
                iconResourceId = R.string.fa_comment_o;
                break;
        }
    }

    public String getIcon() {

        return icon;
    }

    public String getIconColor() {

        return iconColor;
    }

    /**
     * Returns the string resource ID of the icon glyph matching the icon name of this source.
     *
     * @return The string resource ID of the icon glyph matching the icon name of this source.
     */
    public int getIconResourceId() {

        return iconResourceId;
    }

    public String getId() {

        return id;
    }

    public String getName() {

        return name;
    }

    public String getSourceLabelName() {

        return sourceLabelName;
    }

    /**
     * True when the icon value is a logo path; such a value matches no icon name, so its resource
     * ID is the default glyph.
     */
    public boolean isLogo() {

        return this.icon.contains("/content/logos/");
    }

    public boolean isRequired() {

        return isRequired;
    }

    public boolean isSubscribed() {

        return isSubscribed;
    }

    /**
     * Changes only this object's flag; the JSON object the constructor received isn't stored here.
     */
    public void setSubscribed(boolean subscribed) {

        this.isSubscribed = subscribed;
    }
}
