/*
 * Sends reward notifications to the backend as JSON POST requests on one background daemon thread.
 * sendRewardToServer builds the full URL and serializes the map on the caller's thread, then
 * queues post on the single-thread executor, so sends go out one at a time in the order they were
 * submitted. post retries a failed connection or a 5xx answer up to the configured count and logs
 * every outcome. read drains the response or error stream into a string for the log. The class is
 * a lazily created singleton, so every caller shares one executor and one Gson.
 */
package com.mivato.taskhub.service;

import android.util.Log;

import com.mivato.taskhub.config.Constants;
import com.mivato.taskhub.config.UrlConstants;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports a granted reward to the backend: the map is POSTed as JSON to the base URL + path on a
 * worker thread. The base URL is UrlConstants.HOST_SERVER_URL unless the system property
 * "taskhub.server.url" names another (read on every send).
 */
public class RewardAdService {

    private static final String TAG = "RewardAdService";
    public static final String SERVER_URL_PROPERTY = "taskhub.server.url";

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile RewardAdService instance;

    private final Gson gson = new Gson();
    /**
     * Because the worker is a daemon, it does not keep the JVM from exiting, so sends still queued
     * are dropped if the JVM exits first.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "reward-notify");
        t.setDaemon(true);
        return t;
    });

    private RewardAdService() {
    }

    public static RewardAdService getInstance() {
        if (instance == null) {
            synchronized (RewardAdService.class) {
                if (instance == null) {
                    instance = new RewardAdService();
                }
            }
        }
        return instance;
    }

    public void sendRewardToServer(String path, Map<String, ?> map) {
        // The URL and the body are fixed here, before queuing, so a later change to the property
        // or the map does not affect this send; for example, with the property unset and path
        // "/reward", the URL is HOST_SERVER_URL + "/reward".
        String url = System.getProperty(SERVER_URL_PROPERTY, UrlConstants.HOST_SERVER_URL) + path;
        String body = gson.toJson(map);
        executor.execute(() -> post(url, body));
    }

    /**
     * Tries up to MAX_RETRY_TIMES times; a failed connection or a 5xx answer is tried again, any
     * other answer is final.
     */
    private void post(String url, String body) {
        for (int attempt = 1; attempt <= Constants.Common.MAX_RETRY_TIMES; attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(Constants.Common.CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(Constants.Common.CONNECT_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // Codes below 400 read the normal stream and the rest read the error stream, which
                // can be null; read turns null into "".
                String answer = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                Log.i(TAG, "reward notify " + url + " -> " + code + " " + answer);
                // Any code below 500, 4xx included, ends the loop; a 5xx falls through to the next
                // attempt at once, with no pause.
                if (code < 500) return;
            } catch (Exception e) {
                Log.e(TAG, "reward notify " + url + " failed, try " + attempt, e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // Reached only when every attempt threw or answered 5xx; the body is logged so the lost
        // notification can still be seen.
        Log.e(TAG, "reward notify " + url + " gave up after " + Constants.Common.MAX_RETRY_TIMES + " tries: " + body);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Copies in 1 KB chunks until read reports end of stream, then decodes the whole
            // buffer as UTF-8.
            for (int n; (n = is.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            return buf.toString(StandardCharsets.UTF_8.name());
        }
    }
}
