/*
 * Wraps one feed entry parsed from JSON, or a synthetic header row for a group of happening-today
 * events, and gives the view layer display-ready values for it. The JSON constructor reads the
 * required keys eagerly and throws on the first missing one. It then maps the parsed icon name to
 * a glyph resource, the object type to a color code, and the object type to a numeric item type.
 * Item types are 0 for ordinary entries, 1 for events, 2 for polls and 3 for headers built by the
 * string constructor. Date strings are kept raw and parsed on demand with a
 * "yyyy-MM-dd'T'HH:mm:ss" pattern, and several getters return HTML anchor markup.
 */
package edu.bramebex.mobile.aggie.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import edu.bramebex.mobile.aggie.MainApplication;
import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.service.PreferenceService;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the parsed JSON data object representing an item from the feed.
 */
public class FeedItem {

    /**
     * Icon names as they appear in the item's "icon" key. assignIconResourceId maps each one to a
     * glyph string resource, and any name not listed here gets the comment glyph.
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
     * Durations in milliseconds that getRelativeTime uses to pick a unit: 86400000 is 24 × 60 × 60
     * × 1000, and ONE_WEEK is 7 × ONE_DAY.
     */
    private static final long ONE_DAY = 86400000;

    private static final long ONE_HOUR = 3600000;

    private static final long ONE_MINUTE = 60000;

    private static final long ONE_SECOND = 1000;

    private static final long ONE_WEEK = 604800000;

    /**
     * Values of the object's "objectType" key that assignIconColor and assignFeedItemType switch
     * on.
     */
    private static final String TYPE_ALERT = "alert";

    private static final String TYPE_EVENT = "event";

    private static final String TYPE_NEWS = "news";

    private static final String TYPE_NOTIFICATION = "notification";

    private static final String TYPE_POLL = "poll";

    private static final String TYPE_SMARTSITE_ANNOUNCEMENT = "smartsite-announcement";

    private static final String TYPE_SMARTSITE_ASSIGNMENT = "smartsite-assignment";

    private JSONArray attachments;

    private String content;

    private JSONObject contentImage;

    private int contentImageHeight;

    private String contentImageSource;

    private String contentImageUrl;

    private int contentImageWidth;

    /**
     * The whole JSON object passed to the constructor, stored before parsing and returned by
     * getData; header items leave it null.
     */
    private JSONObject data;

    private JSONObject actor;

    private String displayName;

    private JSONObject ucdEdusMeta;

    private JSONObject ucdEdusModel;

    private String endDate;

    private JSONObject event;

    /**
     * Raw event strings: null when there is no event object, and "" when the event lacks the key.
     */
    private String eventEndDate;

    private String eventLocation;

    private String eventStartDate;

    /**
     * Set once at construction and not changed afterwards; read through getFeedItemType.
     */
    private int feedItemType;

    private String happeningTodayHeader;

    private JSONObject highDims;

    private int highDimsHeight;

    private String highDimsUrl;

    private int highDimsWidth;

    private JSONObject imgDimensions;

    private String icon;

    private String iconColor;

    private int iconResourceId;

    /**
     * True only for items built by the header constructor.
     */
    private boolean isHappeningTodayHeader;

    /**
     * Starts false and changes only through setHappeningTodayPost; header items leave it false.
     */
    private boolean isHappeningTodayPost;

    /**
     * Expanded state of a header's group; starts false and is toggled through
     * setHappeningTodayPostsExpanded.
     */
    private boolean isHappeningTodayPostsExpanded;

    /**
     * Both coordinates stay 0.0 unless the geo object has non-empty latitude and longitude
     * strings; hasLocation and getLocationHtml treat 0.0 as no location.
     */
    private double latitude;

    private JSONObject location;

    private JSONObject locationGeo;

    private double longitude;

    private JSONObject normalDims;

    private int normalDimsHeight;

    private String normalDimsUrl;

    private int normalDimsWidth;

