package com.mivorio.dev728034.app872487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The playlist rules that the audio screens rest on: where next and previous go, which playlists
 * count as the same, and the index checks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "ASSET");
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(id, "Title");
        return builder.addTracks(files, files, files, types).build();
    }

    private static int[] walk(Playlist playlist, boolean forward, int steps) {
        int[] visited = new int[steps];
        for (int i = 0; i < steps; i++) {
            if (forward) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.moveToPrevious();
            }
            visited[i] = playlist.getCurrentIndex();
        }
        return visited;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("p", "a.wav", "b.wav", "c.wav");
        assertEquals(-1, list.getCurrentIndex());
        // With no current track, both start at the first; OFF stops at either end.
        assertEquals("[0, 1, 2, 2]", Arrays.toString(walk(list, true, 4)));
        assertEquals("[1, 0, 0]", Arrays.toString(walk(list, false, 3)));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("[2, 1, 0]", Arrays.toString(walk(list, false, 3)));
        assertEquals("[1, 2, 0]", Arrays.toString(walk(list, true, 3)));
        // A manual move leaves a repeated track as well.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals("[1, 2, 0]", Arrays.toString(walk(list, true, 3)));
        assertEquals("[2]", Arrays.toString(walk(list, false, 1)));
        Playlist empty = playlist("e");
        empty.advance(Playlist.AdvanceReason.MANUAL);
        empty.moveToPrevious();
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist list = playlist("p", "a", "b", "c", "d", "e", "f");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(3);
        list.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(3);
        for (int index : walk(list, true, 5)) {
            assertTrue("each track once", seen.add(index));
        }
        int last = list.getCurrentIndex();
        // OFF stays on the last one; going back retraces the same order.
        assertEquals(last, walk(list, true, 1)[0]);
        walk(list, false, 5);
        assertEquals(3, list.getCurrentIndex());
        // SEQUENTIAL goes back to the list's own order at once.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals(4, walk(list, true, 1)[0]);
    }

}
