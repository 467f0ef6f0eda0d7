package com.mivorio.dev546104.app962101;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. Playback comes with the playback issue; for now it holds only the
 * playback states that playlists record and the hooks that the playlist managers call.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /** A playlist manager loaded a saved playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded the given playlist from its resource arrays and feeds. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
