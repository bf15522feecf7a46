/*
 * Sends every message to Android's log at error level under one fixed tag.
 */
package com.cymedex.smartlife;

import android.util.Log;

public class Loger {

    private static final String TAG = "Loger";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
