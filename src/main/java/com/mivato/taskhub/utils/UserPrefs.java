/*
 * Saves, reads and removes a single user id in its own private preferences file, which is opened
 * on each call through the context from MyApp.getAppContext().
 */
package com.mivato.taskhub.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivato.taskhub.MyApp;

public class UserPrefs {
    private static final String PREFS_NAME = "UserPrefs";
    private static final String KEY_USER_ID = "userId";

    public static void saveUserId(String userId) {
        SharedPreferences prefs = MyApp.getAppContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but a following getUserId already sees the new
        // value.
        prefs.edit().putString(KEY_USER_ID, userId).apply();
    }

    /**
     * Returns null when no id has been saved or after clearUserId.
     */
    public static String getUserId() {
        SharedPreferences prefs = MyApp.getAppContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_USER_ID, null);
    }

    public static void clearUserId() {
        SharedPreferences prefs = MyApp.getAppContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_USER_ID).apply();
    }
}
