/*
 * Holds static lookups only; the private constructor prevents instances, and getPlayerType ignores
 * its context argument.
 */
package com.mivorio.dev905094.app1036756;

import android.content.Context;

/**
 * Player settings for the screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM is the only player type, so it is always the answer.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
