/*
 * Turns one vehicle report, set field by field, into a map marker with a bus icon whose title
 * shows a compass direction and a speed in mph. The heading and speed arrive as strings and are
 * parsed only when the marker is built. The marker takes its position from the last value passed
 * to setCurrentLocation.
 */
package edu.bramebex.mobile.aggie.feed;

import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.bramebex.mobile.aggie.MainApplication;
import edu.bramebex.mobile.aggie.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A location of a vehicle
 */
public class VehicleLocation {

    private LatLng currentLocation;
    private String speed;
    private String heading;

    /**
     * A heading that does not parse as an integer is logged and treated as 0, so it reads as
     * North.
     */
    private String getCompassDirection() {
        int headingDegrees = 0;
        try {
            headingDegrees = Integer.parseInt(heading);

        } catch (NumberFormatException e) {
            Log.e("Aggie Mobile", "EXCEPTION: ", e);
        }

        // The four 90-degree sectors are centred on the compass points; for example, 200 falls in
        // 135 to 224 and gives South.
        if (headingDegrees >= 45 && headingDegrees < 135)       return "East";
        else if (headingDegrees >= 135 && headingDegrees < 225) return "South";
        else if (headingDegrees >= 225 && headingDegrees < 315) return "West";
        else if ((headingDegrees >= 315 && headingDegrees <= 360)
                || (headingDegrees >= 0 && headingDegrees < 45))  return "North";
        // Reached only for values outside 0 to 360, such as -10 or 400, which give an empty
        // direction.
        return "";
    }

    /**
     * Convert speed to mph
     * @return String
     */
    private String getSpeedMph() {
        double speedMph = 0;
        try {
            // Divides km/h by 1.609344 and rounds half-up to two places; for example, "50" gives
            // 31.0686… and then 31.07. A missing or unparsable speed is caught below and returns
            // "0.0".
            speedMph = Double.parseDouble(speed) / 1.609344;
            BigDecimal bd = new BigDecimal(speedMph);
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            speedMph = bd.doubleValue();

        } catch (Exception e) {
            Log.e("Aggie Mobile", "EXCEPTION: ", e);
        }
        return String.valueOf(speedMph);
    }

    /**
     * Create a MarkerOptions instance for this vehicle.
     * @return MarkerOptions instance for this vehicle
     */
    public MarkerOptions createMarkerOptions() {
        // The title format string gets the compass direction first and the mph value second.
        String titleFormat = MainApplication.getContext().getString(R.string.bus_marker_title);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_pin));
        markerOptions.title(String.format(titleFormat, getCompassDirection(), getSpeedMph()));
        markerOptions.position(currentLocation);

        return markerOptions;
    }

    public void setCurrentLocation(LatLng currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }
}
