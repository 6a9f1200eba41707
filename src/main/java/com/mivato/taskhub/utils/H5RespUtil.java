/*
 * Builds the JSON strings that are answered to the web page. Every overload goes through build,
 * which sets success, code, message and a data object, with 200 for success and 500 as the default
 * error code. A missing data object becomes {}, so the page always finds an object under "data".
 */
package com.mivato.taskhub.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One JSON answer shape for the page: {"success":..,"code":..,"message":..,"data":{..}}.
 */
public class H5RespUtil {
    private static final int CODE_SUCCESS = 200;
    private static final int CODE_ERROR = 500;

    public static String success() {
        return build(true, CODE_SUCCESS, "success", null);
    }

    public static String success(String message) {
        return build(true, CODE_SUCCESS, message, null);
    }

    public static String success(String key, Object value) {
        JSONObject data = new JSONObject();
        try {
            // A JSONException here, for example from a NaN or infinite double, is swallowed, and
            // the answer still reports success with an empty data object.
            data.put(key, value);
        } catch (JSONException ignored) {
        }
        return build(true, CODE_SUCCESS, "success", data);
    }

    public static String success(Map<String, Object> data) {
        return build(true, CODE_SUCCESS, "success", new JSONObject(data));
    }

    public static String error() {
        return build(false, CODE_ERROR, "error", null);
    }

    public static String error(String message) {
        return build(false, CODE_ERROR, message, null);
    }

    /**
     * Lets callers send codes other than 500, such as the 403 the location handlers answer.
     */
    public static String error(int code, String message) {
        return build(false, code, message, null);
    }

    private static String build(boolean success, int code, String message, JSONObject data) {
        JSONObject resp = new JSONObject();
        try {
            resp.put("success", success);
            resp.put("code", code);
            resp.put("message", message);
            resp.put("data", data == null ? new JSONObject() : data);
        } catch (JSONException ignored) {
        }
        return resp.toString();
    }
}
