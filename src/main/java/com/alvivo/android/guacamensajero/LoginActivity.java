/*
 * Takes a user name and password, sends them to the server and, on success, stores the returned
 * user and moves to the home screen. ingresar checks the fields, adds a loading overlay to the
 * content layout and starts the login call. The shared responseHandler later removes that overlay
 * in hideProgress and handles the reply in processResult. The loadingLayout field is where the two
 * sides meet, so it must be assigned before the request starts.
 */
package com.alvivo.android.guacamensajero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.guacamensajero.Utils.AppFonts;
import com.alvivo.android.guacamensajero.Utils.ServerClient;
import com.alvivo.android.guacamensajero.Utils.UiUtils;
import com.alvivo.android.guacamensajero.Utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    TextView label1;
    TextView label2;
    EditText fieldUsr;
    EditText fieldPasw;
    RelativeLayout rootLayout;
    RelativeLayout loadingLayout;
    Activity context;
    String user;
    String pasw;
    /**
     * The handler is built when the instance is created, but its callbacks read context, which
     * onCreate sets; they run only after ingresar, which needs the created screen.
     */
    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            UserPreferences prefs = new UserPreferences(context);
            try {
                // If the result has no USER object, the exception is logged and the user stays on
                // the login screen.
                prefs.saveUser(result.getJSONObject("USER"));
                Intent intent = new Intent(context, HomeActivity.class);
                // NEW_TASK with CLEAR_TASK drops the whole current task, so pressing back from the
                // home screen does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loadingLayout);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        context = this;
        rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        label1 = (TextView) findViewById(R.id.label1);
        label2 = (TextView) findViewById(R.id.label2);
        fieldUsr = (EditText) findViewById(R.id.userField);
        fieldPasw = (EditText) findViewById(R.id.passwField);

        label1.setTypeface(AppFonts.getRegular(getApplicationContext()));
        label2.setTypeface(AppFonts.getRegular(getApplicationContext()));
        fieldUsr.setTypeface(AppFonts.getSemiBold(getApplicationContext()));

        TextView label0 = (TextView)findViewById(R.id.label0);
        TextView label4 = (TextView)findViewById(R.id.label4);

        label0.setTypeface(AppFonts.getBold(getApplicationContext()));
        label4.setTypeface(AppFonts.getRegular(getApplicationContext()));

        // Hide the soft keyboard when the screen is touched.
        View container = rootLayout.getRootView();
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // getCurrentFocus returns null when no view has focus; the
                    // NullPointerException that follows is caught below.
                    imm.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the touch unconsumed, so normal handling of the event
                // goes on.
                return false;
            }
        });
    }

    public void ingresar(View v) {

        user = fieldUsr.getText().toString();
        pasw = fieldPasw.getText().toString();

        // Only empty strings are rejected; a field holding only spaces is sent as typed.
        if (user.isEmpty() || pasw.isEmpty()) {
            UiUtils.showErrorAlert(this, R.string.alerta, R.string.debe_llenar_los_campos);
            return;
        }

        // The overlay is kept in a field so that hideProgress can remove this same view.
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
        ServerClient.login(user, pasw, responseHandler);
    }
}
