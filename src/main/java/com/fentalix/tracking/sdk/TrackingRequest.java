/*
 * Describes one upload to the tracking server and performs it as a form-encoded HTTP POST. The
 * body is built on the first send from the package name, the Android ID and any extra parameters,
 * then kept so a retry or a database save reuses the same text. Send returns true only for a 200
 * or 400 reply and returns false when offline or on an I/O failure; on false the queue service
 * stores the request instead.
 */
package com.fentalix.tracking.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Log;

import com.fentalix.tracking.sdk.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class TrackingRequest {
	/**
	 * Base address of the tracking server; the endpoint path is appended to it.
	 */
	public static String serverUrl = "https://tracking.example";

	private Endpoint endpoint;
	private Map<String, String> extraParams;
	/**
	 * Cached request body; it stays null until the first send builds it.
	 */
	private String params;

	public TrackingRequest(Endpoint endpoint, Map<String, String> extraParams){
		this.endpoint = endpoint;
		this.extraParams = extraParams;
	}

    public boolean send(Context context) {
    	boolean isSend = false;
    	// Built only once, so later sends of the same object post identical text even if its
    	// inputs have changed.
    	if (params == null) {
            params = endpoint.buildParams(context, extraParams);
    	}

        String answer = null;

        // When offline, nothing is attempted and false is returned, but params is already built,
        // so a save still has a body.
        if (NetworkUtils.isOnline(context)) {
            try {

                if (DebugConfig.isDebug()) {
                    Log.d(DebugConfig.logTag, "request: " + serverUrl + endpoint.getPath() + ", Params: " + params);
                }

                URL url = new URL(serverUrl + endpoint.getPath());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 15 seconds to connect and 10 seconds for each
                // blocking read.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Getting the output stream connects implicitly; the body must be written and
                // closed before the response code is requested.
                OutputStream os = urlConnection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(params);
                writer.flush();
                writer.close();

                os.close();

                StringBuilder stringBuilder = new StringBuilder();
                // For example, a successful reply gives "code: 200, text: ok", with the body lines
                // appended without their line breaks.
                answer = "code: " + urlConnection.getResponseCode() + ", text: ";

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Если код успешный - пишем в лог
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    answer += stringBuilder.toString();
                    isSend = true;

                } else {
                    // Если код ошибки - логируем ошибку
                    // The error stream is null when the server sends no body.
                    InputStream errorStream = urlConnection.getErrorStream();
                    if (errorStream != null) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(errorStream));

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        bufferedReader.close();
                    }
                    answer += stringBuilder.toString();
                    Log.e(DebugConfig.logTag, answer);
                    // A 400 also counts as sent, so the queue drops the request instead of saving
                    // it.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST){
                    	isSend = true;
                    }
                }

                urlConnection.connect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (DebugConfig.isDebug()) {
                Log.d(DebugConfig.logTag, endpoint.getPath() + " answer: " + answer);
            }
        }

        return isSend;
    }

    /**
     * Stores the endpoint path as the event name, with the body that send built; if called before
     * any send, params is still null.
     */
    public void save(SQLiteDatabase db) {
    	EventDbHelper.insertEvent(db, endpoint.getPath(), params);
	}


	public enum Endpoint {

        /**
         * The only endpoint; its path is appended to serverUrl.
         */
        INSTALL("/track");


        String path;

        Endpoint(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        /**
         * Picks the body builder by path; with INSTALL as the only constant, the query builder
         * always runs.
         */
        public String buildParams(Context context, Map<String, String> extraParams) {
            String answer = null;

            if (INSTALL.getPath().equals(this.path)) {
                answer = buildQuery(context, extraParams);

            }

            if (DebugConfig.isDebug()) {
                Log.d(DebugConfig.logTag, "PARAMS: " + answer);
            }

            return answer;
        }

        /**
         * Appends package_name, then device_id, then each extra as key=value, joined by '&'; keys
         * go in as given and only values are URL-encoded. For example, package com.x.app, ID abc
         * and extra a -> "b c" give "package_name=com.x.app&device_id=abc&a=b+c".
         */
        private String buildQuery(Context context, Map<String, String> extraParams) {
            StringBuilder builder = new StringBuilder();

            try {
                try {
                    builder.append("package_name=" + URLEncoder.encode(context.getPackageName(), "UTF-8"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the ID lookup or its encoding throws, the device_id pair is skipped and the
                // other pairs are still built.
                try {
                    builder.append("&device_id=" + URLEncoder.encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "UTF-8"));

                } catch (Exception e) {
                    e.printStackTrace();

                }

                if (extraParams != null && !extraParams.isEmpty()) {
                    for (String key : extraParams.keySet()) {
                        builder.append("&" + key + "=" + URLEncoder.encode(extraParams.get(key), "UTF-8"));
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return builder.toString();
        }
    }
}
