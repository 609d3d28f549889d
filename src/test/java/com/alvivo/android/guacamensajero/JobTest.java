/*
 * Base for the Robolectric tests of the courier screens. Before each test it starts a local
 * backend HTTP server on a free port and points the app at it; after each test it stops that
 * server. Subclasses log in by writing a courier straight into UserPreferences, feed positions
 * through the shadow LocationManager, and drive screens with tap, confirm, alert and opened.
 * Helpers that act then idle the main looper so that posted work has run before the test checks,
 * and waitFor keeps idling while it waits for work that depends on the server.
 */
package com.alvivo.android.guacamensajero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alvivo.android.guacamensajero.Utils.UserPreferences;
import com.alvivo.android.guacamensajero.backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: the backend stand-in, a logged-in courier, and the device's position. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * JUnit makes a new instance per test, so these fields are fresh each time.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final UserPreferences prefs = new UserPreferences(app);
    Backend backend;

    @Before
    public void serve() throws Exception {
        // A new server for each test keeps its routes empty, so the first route of every test gets
        // ID "1".
        backend = Start.serve();
    }

    @After
    public void stopServing() {
        backend.stop();
    }

    void logIn() throws Exception {
        // ID "7" matches the user that the tests pass to backend.answer.
        prefs.saveUser(new JSONObject("{\"ID\":\"7\",\"NOMBRE\":\"Ana Mora\"}"));
    }

    ShadowLocationManager gps() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The current time stamp makes this the newest fix for code that compares fix times, such
        // as MyLocation.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The device reports this position. */
    void at(double lat, double lon) {
        gps().simulateLocation(location(lat, lon));
        // Idling delivers the fix to main-thread listeners before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app has handled the server's answers. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of a 10 ms sleep, about 20 s, run before the assertion fails; the
        // condition is checked before each sleep, so a state that is already done returns at once.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog alert() {
        // This is the last dialog created even when it has since been dismissed, or null when none
        // has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The screen that the activity started, running. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent. setup drives the new activity through
        // create, start and resume with that intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