    /**
     * Count passed to the header constructor; stays 0 for parsed items.
     */
    private int numHappeningTodayEventsForTime;

    private JSONObject object;

    private String objectId;

    private String objectType;

    private double priority;

    /**
     * Raw post start string from ucdEdusMeta; getRelativeTime parses it, and getStartDate returns
     * it unparsed.
     */
    private String startDate;

    private String title;

    private String url;

    private String urlDisplayName;


    /**
     * Builds a header row rather than a parsed entry, so every JSON-derived field stays null or
     * zero: getTitle returns null and hasLocation returns false.
     */
    public FeedItem(String happeningTodayHeader, int numRelatedEvents) {

        isHappeningTodayHeader = true;
        this.happeningTodayHeader = happeningTodayHeader;
        isHappeningTodayPostsExpanded = false;
        numHappeningTodayEventsForTime = numRelatedEvents;

        // Type 3 lies outside the 0 to 2 range that assignFeedItemType produces, which lets
        // headers be told apart from parsed items.
        feedItemType = 3;
    }

    /**
     * Parses JSON data object representing an item from the feed.
     *
     * @param jObject JSON data object representing an item from the feed.
     * @throws JSONException when a required key is missing.
     */
    public FeedItem(JSONObject jObject) throws JSONException {

        data = jObject;
        isHappeningTodayPost = false;
        isHappeningTodayHeader = false;

        // Every required key is read inside one try block. The first missing key ends parsing and
        // is thrown on to the caller.
        try {

            object = jObject.getJSONObject("object");
            title = jObject.getString("title");
            // Trimmed so that surrounding whitespace doesn't defeat the exact-match switch in
            // assignIconResourceId.
            icon = jObject.getString("icon").trim();
            priority = jObject.getDouble("priority");
            objectId = object.getString("id");
            // optJSONObject and optString return null or "" for an absent key instead of throwing,
            // so location, content and contentImage are optional while every key read with a get
            // method is required.
            location = object.optJSONObject("location");
            content = object.optString("content");
            objectType = object.getString("objectType");
            contentImage = object.optJSONObject("contentImage");

            actor = jObject.getJSONObject("actor");

            displayName = actor.getString("displayName");

            ucdEdusMeta = jObject.getJSONObject("ucdEdusMeta");

            startDate = ucdEdusMeta.getString("startDate");
            endDate = ucdEdusMeta.getString("endDate");

            // ucdEdusModel comes from the inner object, whereas ucdEdusMeta comes from the top
            // level.
            ucdEdusModel = object.getJSONObject("ucdEdusModel");

            url = ucdEdusModel.optString("url");
            urlDisplayName = ucdEdusModel.optString("urlDisplayName");
            event = ucdEdusModel.optJSONObject("event");
            attachments = ucdEdusModel.optJSONArray("attachments");

            // With an event present, optString gives "" for each absent event key, so these fields
            // are null only when there is no event.
            if (event != null) {
                eventLocation = event.optString("location");
                eventStartDate = event.optString("startDate");
                eventEndDate = event.optString("endDate");
            }

            // Inside an image, the source, the dimensions and the normal size are required, so an
            // image missing any of them makes the whole item fail; the high size is optional.
            if (contentImage != null) {

                contentImageSource = contentImage.getString("source");
                imgDimensions = contentImage.getJSONObject("dimensions");
                highDims = imgDimensions.optJSONObject("high");
                normalDims = imgDimensions.getJSONObject("normal");

                normalDimsHeight = normalDims.getInt("height");
                normalDimsWidth = normalDims.getInt("width");

                // For the "aggiefeed" source a fixed host is prefixed to the url value; for any
                // other source the value is used as given.
                if (contentImageSource.equals("aggiefeed")) {
                    normalDimsUrl = "https://newsfeed.example" + normalDims.getString("url");
                } else {
                    normalDimsUrl = normalDims.getString("url");
                }

                if (highDims != null) {

                    highDimsHeight = highDims.getInt("height");
                    highDimsWidth = highDims.getInt("width");

                    if (contentImageSource.equals("aggiefeed")) {
                        highDimsUrl = "https://newsfeed.example" + highDims.getString("url");
                    } else {
                        highDimsUrl = highDims.getString("url");
                    }
                }

                // Runs only after both sizes are read, because it copies one of them into the
                // contentImage fields.
                chooseImageResolution();
            }

            if (location != null) {

                locationGeo = location.optJSONObject("geo");

                if (locationGeo != null) {

                    String latStr = locationGeo.getString("latitude");
                    String lonStr = locationGeo.getString("longitude");

                    // Empty strings leave the coordinates at 0.0. For example, latitude "38.54"
                    // with longitude "" keeps both at 0.0, so hasLocation reports no location.
                    if (!latStr.equals("") && !lonStr.equals("")) {

                        latitude = Double.parseDouble(latStr);
                        longitude = Double.parseDouble(lonStr);
                    }
                }
            }

        } catch (JSONException e) {

            // The exception is logged and then rethrown unchanged, so construction fails as a
            // whole.
            Log.e("Aggie Mobile", "ERROR : Exception : ", e);
            throw e;
        }

        // These run only after the try block has completed, because they switch on icon and
        // objectType, and a switch on a null string would throw.
        assignIconResourceId();
        assignIconColor();
        assignFeedItemType();
    }

