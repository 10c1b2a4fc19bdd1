/*
 * Lazily created singleton whose trackEvent and trackScreen have empty bodies, so the tracking
 * calls that other services such as FeedService make do nothing.
 */
package edu.bramebex.mobile.aggie.service;

public class TrackingService {

    private static TrackingService trackingServiceInstance;

    private TrackingService() {}

    public static TrackingService getInstance() {
        if(trackingServiceInstance == null) {
            trackingServiceInstance = new TrackingService();
        }
        return trackingServiceInstance;
    }

    public void trackEvent(String category, String action, String label) {
        // Intentionally left empty.
    }

    public void trackScreen(String path) {
        // Intentionally left empty.
    }
}
