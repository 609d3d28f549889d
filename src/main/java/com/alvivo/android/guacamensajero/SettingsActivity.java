/*
 * Shows the stored user name and lets the user log out. cerrarSession asks for confirmation first.
 * Accepting calls clear on the stored preferences and restarts at the login screen in a new task,
 * while cancelling only closes the dialog.
 */
package com.alvivo.android.guacamensajero;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.alvivo.android.guacamensajero.Utils.AppFonts;
import com.alvivo.android.guacamensajero.Utils.UserPreferences;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Assigned from show() so that the button listeners, which run later, can dismiss this dialog.
     */
    AlertDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().hide();

        TextView label1 = (TextView)findViewById(R.id.label1);
        TextView label2 = (TextView)findViewById(R.id.label2);
        TextView label3 = (TextView)findViewById(R.id.label3);
        label1.setTypeface(AppFonts.getBold(this));
        label2.setTypeface(AppFonts.getBold(this));
        label3.setTypeface(AppFonts.getRegular(this));

        UserPreferences prefs = new UserPreferences(this);
        // The name is parsed as HTML, so markup in the stored value is rendered rather than shown
        // as text.
        label3.setText(Html.fromHtml(prefs.getNombre()));
    }

    public void goBack(View view) {
        finish();
    }

    public void cerrarSession(View view) {
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.log_out_title)
                .setMessage(R.string.log_out_message)
                .setCancelable(true)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clear();
                        confirmDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                    }
                })
                .show();
    }

    private void clear() {
        UserPreferences prefs = new UserPreferences(this);
        // Preferences are cleared before the login screen starts, so it opens with no saved user.
        prefs.clear();
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes this screen and everything beneath it, so back cannot reach
        // screens of the logged-out session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
