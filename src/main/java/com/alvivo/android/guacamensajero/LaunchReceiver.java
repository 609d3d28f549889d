/*
 * Sends the device position as the next stop of the stored route in the background and keeps the
 * alarm chain going. The fields set in onReceive are shared with the location callback and the
 * HTTP handler, which run later. A position equal to the last one saved is skipped. A success with
 * an "ID" advances the stop count and saves the position as the new last one. Each send outcome,
 * and a skipped send, sets the next alarm ALARM_INTERVAL seconds ahead.
 */
package com.alvivo.android.guacamensajero;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.alvivo.android.guacamensajero.Utils.MyLocation;
import com.alvivo.android.guacamensajero.Utils.ServerClient;
import com.alvivo.android.guacamensajero.Utils.UiUtils;
import com.alvivo.android.guacamensajero.Utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * On each alarm pulse, reads the current location and sends it as a stop of
 * the active route, then schedules the next pulse.
 */
public class LaunchReceiver extends BroadcastReceiver {
    /**
     * Action of the alarm intent that triggers this receiver.
     */
    public static final String ACTION_PULSE_SERVER_ALARM = "com.alvivo.android.guacamensajero.ACTION_PULSE_SERVER_ALARM";

    /**
     * The delay between ticks of the alarm clock in seconds (2 minutes).
     */
    public static final int ALARM_INTERVAL = 120;

    /**
     * Alarm manager instance.
     */
    private AlarmManager alarms;

    /**
     * Pending intent fired by the alarm.
     */
    private PendingIntent alarmIntent;
    /**
     * Set in onReceive and read by the asynchronous callbacks, so they hold the values of the most
     * recent pulse.
     */
    MyLocation myLocation;
    Context context;
    LatLng point;
    UserPreferences prefs ;

    @Override
    public void onReceive(final Context context, Intent intent) {



        // Init Alarm scheduler
        alarms = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with an intent for the same action, so the alarm set later targets this
        // receiver again.
        alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                ACTION_PULSE_SERVER_ALARM), 0);
        this.context = context;
        myLocation = new MyLocation(null);
        prefs = new UserPreferences(context);

        Log.i("MONITOR SERVICE","START COMMAND");
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // Kept in a field because processResult saves it as the last sent position once
                // the server accepts it.
                point = location!=null? new LatLng(location.getLatitude(),location.getLongitude()):null;
                // Skips a null position or one equal to the last one sent. That sends nothing, so
                // the next pulse is scheduled here.
                if(point==null || (point.latitude+" "+point.longitude).equals(prefs.getLast())){
                    alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 1000 * ALARM_INTERVAL, alarmIntent);
                    return;
                }

                // Sends the stored count plus one as the stop number. The count only advances in
                // processResult.
                ServerClient.hacerParada(prefs.getUserId(), prefs.getRutaId(),
                        String.valueOf(prefs.getRutaPos()+1), String.valueOf(point.latitude),
                        String.valueOf(point.longitude), paradaResponse);

            }

        };
        myLocation.getLocation(context, locationResult);


    }
    AsyncHttpResponseHandler paradaResponse  = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {

            try {
                // A decoding or JSON parsing failure falls into the catch, which shows an error
                // and still reschedules.
                String response = new String(bytes, "UTF-8");
                JSONObject jsonObject = new JSONObject(response);
                processResult(jsonObject);
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                hideProgress();
            }
        }
        // Advances the stop count and records the position in the same "lat lon" form that
        // gotLocation compares against. For example, 19.4 and -99.1 are saved as "19.4 -99.1". A
        // reply without "ID" changes neither.
        private void processResult(JSONObject jsonObject) {
            if(jsonObject.has("ID")){
                prefs.setRutaPos(prefs.getRutaPos()+1);
                prefs.saveLast(point.latitude+" "+point.longitude);

            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            this.hideProgress();
        }

        // Schedules the next pulse 120000 ms ahead on the elapsed-time clock, waking the device.
        // Because the same PendingIntent is used, this replaces any alarm already set with it.
        private void hideProgress(){
            long interval = 1000 * ALARM_INTERVAL;
            long wakeup = SystemClock.elapsedRealtime() + interval;
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeup,
                    alarmIntent);
        }
    };
}
