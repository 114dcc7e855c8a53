/*
 * Reads the stored player type from the app's private shared preferences, defaulting to STREAM.
 */
package com.lannedor.newalbum;

import android.content.Context;

/**
 * The app's stored player choice.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.lannedor.newalbum.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name is no PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