    /**
     * Selects a high image resolution or a normal resolution image URL based on the user's image
     * download preference and whether Wi-Fi is enabled.
     */
    private void chooseImageResolution() {

        // With no high size, normal is the only choice, so the preference and the Wi-Fi state are
        // read only when both sizes exist.
        if (highDims != null) {

            boolean imageResolutionPreference;

            SharedPreferences appPreferences = PreferenceService.getInstance().getPreferences();
            imageResolutionPreference = appPreferences.getBoolean("feed_image_resolution", false);

            // Wi-Fi state is looked up through the application context each time an image item is
            // parsed. isWifiEnabled reports whether the radio is on, not whether it is connected.
            Context context = MainApplication.getContext().getApplicationContext();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Either condition alone picks the high size. With the preference false and Wi-Fi off,
            // the normal url and dimensions are used.
            if (wifiManager.isWifiEnabled() || imageResolutionPreference) {

                contentImageUrl = highDimsUrl;
                contentImageWidth = highDimsWidth;
                contentImageHeight = highDimsHeight;

            } else {

                contentImageUrl = normalDimsUrl;
                contentImageWidth = normalDimsWidth;
                contentImageHeight = normalDimsHeight;
            }

        } else {

            contentImageUrl = normalDimsUrl;
            contentImageWidth = normalDimsWidth;
            contentImageHeight = normalDimsHeight;
        }
    }

    /**
     * Assigns an integer ID number representing the type of FeedItem.
     */
    private void assignFeedItemType() {

        // Only "event" and "poll" get their own type; alerts, news and every other object type
        // share type 0.
        switch (objectType) {

            case TYPE_EVENT:
                feedItemType = 1;
                break;

            case TYPE_POLL:
                feedItemType = 2;
                break;

            default:
                feedItemType = 0;
                break;
        }
    }

