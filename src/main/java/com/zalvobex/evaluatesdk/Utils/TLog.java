/*
 * Sends every SDK message to Logcat at debug level under the one tag "EvaluateSDK", so they can be
 * filtered together.
 */
package com.zalvobex.evaluatesdk.Utils;

import android.util.Log;

/** The SDK's debug log. */
public class TLog {
    private static final String TAG = "EvaluateSDK";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
