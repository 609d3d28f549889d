/*
 * Robolectric tests of the history screen. Each test seeds finished routes by calling the backend
 * directly, opens the screen from home, and reads rows through the list's adapter. openHistory
 * waits for the adapter to be set, because the rows appear only after the server has answered.
 */
package com.alvivo.android.guacamensajero;

import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends JobTest {
    HistoryActivity history;
    ListView list;

    @Before
    public void logInToHome() throws Exception {
        // JUnit runs JobTest's @Before, which starts the backend, before this one.
        logIn();
    }

    void openHistory() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tap(home, R.id.historialBtn);
        history = opened(home, HistoryActivity.class);
        list = history.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
    }

    TextView cell(int row, int id) {
        // Builds the row through the adapter with no view to reuse; findViewById gives null when
        // the row lacks that view, as the placeholder row does.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    void finishedRoute(String kms) {
        // backend.answer skips HTTP. saveInicio answers with the new route's ID as a string, which
        // savePunto needs in order to add to that route.
        String ruta = (String) backend.answer("saveInicio", Map.of("user", "7", "lat", "9.93", "lon", "-84.08")).get("ID");
        // fin "true" stores kms on the route, and getHistory lists only routes that have kms.
        backend.answer("savePunto", Map.of("user", "7", "ruta", ruta, "pos", "2", "lat", "9.94", "lon", "-84.07",
                "fin", "true", "kms", kms));
    }

    @Test
    public void finishedRoutesShowWithTheirPayAndBackCloses() throws Exception {
        finishedRoute("12.5");
        finishedRoute("3");
        openHistory();
        assertEquals(2, list.getAdapter().getCount());
        // getHistory lists routes in the order they were created, so row 0 is the 12.5 km route;
        // its pay is rounded to a whole amount and shown with a currency sign and a thousands
        // separator.
        assertEquals("₡4,375", cell(0, R.id.pagoLabel).getText().toString());
        assertEquals("₡1,050", cell(1, R.id.pagoLabel).getText().toString());
        // The backend formats kms to two decimals, so 12.5 shows as "12.50".
        assertEquals("12.50", cell(0, R.id.distanciaLabel).getText().toString());
        tap(history, R.id.volverBtn);
        assertTrue(history.isFinishing());
    }

    @Test
    public void withNoRoutesThePlaceholderShows() throws Exception {
        openHistory();
        // An empty history still gives one row, the placeholder, which has no pay label.
        assertEquals(1, list.getAdapter().getCount());
        assertNull(cell(0, R.id.pagoLabel));
    }

    @Test
    public void aResumeWhileLoadingLeavesNoOverlay() throws Exception {
        ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class).create().start().resume();
        // The overlay from the first resume is kept so the test can check that it was detached
        // later.
        RelativeLayout first = screen.get().loadingLayout;
        screen.pause().resume();
        waitFor(() -> screen.get().listView.getAdapter() != null);
        // Neither the first overlay nor the one from the second resume may still be attached once
        // loading ends.
        assertNull(first.getParent());
        assertNull(screen.get().loadingLayout.getParent());
    }
}
