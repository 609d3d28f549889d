/*
 * Robolectric tests of the login screen. Start.launch opens the manifest's launcher, and the cast
 * checks that the launcher is login. Each test fills both fields and taps the button, then checks
 * the started intent, the stored courier, or the alert.
 */
package com.alvivo.android.guacamensajero;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends JobTest {
    LoginActivity login;

    @Before
    public void launch() throws Exception {
        login = (LoginActivity) Start.launch();
    }

    void ingresar(String user, String passw) {
        ((EditText) login.findViewById(R.id.userField)).setText(user);
        ((EditText) login.findViewById(R.id.passwField)).setText(passw);
        tap(login, R.id.ingresarBtn);
    }

    @Test
    public void theLauncherIsTheLoginScreenWithItsFields() {
        EditText passw = login.findViewById(R.id.passwField);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, passw.getInputType());
        assertTrue(login.findViewById(R.id.userField) instanceof EditText);
    }

    @Test
    public void aRightUserIsStoredAndOpensHomeOnANewTask() throws Exception {
        ingresar("ana", "ruta123");
        // peek leaves the intent in place for getNextStartedActivity below.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly these, so home starts on a cleared task without login behind
        // it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(login.isFinishing());
        assertEquals("7", prefs.getUserId());
        assertEquals("Ana Mora", prefs.getNombre());
    }

    @Test
    public void anEmptyFieldAlertsAndSendsNothing() {
        ingresar("ana", "");
        // No waitFor is needed: the empty-field alert appears before any request.
        assertEquals(login.getString(R.string.debe_llenar_los_campos), shadowOf(alert()).getMessage());
        // A null loadingLayout shows that no loading state was ever set up.
        assertNull(login.loadingLayout);
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        ingresar("ana", "otra");
        waitFor(() -> alert() != null);
        // This is the backend's login ERROR text word for word, so the app shows the server's
        // message.
        assertEquals("Usuario o contraseña incorrectos.", shadowOf(alert()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login must store nothing.
        assertTrue(prefs.isEmpty());
    }
}
