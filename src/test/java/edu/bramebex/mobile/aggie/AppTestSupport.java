package edu.bramebex.mobile.aggie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import edu.bramebex.mobile.aggie.service.PreferenceService;
import edu.bramebex.mobile.aggie.stub.CampusServer;

/**
 * Runs each test against the campus server stand-in, which the app reaches through its "server"
 * setting, with the app's singletons made anew for the test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    private static final String[] SINGLETONS = {"BusService", "DbService", "FeedService", "LocationService",
            "ParkingService", "PreferenceService", "ResourceListService", "TrackingService", "UserService",
            "VolleyService"};

    protected static CampusServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = CampusServer.start(new File("stubs/server/data"));
        }
        for (String name : SINGLETONS) {
            for (Field field : Class.forName("edu.bramebex.mobile.aggie.service." + name).getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        PreferenceService.getInstance().getPreferences().edit().putString("server", server.url()).commit();
    }

    /** Runs the main looper until condition holds, for at most 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
