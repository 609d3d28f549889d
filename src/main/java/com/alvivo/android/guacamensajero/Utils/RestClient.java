/*
 * Sends asynchronous GET and POST requests through one shared AsyncHttpClient, adding the server
 * base in front of each relative path before the call. Results reach the caller only through the
 * handler passed in.
 */
package com.alvivo.android.guacamensajero.Utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RestClient {
    private static final String BASE_URL = "http://api.example/mensajero/";

    /**
     * One static client instance serves every call from both methods.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // The system property mensajero.base_url points the app at another server.
        return System.getProperty("mensajero.base_url", BASE_URL) + relativeUrl;
    }
}
