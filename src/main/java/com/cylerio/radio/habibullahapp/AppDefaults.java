/*
 * A station id is a string resource id, and getStationName treats any id of zero or below as no
 * station and returns an empty string.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;

public final class AppDefaults {

    // The station is named by the app name string.
    static int getDefaultStationId(Context context) {
        return R.string.app_name;
    }

    static String getStationName(Context context, int stationId) {
        if (stationId <= 0) {
            return "";
        }
        return context.getString(stationId);
    }
}
