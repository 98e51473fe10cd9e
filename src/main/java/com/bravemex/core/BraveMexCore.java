package com.bravemex.core;

import android.util.Log;

/**
 * Entry point of the SDK; here only its debug log.
 */
public class BraveMexCore {
    private static final String TAG = "BraveMex";

    public static void debugLog(String message) {
        Log.d(TAG, message);
    }
}
