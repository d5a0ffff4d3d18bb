/*
 * Reads the chosen player type from the app's private shared preferences, and falls back to
 * STREAM.
 */
package com.mivorio.dev603083.app975210;

import android.content.Context;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {

    static final String PREFS_NAME = "com.mivorio.dev603083.app975210.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The chosen player type, STREAM unless another is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // The name is matched exactly against each constant instead of through valueOf, so an
        // unknown or differently cased stored name gives STREAM and does not throw.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
