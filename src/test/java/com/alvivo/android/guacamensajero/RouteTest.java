/*
 * Robolectric tests of the home screen's route flow: starting a route, adding stops and ending it,
 * each through the map dialog confirmed at the position from the shadow LocationManager. Each test
 * logs in and grants fine location first, and startRoute leaves route "1" with one listed stop.
 * Results are checked on the list, the two buttons, UserPreferences and the backend's own answers.
 * With no stops the list holds a placeholder row without an ordenLabel, for which cell returns
 * null.
 */
package com.alvivo.android.guacamensajero;

import android.Manifest;
import android.app.AlertDialog;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alvivo.android.guacamensajero.Utils.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RouteTest extends JobTest {
    HomeActivity home;

    @Before
    public void logInWithLocation() throws Exception {
        logIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    HomeActivity home() {
        return home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Taps the button and confirms the position on the map dialog. */
    void confirmMap(int button) {
        tap(home, button);
        confirm(alert());
    }

    ListView list() {
        return home.findViewById(R.id.listView);
    }

    String cell(int row, int id) {
        TextView text = list().getAdapter().getView(row, null, list()).findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    void waitForRows(int rows) throws InterruptedException {
        // Checking the first row's ordenLabel skips the moment when one row is still the
        // placeholder.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == rows && cell(0, R.id.ordenLabel) != null);
    }

    /** Starts a route through the screen, at the device's position. */
    void startRoute() throws InterruptedException {
        at(9.9333, -84.0833);
        home();
        confirmMap(R.id.iniciarBtn);
        waitForRows(1);
    }

    void assertStartState() {
        assertEquals(1, list().getAdapter().getCount());
        assertNull(cell(0, R.id.ordenLabel));
        // Besides one placeholder row, the start state has the start button's own drawable and an
        // end button that is disabled and dimmed to 0.7 alpha.
        assertEquals(R.drawable.btn_iniciar, shadowOf(home.startBtn.getBackground()).getCreatedFromResId());
        assertFalse(home.endBtn.isEnabled());
        assertEquals(0.7f, home.endBtn.getAlpha(), 0);
    }

    @Test
    public void withNoRouteHomeShowsTheStartState() {
        home();
        assertStartState();
    }

    @Test
    public void startingARouteSendsItsFirstPosition() throws Exception {
        startRoute();
        assertEquals("1", prefs.getRutaId());
        assertEquals(1, prefs.getRutaPos());
        // The backend answers "0" for the first stop, but the screen shows "-".
        assertEquals("-", cell(0, R.id.tiempoLabel));
        // With a route open, the start button switches to the stop drawable.
        assertEquals(R.drawable.btn_parada, shadowOf(home.startBtn.getBackground()).getCreatedFromResId());
        assertTrue(home.endBtn.isEnabled());
    }

    @Test
    public void theMarkerFollowsThePositionAndAjustarRecentresIt() {
        at(9.9333, -84.0833);
        home();
        home.findViewById(R.id.iniciarBtn).performClick();
        // Pressing ajustar before idling, and so before the map is ready, must still place the
        // marker once the looper runs.
        alert().findViewById(R.id.ajustarBtn).performClick(); // before the map is ready
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9.9333, home.marker.getPosition().latitude, 0);
        at(9.9350, -84.0800);
        assertEquals(9.9350, home.marker.getPosition().latitude, 0);
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, location(9.9400, -84.0700));
        // Without idling, ajustar moves the marker to the newer last known fix at once.
        alert().findViewById(R.id.ajustarBtn).performClick();
        assertEquals(9.9400, home.marker.getPosition().latitude, 0);
    }

    @Test
    public void aMapClosedWithBackSendsNothingAndOpensAgain() {
        at(9.9333, -84.0833);
        home();
        tap(home, R.id.iniciarBtn);
        // Cancelling the dialog stands for closing it with back; the second tap must open a new
        // map dialog with its own ajustar button.
        alert().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        tap(home, R.id.iniciarBtn);
        assertTrue(alert().isShowing());
        assertNotNull(alert().findViewById(R.id.ajustarBtn));
        assertNull(prefs.getRutaId());
    }

    @Test
    public void withNoPositionYetConfirmAlertsAndSendsNothing() throws Exception {
        home();
        confirmMap(R.id.iniciarBtn);
        // No position has arrived, so confirming gives an "ALERTA" dialog, detaches the loading
        // overlay and starts no route.
        assertEquals("ALERTA", shadowOf(alert()).getTitle());
        assertNull(home.loadingLayout.getParent());
        assertNull(prefs.getRutaId());

        // The marker of an earlier map is no position for a new one.
        startRoute();
        // Clearing the last known fix leaves the new map without a position, even though an
        // earlier map placed a marker.
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        confirmMap(R.id.iniciarBtn);
        assertEquals("ALERTA", shadowOf(alert()).getTitle());
    }

    @Test
    public void withoutThePermissionItIsRequestedAndNoMapOpens() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home();
        tap(home, R.id.iniciarBtn);
        assertNull(alert());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(home.loadingLayout.getParent());
    }

    @Test
    public void eachStopIsSentAtTheNextPositionAndListed() throws Exception {
        startRoute();
        at(9.9350, -84.0800);
        confirmMap(R.id.iniciarBtn);
        waitForRows(2);
        at(9.9400, -84.0700);
        confirmMap(R.id.iniciarBtn);
        waitForRows(3);
        assertEquals(3, prefs.getRutaPos());
        // The third stop as the backend stores it; its distance and minutes must match the list's
        // third row.
        Map<String, Object> third = results(backend.answer("getRuta", Map.of("user", "7", "ruta", "1"))).get(2);
        assertEquals(3, third.get("ORDEN"));
        assertEquals(third.get("DISTANCIA"), cell(2, R.id.distanciaLabel));
        assertEquals(third.get("TIEMPO"), cell(2, R.id.tiempoLabel));
        // The first row shows "-" where the backend gives "0.00".
        assertEquals("-", cell(0, R.id.distanciaLabel));
    }

    @Test
    public void endingARouteSendsTheKmsAndClearsIt() throws Exception {
        startRoute();
        // Confirming the map for the end button opens a second dialog that asks for the kms.
        confirmMap(R.id.terminarBtn);
        AlertDialog kms = alert();
        ((TextView) kms.findViewById(R.id.kmField)).setText("12.5");
        confirm(kms);
        waitFor(() -> prefs.getRutaId() == null);
        assertStartState();
        // The backend stores the kms with two decimals, so 12.5 shows as "12.50" in history.
        assertEquals("12.50", results(backend.answer("getHistory", Map.of("user", "7"))).get(0).get("DISTANCIA"));
    }

    @Test
    public void stopsSentWithoutConnectionAreQueuedAndSentOnTheNextCreate() throws Exception {
        startRoute();
        // The child count is kept to check at the end that no overlay views are left behind.
        int children = home.rootLayout.getChildCount();
        String server = System.getProperty("mensajero.base_url");
        // Binding to port 0 and closing the socket gives a free local port with nothing listening,
        // so requests to it are refused; the test relies on the app reading mensajero.base_url for
        // each request.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("mensajero.base_url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        at(9.9350, -84.0800);
        confirmMap(R.id.iniciarBtn);
        // The unsent stop goes to the pending queue, and rutaPos stays at 1.
        waitFor(prefs::hasPendientes);
        assertEquals(app.getString(R.string.connect_error_msg), shadowOf(alert()).getMessage());
        assertEquals(1, prefs.getRutaPos());
        at(9.9400, -84.0700);
        confirmMap(R.id.iniciarBtn);
        waitFor(() -> shadowOf(alert()).getMessage() != null);

        // A failed send of the queue leaves it queued and stops it until the screen is created again.
        home.reload();
        // reload retries the queue, fails, and clears hayConexion.
        waitFor(() -> !home.hayConexion);
        System.setProperty("mensajero.base_url", server);
        // Even with the server back, this reload sends nothing: the queue waits for a new create.
        home.reload();
        assertTrue(prefs.hasPendientes());

        // A new HomeActivity sends both queued stops, so the route lists three rows.
        home();
        waitForRows(3);
        assertFalse(prefs.hasPendientes());
        assertEquals(children, home.rootLayout.getChildCount());
    }

    @Test
    public void aRouteStoredOnAnEarlierDayIsDropped() {
        // A stored route whose date is overwritten with "0" in the preferences file counts as one
        // from an earlier day, and home must drop it.
        prefs.saveRutaId("1");
        app.getSharedPreferences("com.alvivo.android.guacamensajero.PREFERENCES_KEY", 0).edit()
                .putString(UserPreferences.KEY_RUTA_DATE, "0").apply();
        home();
        assertStartState();
        assertNull(prefs.getRutaId());
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> results(Map<String, Object> answer) {
        // Unchecked cast of the backend's RESULTS list; an answer that holds ERROR instead gives
        // null.
        return (List<Map<String, Object>>) answer.get("RESULTS");
    }
}
