/*
 * Tests Playlist's index moves under each repeat mode, and that shuffle visits every track once,
 * starting from the current one; playlist builds distinct remote items so the indices can be told
 * apart.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The play-order rules that the screens' previous, next and shuffle controls rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("http://127.0.0.1:8765/" + i + ".wav", "Track " + i, "", null, null, null,
                    AudioItem.TrackType.REMOTE));
        }
        return new Playlist("Audio522501", "Audio522501/playlist_0", items);
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist playlist = playlist(3);
        // On a new three-track list, next with MANUAL lands on row 0, and previous does not go
        // below 0.
        playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // Under ONE_TRACK a manual next still advances (1 to 2); the second next stops at the last
        // row.
        playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
        playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = playlist(5);
        playlist.setCurrentIndex(3);
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        playlist.shuffle();
        // The shuffled order begins at track 3 (see the final assertion), so it cannot equal the
        // natural 0..4 order.
        assertFalse(playlist.hasSameOrder(playlist(5)));

        Set<Integer> visited = new HashSet<Integer>();
        visited.add(playlist.getCurrentIndex());
        // Four nexts after the starting track must add four new indices, so all five are visited
        // exactly once.
        for (int i = 1; i < 5; i++) {
            playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(5, visited.size());
        int last = playlist.getCurrentIndex();
        // At the end of the shuffled order without repeat, next keeps the current index.
        playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeating all wraps to the start of the shuffled order, which is track 3, where the
        // shuffle began.
        playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(3));
    }
}
