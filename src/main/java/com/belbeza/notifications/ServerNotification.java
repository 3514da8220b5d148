/*
 * Sends tracking requests over HTTP for push opens and for local notification events, through a
 * singleton. sendPushTracking and trackEDMSLocalNotification run on AsyncTask's background
 * executor and build GET queries from alternating name and value strings, while sendPostRequest
 * posts a URL-encoded form. Failures are logged as warnings and not rethrown, and response bodies
 * are never read.
 */
package com.belbeza.notifications;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.belbeza.utils.ContextUtils;
import com.belbeza.utils.LoggingUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerNotification {

    private static final String TRACKPUSH_URL = "https://push-tracking.example/save_pushes.php";
    private static final String TRACK_SCHEDULE_LOCAL_URL = "https://local-events.example/events/local/send";

    public static final String TRACK_EVENT_CD_OPEN = "OPEN_PUSH";
    public static final String TRACK_EVENT_CD_SEND = "SEND_PUSH";

    /**
     * Created when the class loads, so get normally returns this same instance.
     */
    private static ServerNotification instance = new ServerNotification();

    public static ServerNotification get() {
        if (instance == null) {
            instance = new ServerNotification();
        }
        return instance;
    }

    private ServerNotification() {

    }

    public void sendNewRegistration(Context context, final String deviceToken) {
        // Only logs a warning; the token is not sent anywhere.
        LoggingUtils.warn("sendNewRegistration has been deprecated.");
    }

    public void sendGetRequest(String url, String... data) {
        HttpURLConnection connection = null;
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            // data alternates name then value; starting at index 1 and stepping by 2 drops an
            // unpaired trailing name, e.g. ("a","1","b") adds only a=1.
            for (int i = 1; i < data.length; i += 2) {
                builder.appendQueryParameter(data[i - 1], data[i]);
            }

            String requestUrl = builder.build().toString();

            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            // Opening the input stream completes the request and turns an HTTP error status into
            // an IOException; the body is closed unread.
            InputStream input = connection.getInputStream();

            input.close();

            LoggingUtils.debug("GET URL: " + url);

        } catch (IOException e) {
            LoggingUtils.warn(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each inner array is a [name, value] pair and needs at least two elements.
     */
    public static void sendPostRequest(String url, String[][] data) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");

            List<Pair<String, String>> params = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                params.add(new Pair<>(data[i][0], data[i][1]));
            }

            // getOutputStream already opens the connection and the body is sent by then, so the
            // later connect call has no further effect.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(params));
            writer.flush();
            writer.close();
            os.close();

            connection.connect();
            InputStream input = connection.getInputStream();
            input.close();
            connection.disconnect();

            LoggingUtils.debug("POST URL: " + url);

        } catch (IOException e) {
            LoggingUtils.warn(e.getMessage(), e);
        }
    }

    /**
     * Builds the query string for the HTTP POST Request
     * @param params the parameters that will be used in the request
     * @return the query string
     * @throws UnsupportedEncodingException
     */
    private static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        // Names and values are encoded as form data; e.g. pairs (a, "x y") and (b, "1") give
        // "a=x+y&b=1".
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }

    public void sendPushTracking(final Context context, final String pushID, final String eventCd){
        // Fire-and-forget: the caller returns before the request is made, and failures are only
        // logged.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ContextUtils utils = ContextUtils.get(context);
                sendGetRequest(TRACKPUSH_URL, "appid", utils.getAppID(), "uid", utils.getLegacyDeviceId(), "pushid", pushID, "event_cd", eventCd);
            }
        });
    }

    public void trackEDMSLocalNotification(final Context context, final Map<String, Object> userInfo) {
        // Read on the calling thread; null when the key is absent, while a key mapped to null
        // throws here before any request.
        final String eventTypeId = userInfo.containsKey("eventTypeId") ? userInfo.get("eventTypeId").toString() : null;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ContextUtils utils = ContextUtils.get(context);
                // Besides app and device ids, the advertising id goes out as the idfa parameter.
                sendGetRequest(TRACK_SCHEDULE_LOCAL_URL, "appid", utils.getAppID(), "uid", utils.getLegacyDeviceId(), "idfa", utils.getAdvertisingId(), "eventTypeId", eventTypeId);
            }
        });
    }
}
