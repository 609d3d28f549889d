/*
 * Robolectric test of the service that sends positions in the background. It starts a route from
 * home, runs the service that the app started, and then checks through the shadow AlarmManager and
 * the backend's stops that a changed position is sent as the next stop, that a pulse is set again,
 * and that the service stops itself.
 */
package com.alvivo.android.guacamensajero;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MonitorTest extends JobTest {
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    List<Object> stopsOnServer() {
        List<Object> stops = new ArrayList<>();
        // The route is "1" because each test has a new backend; ORDEN values come back sorted by
        // the backend.
        for (Map<String, Object> row : RouteTest.results(backend.answer("getRuta", Map.of("user", "7", "ruta", "1")))) {
            stops.add(row.get("ORDEN"));
        }
        return stops;
    }

    ScheduledAlarm nextPulse() throws InterruptedException {
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // Getting the alarm consumes it, so the next call waits for a newly set one.
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The pulse must fall about 120 s from now, within 1 s.
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarm.triggerAtTime, 1000);
        return alarm;
    }

    @Test
    public void theServiceAndEachPulseSendANewPositionAsTheNextStop() throws Exception {
        logIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        at(9.9333, -84.0833);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tap(home, R.id.iniciarBtn);
        confirm(alert());
        waitFor(() -> prefs.getRutaId() != null);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        MonitorService service = Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1).get();
        at(9.9350, -84.0800);
        ScheduledAlarm pulse = nextPulse();
        // Position 2 means the service sent this fix as the second stop.
        assertEquals(2, prefs.getRutaPos());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Firing the alarm's PendingIntent, followed by a new fix, is expected to add stop 3.
        pulse.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        at(9.9400, -84.0700);
        pulse = nextPulse();
        assertEquals(List.of(1, 2, 3), stopsOnServer());
        // The last sent position is kept as "lat lon".
        assertEquals("9.94 -84.07", prefs.getLast());

        pulse.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        at(9.9400, -84.0700);
        nextPulse();
        // A pulse at the same position adds no stop.
        assertEquals(List.of(1, 2, 3), stopsOnServer());

        // An unchanged position sends nothing, and the pulses go on.
        service = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1).get();
        at(9.9400, -84.0700);
        nextPulse();
        // A fresh service started without the app's intent also sets the next pulse and stops
        // itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of(1, 2, 3), stopsOnServer());
    }
}
