package com.alvivo.android.guacamensajero;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.alvivo.android.guacamensajero.Utils.MyLocation;
import com.alvivo.android.guacamensajero.Utils.ServerClient;
import com.alvivo.android.guacamensajero.Utils.UserPreferences;

import org.json.JSONObject;

/**
 * Sends one stop report per start, when the location has changed. After the request, or at once
 * when nothing is sent, it schedules the next start two minutes later and stops itself.
 */
public class MonitorService extends Service {

    private IBinder mBinder = new MyBinder(); //Allow us to talk to the service from the activity
    private PendingIntent alarmIntent; //Broadcast fired when the alarm goes off
    private AlarmManager alarms; // Used to schedule pulses to the server

    Context context;
    UserPreferences prefs;

    MyLocation myLocation;
    LatLng point;

    ServerClient.ResponseHandler paradaResponse = new ServerClient.ResponseHandler(this) {

        @Override
        public void hideProgress() {
            // Two minutes on the elapsed-realtime clock, which wall-clock changes do not affect.
            // The WAKEUP type wakes the device when the alarm fires.
            long wakeup = SystemClock.elapsedRealtime() + 1000 * LaunchReceiver.ALARM_INTERVAL;
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeup, alarmIntent);
            // A run that sends no request, because the location was null or unchanged, calls this
            // too, so the pulses go on.
            stopSelf();
        }

        @Override
        public void processResult(JSONObject result) {
            // The position advances and the point is saved only when the reply has an "ID".
            // Otherwise the next report resends the same position.
            if (result.has("ID")) {
                prefs.setRutaPos(prefs.getRutaPos() + 1);
                // Uses the same "lat lon" format that gotLocation compares against.
                prefs.saveLast(point.latitude + " " + point.longitude);
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent scheduledIntent = new Intent(LaunchReceiver.ACTION_PULSE_SERVER_ALARM);
        alarmIntent = PendingIntent.getBroadcast(this, 0, scheduledIntent, 0);

        context = getApplicationContext();
        myLocation = new MyLocation(null);
        prefs = new UserPreferences(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MONITOR SERVICE", "START COMMAND");

        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                point = location != null ?
                        new LatLng(location.getLatitude(), location.getLongitude()) : null;

                if (point == null) {
                    paradaResponse.hideProgress();
                    return;
                }

                // This is an exact string comparison, so any change in the coordinates, however
                // small, counts as a new stop.
                if ((point.latitude + " " + point.longitude).equals(prefs.getLast())) {
                    paradaResponse.hideProgress();
                    return;
                }

                // Sends getRutaPos()+1, the same value processResult stores on success.
                ServerClient.hacerParada(
                        prefs.getUserId(), prefs.getRutaId(), String.valueOf(prefs.getRutaPos() + 1),
                        String.valueOf(point.latitude), String.valueOf(point.longitude),
                        paradaResponse);
            }
        };

        myLocation.getLocation(this, locationResult);
        //keep the service running even if app closes
        return Service.START_STICKY;
    }

    public class MyBinder extends Binder {
        MonitorService getService() {
            //return this service so the activity can access public things like functions
            return MonitorService.this;
        }
    }
}
