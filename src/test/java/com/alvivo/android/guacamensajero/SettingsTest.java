/*
 * Robolectric tests of the settings screen, opened from home or built directly. It shows the
 * stored courier name, its back button finishes it, and a confirmed logout empties UserPreferences
 * and starts login on a cleared task.
 */
package com.alvivo.android.guacamensajero;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends JobTest {

    @Test
    public void settingsShowTheStoredNameAndBackCloses() throws Exception {
        logIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tap(home, R.id.ajustesBtn);
        SettingsActivity settings = opened(home, SettingsActivity.class);
        // "Ana Mora" is the name that logIn stored.
        assertEquals("Ana Mora", ((TextView) settings.findViewById(R.id.label3)).getText().toString());
        tap(settings, R.id.volverBtn);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void loggingOutClearsThePreferencesAndOpensLogin() throws Exception {
        logIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, R.id.cerrarBtn);
        // Logout goes through a confirmation dialog; confirm presses its positive button.
        confirm(alert());
        assertTrue(prefs.isEmpty());
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must be exactly these, so login opens on a cleared task without settings
        // behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }
}
