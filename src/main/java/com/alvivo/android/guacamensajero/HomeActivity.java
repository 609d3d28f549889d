/*
 * Drives a route from the main screen: starting it, adding stops and ending it, each at a position
 * the user confirms on a map dialog. The route id and the stop count live in UserPreferences, not
 * in the activity. Every server reply handler updates those preferences and then calls reload,
 * which redraws the list and buttons from them. Queued pending entries are sent one per round trip
 * before the route itself is loaded. The termina flag, set by startRuta or endRuta, picks what the
 * map's confirm does. The point field carries the confirmed position from the dialog to the send
 * methods.
 */
package com.alvivo.android.guacamensajero;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvivo.android.guacamensajero.Adapters.RutaAdapter;
import com.alvivo.android.guacamensajero.Ui.MapWrapperLayout;
import com.alvivo.android.guacamensajero.Utils.AppFonts;
import com.alvivo.android.guacamensajero.Utils.ServerClient;
import com.alvivo.android.guacamensajero.Utils.UiUtils;
import com.alvivo.android.guacamensajero.Utils.UserPreferences;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    ListView listView;
    Activity context;
    /**
     * Set by startRuta and endRuta just before the map opens, and read only when the map's
     * CONFIRMAR is pressed.
     */
    boolean termina;
    Button startBtn;
    Button endBtn;
    GoogleMap map;
    Marker marker;
    /**
     * Gates pending sends in reload. It is set to true only in onCreate and set to false by a
     * failed pending send, so after one failure no more pending entries go out until the activity
     * is created again.
     */
    boolean hayConexion;
    /**
     * Handles the start reply. The returned "ID" becomes the route id, the monitor service is
     * started, and reload then finds a route id and loads the route. A reply without "ID" changes
     * nothing.
     */
    ServerClient.ResponseHandler startResponse = new ServerClient.ResponseHandler(this){
        @Override
        public void processResult(JSONObject jsonObject) {
            UserPreferences prefs = new UserPreferences(context);
            if(jsonObject.has("ID")){
                try {
                    prefs.saveRutaId(jsonObject.getString("ID"));
                    startService(new Intent(context, MonitorService.class));

                    reload();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        @Override
        public void hideProgress(){
            rootLayout.removeView(loadingLayout);
        }
    };
    /**
     * Handles a stop reply. The stop count moves on only when the server returns an "ID". For
     * example, with a count of 2, hacerParada sends position 3, and this handler then stores 3.
     */
    ServerClient.ResponseHandler paradaResponse = new ServerClient.ResponseHandler(this){
        @Override
        public void processResult(JSONObject jsonObject) {
            UserPreferences prefs = new UserPreferences(context);
            if(jsonObject.has("ID")){
                prefs.setRutaPos(prefs.getRutaPos()+1);
                reload();
            }
        }
        @Override
        public void hideProgress(){
            rootLayout.removeView(loadingLayout);
        }
    };
    /**
     * Handles the end reply. Clearing the route makes the following reload show an empty list with
     * the start button and a disabled end button.
     */
    ServerClient.ResponseHandler finalResponse = new ServerClient.ResponseHandler(this){
        @Override
        public void processResult(JSONObject jsonObject) {
            UserPreferences prefs = new UserPreferences(context);
            if(jsonObject.has("ID")){
                prefs.clearRuta();
                reload();
            }
        }
        @Override
        public void hideProgress(){
            rootLayout.removeView(loadingLayout);
        }
    };
    /**
     * Fills the list with the route's rows. A failure only removes the overlay, and the list keeps
     * its previous adapter.
     */
    ServerClient.ResponseHandler reloadResponse = new ServerClient.ResponseHandler(this){
        @Override
        public void processResult(JSONObject jsonObject) {
            if(jsonObject.has("RESULTS")){
                try {
                    JSONArray array = jsonObject.getJSONArray("RESULTS");
                    RutaAdapter adapter = new RutaAdapter(context, UserPreferences.toObjectArray(array, false));
                    listView.setAdapter(adapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void hideProgress(){
            rootLayout.removeView(loadingLayout);
        }
        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            this.hideProgress();
        }
    };
    /**
     * Handles the reply to one queued pending entry.
     */
    ServerClient.ResponseHandler pendingResponse = new ServerClient.ResponseHandler(this){
        @Override
        public void processResult(JSONObject jsonObject) {
            // Each successful pending send leaves the queue and triggers another reload. That sends
            // whatever is now first in the pending list, so the queue drains one entry per round trip.
            if(jsonObject.has("ID")){
                new UserPreferences(context).popFirstPendiente();
                reload();
            }
        }
        @Override
        public void hideProgress(){
            rootLayout.removeView(loadingLayout);
        }
        // Stops further pending sends and reloads, so the route is still loaded even though the
        // entry stays queued.
        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            this.hideProgress();
            hayConexion = false;
            reload();
        }
    };
    String userId;
    RelativeLayout rootLayout;
    RelativeLayout loadingLayout;
    /**
     * Confirmed map position, set only from the map dialog's CONFIRMAR.
     */
    LatLng point;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        getSupportActionBar().hide();
        context = this;
        rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        startBtn = (Button) findViewById(R.id.iniciarBtn);
        endBtn = (Button) findViewById(R.id.terminarBtn);
        listView = (ListView) findViewById(R.id.listView);
        // Pending entries may be sent again only once per creation of the activity.
        hayConexion = true;
        TextView label1 = (TextView) findViewById(R.id.label1);
        TextView label2 = (TextView) findViewById(R.id.label2);
        label1.setTypeface(AppFonts.getBold(getApplicationContext()));
        label2.setTypeface(AppFonts.getSemiBold(getApplicationContext()));
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Refreshes the state from preferences each time the screen returns, for example after the
        // history or settings screens.
        reload();
    }

    public void goToSettings(View v){

        Intent settings = new Intent(this, SettingsActivity.class);
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(settings);
    }
    public void verHistorial(View v){
        Intent history = new Intent(this, HistoryActivity.class);
        history.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(history);
    }
    /**
     * Rebuilds the screen from the stored route id. There are three outcomes: send the first
     * pending entry and stop there, show the no-route state, or request the route and show the
     * in-route buttons.
     */
    public void reload(){
        UserPreferences prefs = new UserPreferences(context);
        String rutaId = prefs.getRutaId();
        userId = prefs.getUserId();

        // Pending entries are sent before anything else, one at a time, and the return defers
        // loading the route. If reading the entry throws, the normal route load below still runs.
        // An overlay still shown from an earlier send is removed before the next one is stored.
        if(prefs.hasPendientes() && hayConexion){
            try {
                rootLayout.removeView(loadingLayout);
                loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");
                ServerClient.enviaPendiente(prefs.getPendientes().getJSONObject(0), pendingResponse);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // No active route: empty list, the start image on the main button, and the end button
        // disabled and dimmed to 0.7 alpha.
        if(rutaId==null){
            RutaAdapter adapter = new RutaAdapter(context);
            listView.setAdapter(adapter);
            startBtn.setBackgroundResource(R.drawable.btn_iniciar);
            endBtn.setEnabled(false);
            endBtn.setAlpha(0.7f);
        }
        else{

            // Active route: the main button shows the stop image, because startRuta now adds a
            // stop instead of starting a route.
            ServerClient.getRuta(userId, rutaId, reloadResponse);
            startBtn.setBackgroundResource(R.drawable.btn_parada);
            endBtn.setEnabled(true);
            endBtn.setAlpha(1f);
        }
    }
    public void startRuta(View v){
        // termina chooses what the map confirm does: false means start or stop, true means end.
        // The overlay shown next is removed in onMapReady, or in showMap when no map opens.
        termina = false;
        // Shown before showMap so the user sees progress while the map loads.
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando");
        showMap();
    }
    /**
     * Sends the start at the confirmed point. The route id arrives later in startResponse.
     */
    public void hacerInicio(){
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando Inicio.");
        ServerClient.startRuta(userId, String.valueOf(point.latitude),String.valueOf(point.longitude),startResponse);
    }
    /**
     * The stop number sent is the stored count plus one. The count itself only changes when
     * paradaResponse gets an "ID", so a failed send repeats the same number next time.
     */
    public void hacerParada(UserPreferences prefs){
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando Punto.");

        ServerClient.hacerParada(userId, prefs.getRutaId(),
                String.valueOf(prefs.getRutaPos()+1), String.valueOf(point.latitude),
                String.valueOf(point.longitude), paradaResponse);
    }
    /**
     * Same path as startRuta, but the confirm leads to enviaFinal.
     */
    public void endRuta(View v){
        termina = true;
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando");
        showMap();
    }
    /**
     * Asks for the kilometres in a dialog before the end is sent. Only CONFIRMAR sends it, and
     * CANCELAR leaves the route active.
     */
    public void enviaFinal(final UserPreferences prefs){

        View dialoglayout = getLayoutInflater().inflate(R.layout.alert_dialog_kms, null);
        final EditText myField = (EditText) dialoglayout.findViewById(R.id.kmField);
        new AlertDialog.Builder(this).setPositiveButton("CONFIRMAR",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the field text exactly as typed, including an empty string.
                        enviaFinalConKms(new UserPreferences(context), myField.getText().toString());
                    }
                }).setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setView(dialoglayout).create().show();
    }
    /**
     * Like hacerParada, the end carries the next stop number, the confirmed point and the
     * kilometres text.
     */
    public void enviaFinalConKms(UserPreferences prefs, String kilometros){
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando Final");
        ServerClient.hacerFinal(userId, prefs.getRutaId(),
                String.valueOf(prefs.getRutaPos()+1), String.valueOf(point.latitude),
                String.valueOf(point.longitude),kilometros, finalResponse);
    }
    /**
     * Opens a dialog with a map where the user confirms the current position. Without fine
     * location permission it removes the overlay, asks for the permission with request code 1001
     * and returns without opening a map.
     */
    public void showMap(){
        LayoutInflater inflater = getLayoutInflater();
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            rootLayout.removeView(loadingLayout);
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1001);
            return;
        }

        try{
            View dialoglayout = inflater.inflate(R.layout.alert_dialog_map, null);
            final LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            final Criteria criteria = new Criteria();
            // The map fragment is looked up in the activity's fragment manager after the dialog
            // layout that holds it has been inflated.
            final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            final MapWrapperLayout mapWrapperLayout = (MapWrapperLayout) dialoglayout.findViewById(R.id.mapWrapper);
            // A marker from an earlier map is no position for this one.
            marker = null;

            // The map arrives asynchronously. Until then map is null and the adjust button does
            // nothing.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    rootLayout.removeView(loadingLayout);
                    map = googleMap;
                    mapWrapperLayout.init(map,UiUtils.dpToPx(context,59));
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    map.getUiSettings().setZoomControlsEnabled(true);
                    map.setMyLocationEnabled(true);
                    // Each location update replaces the single marker and zooms to level 18, so
                    // the marker follows the device while the dialog is open.
                    map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            // Updates can still arrive after the dialog has set map to null, and
                            // those are ignored.
                            if(map==null) return;
                            LatLng position = new LatLng(location.getLatitude(),location.getLongitude());
                            if(marker!=null){
                                marker.remove();}
                            marker = map.addMarker(new MarkerOptions().position(position));
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position,18));
                        }
                    });
                    // With false, getBestProvider may pick a disabled provider. A latitude of
                    // exactly 0 is treated as having no fix.
                    Location lastLocation = locManager.getLastKnownLocation(locManager.getBestProvider(criteria, false));
                    if(lastLocation!=null && lastLocation.getLatitude()!=0d){
                        LatLng position = new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude());

                        marker = map.addMarker(new MarkerOptions().position(position));
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(position,17));
                    }
                }
            });

            final TextView t = (TextView) dialoglayout.findViewById(R.id.label0);
            t.setTypeface(AppFonts.getBold(context));

            // Lets the user move the marker back to the last known location without waiting for an
            // update.
            final Button b = (Button) dialoglayout.findViewById(R.id.ajustarBtn);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // map is null until onMapReady runs, so a tap before that does nothing.
                    if(map==null) return;
                    Location lastLocation = locManager.getLastKnownLocation(locManager.getBestProvider(criteria, false));
                    if(lastLocation!=null && lastLocation.getLatitude()!=0d){
                        LatLng position = new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude());
                        if(marker!=null){
                            marker.remove();}
                        marker = map.addMarker(new MarkerOptions().position(position));
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(position,18));

                    }
                }
            });
            // Sizes the dialog from the screen in pixels. For example, a 1080x1920 screen gives a
            // 1060x1870 dialog.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // Both buttons, and a cancel with the back key or an outside tap, remove the map fragment
            // so the dialog layout holding it can be inflated again on the next call. A cancel does
            // what CANCELAR does.
            final DialogInterface.OnClickListener cancelar = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    map = null;
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.remove(mapFragment);
                    fragmentTransaction.commit();
                }
            };
            AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton("CONFIRMAR",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            map = null;
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.remove(mapFragment);
                            fragmentTransaction.commit();
                            // No marker means no position was ever known. The fragment is already
                            // removed, so the user has to reopen the map.
                            if(marker==null){
                                UiUtils.showErrorAlert(context, "ALERTA","Todavía no tenemos tú posición, debes esperar unos segundos hasta que salga el marcador en tú ubicación en el mapa.");
                                return;
                            }
                            // point is read later by hacerInicio, hacerParada and
                            // enviaFinalConKms, so it must be set before any of them runs.
                            point = marker.getPosition();
                            UserPreferences prefs = new UserPreferences(context);
                            // termina was set by endRuta, so the position leads to the kilometres
                            // dialog and then the end.
                            if(termina){
                                enviaFinal(prefs);
                            }
                            else{
                                // The route id decides between starting a route and adding a stop,
                                // matching the button image that reload set.
                                if(prefs.getRutaId()==null)
                                    hacerInicio();
                                else
                                    hacerParada(prefs);
                            }

                        }
                    }).setNegativeButton("CANCELAR", cancelar).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelar.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            }).setView(dialoglayout).create();

            dialog.show();
            // The layout is set after show, once the dialog window exists.
            dialog.getWindow().setLayout(width - 20, height - 50);
        }
        catch(Exception e){
            e.printStackTrace();
            rootLayout.removeView(loadingLayout);
            UiUtils.showErrorAlert(context, "ALERTA", "No se pudo abrir el mapa, intente de nuevo.");
        }

    }

    /**
     * Rounds to the given number of decimal places through a scaled long. For example,
     * round(3.14159, 2): the factor is 100, 314.159 rounds to 314, and the result is 3.14.
     */
    public static double round(double value, int places) {
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double)tmp / factor;
    }

}