    /**
     * Assigns a color code to each item based on the item's object type.
     */
    private void assignIconColor() {

        // Notification and any unlisted object type share the same color code.
        switch (objectType) {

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
     * Assigns an icon resource ID based on the item's icon name.
     */
    private void assignIconResourceId() {

        // An icon matching no listed name, including a logo path (see isLogo), falls to the
        // default comment glyph, the same one icon-comment-alt maps to.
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

    /**
     * Converts a stored "yyyy-MM-dd'T'HH:mm:ss" string to "MM/dd/yyyy hh:mm a" in the default zone
     * and locale, or returns "" when it cannot be parsed. The 12-hour pattern turns hour 13 into
     * "01" followed by the PM marker.
     */
    private String formatDate(String dateTimeString) {

        String result = "";
        Date date;
        SimpleDateFormat localSdf;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String dateFormatPattern = "MM/dd/yyyy hh:mm a";

        sdf.setTimeZone(TimeZone.getTimeZone("UTZ"));

        try {

            date = sdf.parse(dateTimeString);
            localSdf = new SimpleDateFormat(dateFormatPattern);
            result = localSdf.format(date);

        } catch (ParseException e) {

            Log.e("Aggie Mobile", "ERROR: Exception", e);
        }

        return result;
    }

    /**
     * Returns the text after the last slash: "files/2/report.pdf" gives "report.pdf". A path
     * ending in a slash, a path with no slash, and null all give "".
     */
    private String extractFileName(String path) {

        if (path == null) {
            return "";
        }

        int index = path.lastIndexOf('/');

        if (-1 == index) {
            return "";
        }

        return path.substring(index + 1);
    }

    /**
     * Returns an anchor to a fixed survey address whose text is the localized poll link name;
     * nothing item-specific goes into it.
     */
    public String getPollLink() {

        String pollUrl;

        pollUrl = "<a href='" + "https://portal.example/quick_survey/quick_survey.cfm?t=1" + "'>"
                + MainApplication.getContext().getString(R.string.feed_item_poll_url_name)
                + "</a>";

        return pollUrl;
    }

    /**
     * Returns the priority value for this news item.
     *
     * @return The priority value for this news item.
     */
    public double getPriority() {

        return priority;
    }

    public String getStartDate() {

        return startDate;
    }

    public String getTitle() {

        return title;
    }

    /**
     * Returns null, not "", unless both the url and its display name are non-empty. Both are
     * HTML-encoded, so quotes and angle brackets from feed data are escaped inside the anchor.
     */
    public String getUrlHtmlLink() {

        String html = null;

        if (url != null && urlDisplayName != null && !"".equals(url) &&
                !"".equals(urlDisplayName)) {

            html = "<a href='" + TextUtils.htmlEncode(url) + "'>"
                    + TextUtils.htmlEncode(urlDisplayName) + "</a>";
        }

        return html;
    }

    public boolean hasContentImage() {

        return contentImage != null;
    }

    /**
     * Needs both the location and geo objects plus non-zero latitude and longitude; the
     * coordinates stay 0.0 when the geo strings were empty.
     */
    public boolean hasLocation() {

        return (location != null && locationGeo != null && latitude != 0 && longitude != 0);
    }

    public boolean isHappeningTodayHeader() {

        return isHappeningTodayHeader;
    }

    public boolean isHappeningTodayPost() {

        return isHappeningTodayPost;
    }

    public boolean isHappeningTodayPostsExpanded() {

        return isHappeningTodayPostsExpanded;
    }

    /**
     * Tests whether the icon of this news item is a logo path rather than an icon name.
     *
     * @return True if the icon refers to a logo; otherwise False.
     */
    public boolean isLogo() {

        // A logo path matches no icon name, so assignIconResourceId gives such items the default
        // glyph.
        return this.icon.contains("/content/logos/");
    }

    /**
     * Returns false when there is no event, no start date or no day, or when a date fails to
     * parse. Days are compared by year and day of year in the default zone. An event that started
     * on an earlier day counts unless it ended before the day.
     */
    public boolean isEventOnDay(Date day) {

        SimpleDateFormat sdf;
        boolean result = false;

        if (event == null || eventStartDate == null || day == null) {

            result = false;

        } else {

            // Uses the same pattern as the other date methods; the calendars below compare fields
            // in the default zone.
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTZ"));

            try {

                Date startDateDate = sdf.parse(eventStartDate);
                Calendar startCal = new GregorianCalendar();

                startCal.setTime(startDateDate);

                Calendar dateCal = new GregorianCalendar();

                dateCal.setTime(day);

                if (startCal.get(Calendar.YEAR) < dateCal.get(Calendar.YEAR) ||
                        (startCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) &&
                        startCal.get(Calendar.DAY_OF_YEAR) < dateCal.get(Calendar.DAY_OF_YEAR))) {

                    result = true;

                    // The ParsePosition overload returns null instead of throwing, so an empty or
                    // malformed end date keeps the result true. For example, a start two days
                    // before the day with an end of "" gives true.
                    Date endDateDate = sdf.parse(eventEndDate, new ParsePosition(0));

                    if (endDateDate != null) {

                        Calendar endCal = new GregorianCalendar();
                        endCal.setTime(endDateDate);

                        result = endCal.get(Calendar.YEAR) > dateCal.get(Calendar.YEAR) ||
                                (endCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) &&
                                endCal.get(Calendar.DAY_OF_YEAR) >= dateCal.get(Calendar.DAY_OF_YEAR));
                    }

                } else if (startCal.get(Calendar.YEAR) != dateCal.get(Calendar.YEAR) ||
                        startCal.get(Calendar.DAY_OF_YEAR) != dateCal.get(Calendar.DAY_OF_YEAR)) {

                    // Reached when the start is after the day, either later in the same year or in
                    // a later year.
                    result = false;

                } else {

                    // Reached when the start falls on the same calendar day as the day being
                    // checked.
                    if (eventEndDate == null) {

                        result = true;

                    } else {

                        // This parse throws ParseException on an empty or malformed end date, and
                        // the catch below returns false for it.
                        Date endDateDate = sdf.parse(eventEndDate);
                        Calendar endCal = new GregorianCalendar();
                        endCal.setTime(endDateDate);

                        if (endCal.get(Calendar.YEAR) > dateCal.get(Calendar.YEAR) ||
                                (endCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) &&
                                endCal.get(Calendar.DAY_OF_YEAR) > dateCal.get(Calendar.DAY_OF_YEAR))) {

                            result = true;

                        } else if (endCal.get(Calendar.YEAR) != dateCal.get(Calendar.YEAR) ||
                                endCal.get(Calendar.DAY_OF_YEAR) != dateCal.get(Calendar.DAY_OF_YEAR)) {

                            result = false;

                        } else {

                            result = false;
                        }
                    }
                }

            } catch (ParseException e) {

                // Covers an unparsable start date as well as the end date parsed above.
                result = false;
            }

        }

        return result;
    }

