/*
 * Shows the user's delivery history as a list that is refreshed each time the screen comes to the
 * front. Each resume puts a loading overlay over the layout and asks ServerClient for the history
 * of the stored user id. The reply comes back to reloadResponse, which fills the list from the
 * "RESULTS" array and removes the overlay through hideProgress. The handler is built before
 * onCreate runs, so it reaches the activity only through the context, listView and layout fields
 * that onCreate and onResume set.
 */
package com.alvivo.android.guacamensajero;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alvivo.android.guacamensajero.Adapters.HistoryAdapter;
import com.alvivo.android.guacamensajero.Utils.ServerClient;
import com.alvivo.android.guacamensajero.Utils.UiUtils;
import com.alvivo.android.guacamensajero.Utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {

    ListView listView;
    Activity context;
    /**
     * Handles the history reply. If the reply has no "RESULTS" key, the list keeps whatever
     * adapter it had. A JSONException is only printed, and the list is also left unchanged.
     */
    ServerClient.ResponseHandler reloadResponse = new ServerClient.ResponseHandler(this){
        @Override
        public void processResult(JSONObject jsonObject) {
            if(jsonObject.has("RESULTS")){
                try {
                    JSONArray array = jsonObject.getJSONArray("RESULTS");
                    // An empty array gets the adapter built without data rather than one built
                    // from zero rows.
                    if(array.length()>0){

                        HistoryAdapter adapter = new HistoryAdapter(context, UserPreferences.toObjectArray(array, false));
                        listView.setAdapter(adapter);
                    }
                    else{
                        HistoryAdapter adapter = new HistoryAdapter(context);
                        listView.setAdapter(adapter);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void hideProgress(){
            // Removes whatever overlay the field holds when the reply ends, which is the one the
            // latest onResume stored.
            rootLayout.removeView(loadingLayout);
        }
    };
    RelativeLayout rootLayout;
    RelativeLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().hide();
        // Read later by the response handler, which is created at field initialisation before this
        // assignment, so it must be set before any request is sent.
        context = this;
        rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        listView = (ListView) findViewById(R.id.listView);
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every resume, so the history is fetched again each time the screen returns. An
        // overlay left by an earlier resume is removed; the one stored here is the one hideProgress
        // removes.
        rootLayout.removeView(loadingLayout);
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");
        UserPreferences prefs = new UserPreferences(context);
        ServerClient.getHistory(prefs.getUserId(), reloadResponse);
    }

    public void goBack(View v){
        finish();
    }
}
