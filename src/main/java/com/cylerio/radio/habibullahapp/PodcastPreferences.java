/*
 * Reads the player type choice from the app's default shared preferences.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    // Player type saved under "player_type" in the default preferences; STREAM when unset.
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // A stored name that matches no constant falls back to STREAM instead of throwing.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
