package com.dalvodex.mdee;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules by which the screens and the player move through a list (advance, previous, shuffle). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Section 562205's four tracks, as its screen builds them. */
    private static Playlist list() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).loadResources(context,
                R.array.Audio562205_track_files, R.array.Audio562205_track_titles,
                R.array.Audio562205_track_descriptions, R.array.Audio562205_track_types);
        expander.id = "Audio562205/playlist_1003241_702461_562205";
        return expander.build();
    }

    private static List<Integer> advance(Playlist playlist, int times) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = list();
        // OFF: from no track to the first, past the last to no track
        assertEquals(Arrays.asList(0, 1, 2, 3, -1, 0), advance(playlist, 6));
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(Arrays.asList(0, 1), advance(playlist, 2));

        // a MANUAL advance moves on under ONE_TRACK too
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(Arrays.asList(2, 3, 0), advance(playlist, 3));
    }

    @Test
    public void shuffleWalksEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = list();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> walk = advance(playlist, 4);
        assertEquals(-1, (int) walk.get(3));
        walk.set(3, 2);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(walk));

        // previous walks the same order back; ALL_TRACKS wraps to the track the order starts with
        playlist.setCurrentIndex(walk.get(2));
        playlist.previous();
        assertEquals(walk.get(1), Integer.valueOf(playlist.getCurrentIndex()));
        playlist.setCurrentIndex(walk.get(2));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(Arrays.asList(2, walk.get(0)), advance(playlist, 2));
    }
}
