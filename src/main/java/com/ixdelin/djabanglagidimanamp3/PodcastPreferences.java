/*
 * Reads the player mode from the default shared preferences through one static getter; the private
 * constructor keeps the class from being instantiated.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.content.Context;
import android.preference.PreferenceManager;

/** Player settings kept in the app's default shared preferences. */
public final class PodcastPreferences {

    /** Holds a PlayerMode name. */
    private static final String KEY_PLAYER_MODE = "player_mode";

    private PodcastPreferences() {
    }

    /** The stored player mode, STREAM when none is stored. */
    public static PlayerMode getPlayerMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
        // A stored string that names no PlayerMode constant makes valueOf throw
        // IllegalArgumentException, so renaming a constant breaks saved settings.
        return PlayerMode.valueOf(name);
    }
}
