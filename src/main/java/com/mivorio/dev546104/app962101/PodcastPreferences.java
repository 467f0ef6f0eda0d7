/*
 * getPlayerType ignores its context and answers STREAM on every call.
 */
package com.mivorio.dev546104.app962101;

import android.content.Context;

/**
 * The podcast settings. The app offers no settings for them, so episodes always stream.
 */
public final class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