    public void setHappeningTodayPost(boolean isHappeningTodayPost) {

        this.isHappeningTodayPost = isHappeningTodayPost;
    }

    public void setHappeningTodayPostsExpanded(boolean isHappeningTodayPostsExpanded) {

        this.isHappeningTodayPostsExpanded = isHappeningTodayPostsExpanded;
    }

    /**
     * Returns "" when there are no attachments, while an attachments array, even an empty one,
     * gets the "Attachments:" line. Each entry becomes an encoded link labeled with its file name,
     * so "files/a.pdf" shows "a.pdf". An entry that fails to read is logged and left out, and the
     * rest still render.
     */
    public String getAttachmentsHtml() {

        String fileLink;
        String fileName;
        String html = "";

        if (attachments != null) {

            html += "Attachments:<br/>";

            for (int i = 0; i < attachments.length(); i++) {

                try {

                    fileLink = attachments.getString(i);
                    fileName = extractFileName(fileLink);
                    html += "<a href='" + TextUtils.htmlEncode(fileLink) + "'>"
                            + TextUtils.htmlEncode(fileName) + "</a><br/>";

                } catch (JSONException e) {

                    Log.e("Aggie Mobile", "ERROR: Exception", e);
                }
            }
        }

        return html;
    }

    /**
     * Returns content description associated with the item.
     *
     * @return A content description associated with the item.
     */
    public String getContent() {

        return content;
    }

    public int getContentImageHeight() {

        return contentImageHeight;
    }

    public String getContentImageUrl() {

        return contentImageUrl;
    }

    public int getContentImageWidth() {

        return contentImageWidth;
    }

