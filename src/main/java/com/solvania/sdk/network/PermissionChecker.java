/*
 * Sends verification and status requests, each on its own thread, and calls back on the main
 * thread. sendRequest stores the URL in the static serverUrl, and checkStatus resolves "/status"
 * against it, so a status check needs an earlier request. post opens the connection with the
 * header from authorization() and routes the reply through answer(). Failures become JSON of the
 * form error() builds, which ShuftiVerifyActivity reads as error.message.
 */
package com.solvania.sdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.solvania.sdk.listeners.AsyncListener;
import com.solvania.sdk.utils.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends verification requests to the verification server, with the caller's credentials (client
 * id and secret key, or an access token), off the main thread, and answers on the main thread
 * through AsyncListener.
 */
public class PermissionChecker {
    private static final String TAG = "PermissionChecker";
    /** Where the last request went: status requests go to the same server. */
    private static String serverUrl;

    private final String clientId;
    private final String secretKey;
    private final String accessToken;

    private PermissionChecker(String clientId, String secretKey, String accessToken) {
        this.clientId = clientId;
        this.secretKey = secretKey;
        this.accessToken = accessToken;
    }

    /**
     * Each call builds a new checker holding the given credentials.
     */
    public static PermissionChecker getInstance(String clientId, String secretKey, String accessToken) {
        return new PermissionChecker(clientId, secretKey, accessToken);
    }

    public static PermissionChecker forCrashReport(String clientId, String secretKey, String accessToken, boolean sendNow) {
        return new PermissionChecker(clientId, secretKey, accessToken);
    }

    /**
     * Sends the request; false, with nothing sent, when the device is offline. A 2xx answer goes
     * to onVerificationResponse, any other to onVerificationFailed.
     */
    public boolean sendRequest(String url, JSONObject requestData, Context context, AsyncListener listener) {
        // Offline returns before serverUrl changes, so a later status check still uses the last
        // sent request's server.
        if (!SPUtils.isNetworkOnline(context)) {
            return false;
        }
        serverUrl = url;
        post(url, requestData, listener, false);
        return true;
    }

    /**
     * Asks the server of the last request for the reference's status; false, with nothing sent,
     * when the device is offline. A 2xx answer goes to onVerificationSuccess.
     */
    public boolean checkStatus(Context context, String reference, AsyncListener listener) {
        if (!SPUtils.isNetworkOnline(context)) {
            return false;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("reference", reference);
            // "/status" replaces the whole path: a server URL with path /v1/verify becomes the
            // same scheme and host with path /status.
            post(new URL(new URL(serverUrl), "/status").toString(), body, listener, true);
        } catch (IOException | JSONException e) {
            // A malformed URL or JSON failure is still answered on the main thread, and the method
            // returns true.
            answer(listener, false, false, error(e));
        }
        return true;
    }

    public void reportCrash(Context context, String thread, Exception exception, String message, String device,
                            String time, String sdkVersion, String source, String trace, String reference) {
        // Crash details are only written to the log.
        Log.e(TAG, "crash in thread " + thread + " at " + time + " (" + source + ", reference " + reference
                + ", SDK " + sdkVersion + ", " + device + "): " + message + "\n" + trace, exception);
    }

    private void post(String url, JSONObject body, AsyncListener listener, boolean status) {
        // A new thread per request keeps network work off the main thread.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // A connection or read taking over 30 seconds throws an IOException, which is
                // answered as a failure.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", authorization());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                boolean success = code >= 200 && code < 300;
                // Example: 201 reads the body as a success, while 404 reads the error body, which
                // may be null and then gives "{}".
                answer(listener, success, status, read(success ? connection.getInputStream() : connection.getErrorStream()));
            } catch (IOException e) {
                // Connection and read failures reach the listener as onVerificationFailed with the
                // error() JSON.
                answer(listener, false, status, error(e));
            }
        }).start();
    }

    private String authorization() {
        // A non-empty token takes precedence; otherwise "id:secret" is sent as Basic credentials.
        if (accessToken != null && !accessToken.isEmpty()) {
            return "Bearer " + accessToken;
        }
        String credentials = clientId + ":" + secretKey;
        // NO_WRAP keeps the Base64 on one line, as a header value needs.
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static void answer(AsyncListener listener, boolean success, boolean status, String result) {
        // The listener always runs on the main thread, so it can change fragments.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Any failure goes to onVerificationFailed; a success goes to onVerificationSuccess
            // for status checks and to onVerificationResponse otherwise.
            if (!success) {
                listener.onVerificationFailed(result);
            } else if (status) {
                listener.onVerificationSuccess(result);
            } else {
                listener.onVerificationResponse(result);
            }
        });
    }

    private static String error(Exception e) {
        try {
            // A null exception message becomes the text "null", so the message field is always
            // present.
            return new JSONObject().put("event", "").put("error", new JSONObject().put("message", String.valueOf(e.getMessage()))).toString();
        } catch (JSONException jsonException) {
            // Turns the checked exception into an unchecked one.
            throw new IllegalStateException(jsonException);
        }
    }

    private static String read(InputStream in) throws IOException {
        // A null stream gives an empty JSON object, so the listener always gets parseable text.
        if (in == null) {
            return "{}";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns no more bytes; the chunks are kept as bytes and decoded once,
        // so a UTF-8 character split across chunks stays whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
