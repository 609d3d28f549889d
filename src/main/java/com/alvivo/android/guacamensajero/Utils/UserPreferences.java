/*
 * Keeps the signed-in user, the current route and a queue of unsent records in one private
 * SharedPreferences file, with every value stored as a string and arrays as JSON text. A route id
 * is valid only on the day of the year it was saved; getRutaId clears the route keys once that day
 * has passed. The pending queue is first in, first out: addPendiente appends at the end and
 * popFirstPendiente drops the front. Every write goes through apply.
 */
package com.alvivo.android.guacamensajero.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences {
    private static final String PREFERENCE_KEY = "com.alvivo.android.guacamensajero.PREFERENCES_KEY";
    public static final String KEY_USER_ID = "USER_ID";
    public static final String KEY_NOMBRE = "NOMBRE";
    public static final String KEY_APELLIDO1 = "APELLIDO1";
    public static final String KEY_APELLIDO2 = "APELLIDO2";
    public static final String KEY_RUTA_LAST = "RUTA_LAST";
    public static final String KEY_RUTA_ID = "RUTA_ID";
    public static final String KEY_RUTA_POS = "RUTA_POS";
    public static final String KEY_RUTA_DATE = "RUTA_DATE";
    public static final String KEY_RUTA_POINTS = "RUTA_POINTS";
    public static final String KEY_PENDIENTES = "PENDIENTES";

    private SharedPreferences prefs;

    public UserPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, including the user, the route and the pending queue.
     */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Only the presence of the user id counts.
     */
    public boolean isEmpty() {
        return !prefs.contains(KEY_USER_ID);
    }

    public void saveUser(JSONObject user) {
        SharedPreferences.Editor editor = prefs.edit();

        // If ID is missing nothing is written; if only NOMBRE is missing, apply below still saves
        // the id.
        try {
            editor.putString(KEY_USER_ID, user.getString("ID"));
            editor.putString(KEY_NOMBRE, user.getString("NOMBRE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.apply();
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, "");
    }

    public String getNombre() {
        return prefs.getString(KEY_NOMBRE, "");
    }

    /**
     * No method of this class writes the APELLIDO keys, so these getters return an empty string
     * when the keys are absent.
     */
    public String getApellido1() {
        return prefs.getString(KEY_APELLIDO1, "");
    }

    public String getApellido2() {
        return prefs.getString(KEY_APELLIDO2, "");
    }

    public String getLast() {
        return prefs.getString(KEY_RUTA_LAST, "");
    }

    /**
     * Returns null when no route was saved. When the stored day differs from today's, for example
     * saved on day 45 and read on day 46, it removes the id, date, position and points and returns
     * null. The last route is kept.
     */
    public String getRutaId() {
        if (!prefs.contains(KEY_RUTA_ID))
            return null;

        // La ruta guardada solo es válida el mismo día del año en que se guardó
        String dayOfYear = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        if (!dayOfYear.equals(prefs.getString(KEY_RUTA_DATE, ""))) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.remove(KEY_RUTA_ID);
            editor.remove(KEY_RUTA_DATE);
            editor.remove(KEY_RUTA_POS);
            editor.remove(KEY_RUTA_POINTS);
            editor.apply();

            return null;
        }

        return prefs.getString(KEY_RUTA_ID, null);
    }

    public void saveLast(String ruta) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RUTA_LAST, ruta);
        editor.apply();
    }

    /**
     * Starts the route at position 1 and stamps today's day of the year; any saved points are left
     * as they are.
     */
    public void saveRutaId(String rutaId) {
        String dayOfYear = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RUTA_ID, rutaId);
        editor.putString(KEY_RUTA_POS, "1");
        editor.putString(KEY_RUTA_DATE, dayOfYear);
        editor.apply();
    }

    public int getRutaPos() {
        // Defaults to 1; saveRutaId and setRutaPos store only decimal numbers, which parseInt
        // reads back.
        return Integer.parseInt(prefs.getString(KEY_RUTA_POS, "1"));
    }

    public void setRutaPos(int nextPos) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RUTA_POS, String.valueOf(nextPos));
        editor.apply();
    }

    public void clearRuta() {
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(KEY_RUTA_ID);
        editor.remove(KEY_RUTA_DATE);
        editor.remove(KEY_RUTA_POS);
        editor.remove(KEY_RUTA_POINTS);
        editor.apply();
    }

    public JSONArray getRutaPoints() throws JSONException {
        // An absent key reads as an empty array; malformed stored text throws JSONException.
        return new JSONArray(prefs.getString(KEY_RUTA_POINTS, "[]"));
    }

    public void saveRutaPoints(JSONArray pointsArray) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RUTA_POINTS, pointsArray.toString());
        editor.apply();
    }

    public JSONArray getPendientes() throws JSONException {
        return new JSONArray(prefs.getString(KEY_PENDIENTES, "[]"));
    }

    /**
     * Also false when the stored queue cannot be parsed.
     */
    public boolean hasPendientes() {
        try {
            return getPendientes().length() > 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies every element after index 0 into a new array and saves it. An empty queue is
     * rewritten as empty; a queue that cannot be parsed is left untouched.
     */
    public void popFirstPendiente() {
        try {
            JSONArray pendientes = getPendientes();
            JSONArray tmpArray = new JSONArray();

            for (int i = 1; i < pendientes.length(); i++) {
                tmpArray.put(pendientes.get(i));
            }

            savePendientes(tmpArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void savePendientes(JSONArray pendientes) throws JSONException {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PENDIENTES, pendientes.toString());
        editor.apply();
    }

    /**
     * Reads, appends and writes back in separate steps, so the record lands at the end of whatever
     * queue is stored at that moment.
     */
    public void addPendiente(JSONObject data) throws JSONException {
        JSONArray pendientes = getPendientes();
        pendientes.put(data);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PENDIENTES, pendientes.toString());
        editor.apply();
    }

    /**
     * Drops the manufacturer when the model already begins with it, then capitalizes and
     * URL-encodes the name. Manufacturer "abc" with model "XYZ 2" gives "Abc XYZ 2", encoded as
     * "Abc+XYZ+2".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {
            return urlEncode(capitalize(model));
        } else {
            return urlEncode(capitalize(manufacturer) + " " + model);
        }
    }

    /**
     * Returns the array's objects, optionally behind an empty JSONObject marker at index 0, so two
     * objects with the marker give [{}, a, b]. An element that is not an object leaves its slot
     * null.
     */
    public static JSONObject[] toObjectArray(JSONArray old, boolean withMarker) {
        JSONObject[] arr = new JSONObject[old.length() + (withMarker ? 1 : 0)];

        if (withMarker) {
            arr[0] = new JSONObject();
        }

        for (int i = 0; i < old.length(); i++) {
            try {
                arr[i + (withMarker ? 1 : 0)] = old.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return arr;
    }

    /**
     * Form-encodes as UTF-8, so spaces become +; returns an empty string if encoding throws.
     */
    private static String urlEncode(String data) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(data, "utf-8");
        } catch (Exception ex) {}

        return encoded;
    }

    /**
     * Uppercases only the first character; null or empty input gives an empty string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