    /**
     * Returns the JSON data object representing this feed item.
     *
     * @return JSON data object representing this feed item.
     */
    public JSONObject getData() {

        return data;
    }

    /**
     * Returns the relative-time-ago value for the news item.
     *
     * @return A string describing the relative time that has passed since the news item was posted
     * or created.
     */
    public String getRelativeTime() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date d;
        String relTime;
        long now = System.currentTimeMillis();
        long diff;
        long postTime = 0;

        sdf.setTimeZone(TimeZone.getTimeZone("UTZ"));

        try {

            // If startDate fails to parse, postTime stays 0 and the difference is measured from
            // the epoch.
            d = sdf.parse(startDate);
            postTime = d.getTime();

        } catch (ParseException e) {

            Log.e("Aggie Mobile", "ERROR: Exception", e);
        }

        // A start in the future gives a negative difference, which falls through to the seconds
        // branch; 30 seconds ahead gives "-30s".
        diff = now - postTime;

        // Checks the largest unit first and uses long division, so the count is truncated. For
        // example, 90 minutes is 5400000 ms, below ONE_DAY but at least ONE_HOUR, and 5400000 /
        // 3600000 gives "1h".
        if (diff >= ONE_WEEK) {

            relTime = String.valueOf((int) Math.floor(diff / ONE_WEEK)) + "w";

        } else if (diff >= ONE_DAY) {

            relTime = String.valueOf((int) Math.floor(diff / ONE_DAY)) + "d";

        } else if (diff >= ONE_HOUR) {

            relTime = String.valueOf((int) Math.floor(diff / ONE_HOUR)) + "h";

        } else if (diff >= ONE_MINUTE) {

            relTime = String.valueOf((int) Math.floor(diff / ONE_MINUTE)) + "m";

        } else {

            relTime = String.valueOf((int) Math.floor(diff / ONE_SECOND)) + "s";
        }

