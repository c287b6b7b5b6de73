/*
 * Each event becomes one debug line such as "MainActivity / View / Home", and a null part prints
 * as "null" through string concatenation.
 */
package com.cylerio.radio.habibullahapp;

import android.util.Log;

// Stand-in for the analytics SDK: events are only written to the debug log.
public final class Analytics {
    private static final String TAG = "Analytics";

    static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }
}
