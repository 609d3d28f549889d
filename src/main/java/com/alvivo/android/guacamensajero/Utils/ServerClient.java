/*
 * Builds form parameters for each server endpoint and posts them through RestClient. Replies go to
 * ResponseHandler, which checks the body for an ERROR key with validateResponse, parses it again
 * as a JSONObject and hands it to the subclass's processResult, calling hideProgress on each path.
 * When a stop report from hacerParada fails to send, its JSON copy in toSave is appended to the
 * pending queue in UserPreferences. enviaPendiente later resends such a record with its original
 * fecha.
 */
package com.alvivo.android.guacamensajero.Utils;

import android.content.Context;
import android.text.Html;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvivo.android.guacamensajero.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {
    private static final String LOGIN_URL = "login";
    private static final String START_URL = "saveInicio";
    private static final String GET_RUTA_URL = "getRuta";
    private static final String SAVE_PUNTO_URL = "savePunto";
    private static final String GET_HISTORY_URL = "getHistory";

    public static void login(String user, String passw, ResponseHandler resHandler) {
        RequestParams params = new RequestParams();
        params.put("user", user);
        params.put("passw", passw);
        RestClient.post(LOGIN_URL, params, resHandler);
    }

    public static void startRuta(String userId, String lat, String lon, ResponseHandler resHandler) {
        RequestParams params = new RequestParams();
        params.put("user", userId);
        params.put("lat", lat);
        params.put("lon", lon);
        RestClient.post(START_URL, params, resHandler);
    }

    public static void getRuta(String userId, String rutaId, ResponseHandler resHandler) {
        RequestParams params = new RequestParams();
        params.put("user", userId);
        params.put("ruta", rutaId);
        RestClient.post(GET_RUTA_URL, params, resHandler);
    }

    /**
     * Sends one stop and also builds a JSON copy holding the endpoint name and a local timestamp
     * (yyyy-MM-dd HH:mm:ss in the device's default time zone), so a failed send can be queued.
     */
    public static void hacerParada(String userId, String rutaId, String pos, String lat, String lon, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("user", userId);
        params.put("ruta", rutaId);
        params.put("pos", pos);
        params.put("lat", lat);
        params.put("lon", lon);

        try {
            JSONObject toSave = new JSONObject();
            toSave.put("URL", SAVE_PUNTO_URL);
            toSave.put("user", userId);
            toSave.put("ruta", rutaId);
            toSave.put("pos", pos);
            toSave.put("lat", lat);
            toSave.put("lon", lon);
            Calendar cal = Calendar.getInstance();
            toSave.put("fecha", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime()));

            // Only a ResponseHandler has the toSave field; a plain AsyncHttpResponseHandler gets
            // no copy, so its failures queue nothing.
            if (responseHandler instanceof ResponseHandler) {
                ((ResponseHandler)responseHandler).toSave = toSave;
            }

        } catch (JSONException e) {
            // If building the copy fails, toSave stays unset but the request below still goes out.
            e.printStackTrace();
        }

        RestClient.post(SAVE_PUNTO_URL, params, responseHandler);
    }

    /**
     * Uses the same endpoint as a stop but adds fin and kms; it sets no toSave copy, so a failed
     * final report is not queued.
     */
    public static void hacerFinal(String userId, String rutaId, String pos, String lat, String lon, String kms, ResponseHandler resHandler) {
        RequestParams params = new RequestParams();
        params.put("user", userId);
        params.put("ruta", rutaId);
        params.put("pos", pos);
        params.put("lat", lat);
        params.put("lon", lon);
        params.put("fin", "true");
        params.put("kms", kms);
        RestClient.post(SAVE_PUNTO_URL, params, resHandler);
    }

    public static void getHistory(String userId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("user", userId);
        RestClient.post(GET_HISTORY_URL, params, responseHandler);
    }

    /**
     * Resends a queued record, passing its stored fecha so the server gets the original capture
     * time. Setting toSave again makes a second failure append the record to the queue once more.
     * If a key is missing, the remaining fields and toSave are skipped, and the post still goes
     * out with whatever was filled.
     */
    public static void enviaPendiente(JSONObject pendiente, ResponseHandler responseHandler) {
        RequestParams params = new RequestParams();

        try {
            params.put("user", pendiente.getString("user"));
            params.put("ruta", pendiente.getString("ruta"));
            params.put("pos", pendiente.getString("pos"));
            params.put("lat", pendiente.getString("lat"));
            params.put("lon", pendiente.getString("lon"));
            params.put("fecha", pendiente.getString("fecha"));
            responseHandler.toSave = pendiente;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RestClient.post(SAVE_PUNTO_URL, params, responseHandler);
    }

    /**
     * Returns false and shows an alert in two cases. In the first, the body parses to a map with
     * an ERROR key, and that key's HTML-formatted text is shown as plain text. In the second, any
     * exception occurs, such as a null body, a body that is not a JSON object, or an ERROR value
     * that is not a string; these get the generic server error.
     */
    public static boolean validateResponse(Context context, byte[] result) {
        try {
            String data = new String(result, "UTF-8");

            Gson gson = new Gson();
            Map<String, Object> map = gson.fromJson(data, new TypeToken<HashMap<String, Object>>(){}.getType());

            if (map.containsKey("ERROR")) {
                String error = (String) map.get("ERROR");

                UiUtils.showErrorAlert(context, "Error", Html.fromHtml(error).toString());

                return false;
            }

        } catch (Exception e) {
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);

            return false;
        }

        return true;
    }

    /**
     * Subclasses supply processResult for a valid reply and hideProgress to dismiss their loading
     * state; context is used both for alerts and to reach the pending queue.
     */
    public abstract static class ResponseHandler extends AsyncHttpResponseHandler {
        /**
         * Record to queue if the request fails; null means a failure shows only the generic server
         * error.
         */
        public JSONObject toSave;
        Context context;
        public ResponseHandler(Context context) {
            super();

            this.context = context;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] result) {
            if (!validateResponse(context, result)) {
                hideProgress();

                return;
            }

            try {
                String data = new String(result, "UTF-8");
                // The body is parsed a second time with org.json; processResult sees only replies
                // that passed validateResponse.
                JSONObject resJSON = new JSONObject(data);
                processResult(resJSON);

                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);

                hideProgress();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable error) {
            hideProgress();

            // Queuing needs both the record and a context to open the preferences; only then does
            // connect_error_msg replace the generic server error.
            if (toSave != null && context != null) {
                UserPreferences prefs = new UserPreferences(context);
                try {
                    // Reads the stored queue, appends this record at the end and writes the queue
                    // back.
                    prefs.addPendiente(toSave);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UiUtils.showErrorAlert(context, R.string.error_label, R.string.connect_error_msg);
            } else {
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            }
        }

        public abstract void processResult(JSONObject result);
        public abstract void hideProgress();
    }
}