        return relTime;
    }

    public String getDisplayName() {

        return displayName;
    }

    public String getEndDate() {

        return endDate;
    }

    /**
     * Headers and items without a usable location return positive infinity, and a missing current
     * location returns 0. Otherwise the first element that Location.distanceBetween fills, the
     * distance in meters, is scaled to miles, so 1609 meters gives about 1.0.
     */
    public double distanceInMiles(Location locationNow) {

        float distance[] = new float[3];

        if (isHappeningTodayHeader() || !hasLocation()) {

            return Double.POSITIVE_INFINITY;

        } else {

            if (locationNow == null) {
                return 0;
            }

            Location.distanceBetween(locationNow.getLatitude(), locationNow.getLongitude(),
                    latitude, longitude, distance);

            return distance[0] * 0.000621371; // convert from meters to miles
        }
    }

    /**
     * Returns "" when the end date is missing, empty or the literal text "null". With makeFriendly
     * set, the value goes through formatDate, which also yields "" for an unparsable value.
     */
    public String getEventEndDate(boolean makeFriendly) {

        final String res;

        if (eventEndDate == null || "".equals(eventEndDate) || "null".equals(eventEndDate)) {
            res = "";
        } else {
            if (makeFriendly) {
                res = formatDate(eventEndDate);
            } else {
                res = eventEndDate;
            }
        }

        return res;
    }

    /**
     * Falls back to the localized not-available text when the event has no location, so callers
     * get displayable text rather than null or "".
     */
    public String getEventLocation() {

        final String res;

        if (eventLocation == null || "".equals(eventLocation)) {

            res = MainApplication.getContext().getString(R.string.feed_item_data_not_available);

        } else {
            res = eventLocation;
        }

        return res;
    }

    /**
     * Unlike getEventEndDate, a missing start returns the localized not-available text rather than
     * "".
     */
    public String getEventStartDate(boolean makeFriendly) {

        final String res;

        if (eventStartDate == null || "".equals(eventStartDate) || "null".equals(eventStartDate)) {

            res = MainApplication.getContext().getString(R.string.feed_item_data_not_available);

        } else {

            if (makeFriendly) {
                res = formatDate(eventStartDate);
            } else {
                res = eventStartDate;
            }
        }

        return res;
    }

    /**
     * Catches every exception, so a null start (headers, items without an event) and an unparsable
     * one both give null instead of throwing.
     */
    public Date parseEventStart() {

        Date startDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        sdf.setTimeZone(TimeZone.getTimeZone("UTZ"));

        try {

            startDate = sdf.parse(eventStartDate);

        } catch (Exception e) {

            Log.v("Aggie Mobile", "unable to parse event start date " + e);
            startDate = null;
        }

        return startDate;
    }

    public int getFeedItemType() {

        return feedItemType;
    }

    public String getHappeningTodayHeader() {

        return happeningTodayHeader;
    }

    /**
     * Formats the start as 12-hour "hh:mm a" in the default zone, so 9:05 gives "09:05" with the
     * AM marker; returns "" when the start cannot be parsed.
     */
    public String getEventStartTime() {

        String result = "";
        Date date;
        Calendar cal;
        SimpleDateFormat localSdf;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String dateFormatPattern = "hh:mm a";

        sdf.setTimeZone(TimeZone.getTimeZone("UTZ"));

        try {

            date = sdf.parse(eventStartDate);
            cal = Calendar.getInstance();
            cal.setTime(date);

            localSdf = new SimpleDateFormat(dateFormatPattern);
            result = localSdf.format(cal.getTime());

        } catch (ParseException e) {

            Log.e("Aggie Mobile", "ERROR: Exception", e);
        }

        return result;
    }

    /**
     * Returns the event start as 24-hour "HH:mm" in the default zone, so happening-today events
     * sort chronologically and every event of one start-time section has the same key. Returns ""
     * when the start cannot be parsed.
     */
    public String getSortKey() {

        Date date = parseEventStart();

        // Zero-padded 24-hour text compares correctly as a string: "09:05" sorts before "13:30",
        // whereas the 12-hour forms "09:05 AM" and "01:30 PM" would sort the other way.
        return (date == null) ? "" : new SimpleDateFormat("HH:mm").format(date);
    }

    /**
     * Returns the happening-today section of this event, which is also its header text: the start
     * time as "hh:mm a" (getEventStartTime), or "" when the start cannot be parsed.
     */
    public String getSectionKey() {

        // Checks parseEventStart first because getEventStartTime catches only ParseException, so a
        // null start would otherwise throw.
        return (parseEventStart() == null) ? "" : getEventStartTime();
    }

    public String getIcon() {

        return icon;
    }

    public String getIconColor() {

        return iconColor;
    }

    /**
     * Returns the string resource ID of the icon glyph matching the icon name of this item.
     *
     * @return The string resource ID of the icon glyph matching the icon name of this item.
     */
    public int getIconResourceId() {

        return iconResourceId;
    }

    /**
     * Links only when both coordinates are non-zero. It skips the location-object checks of
     * hasLocation, which gives the same answer here because the coordinates are set only when
     * those objects exist.
     */
    public String getLocationHtml() {

        String html;

        if (0.0 == latitude || 0.0 == longitude) {

            html = TextUtils.htmlEncode(getEventLocation());

        } else {

            // The map query holds "latitude,longitude", such as 38.5,-121.7, and the link text is
            // the encoded event location or the not-available text.
            html = "<a href='http://maps.google.com/maps?q=" + String.valueOf(latitude)
                    + "," + String.valueOf(longitude) + "'>"
                    + TextUtils.htmlEncode(getEventLocation()) + "</a>";
        }

        return html;
    }

    public int getNumHappeningTodayEventsForTime() {

        return numHappeningTodayEventsForTime;
    }

    public String getObjectId() {

        return objectId;
    }

    /**
     * Returns a string representing the object type of the JSON data object stored in this item.
     *
     * @return A string representing the object type of the JSON data object stored in this item.
     */
    public String getObjectType() {

        return objectType;
    }
}
