/*
 * Drives AudioService through onStartCommand with audio action intents and checks its player
 * state, current item and the local broadcasts it sends. setUp builds the Audio562205 playlist
 * from its resource arrays and registers each track with ShadowMediaPlayer as a one-second clip.
 * It then hands the list to a freshly created service. send starts an action and idles the main
 * looper, and sent collects one string extra across all recorded broadcasts in arrival order.
 */
package com.dalvodex.mdee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the extra keys, e.g. X + "TRACK_INDEX".
     */
    private static final String X = "com.dalvodex.mdee.extra.";

    /**
     * A 1000 ms duration with no preparation delay, so preparing completes on the next idle.
     */
    private static final ShadowMediaPlayer.MediaInfo ONE_SECOND = new ShadowMediaPlayer.MediaInfo(1000, 0);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        playlist = playlist();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Asset tracks are keyed by their file descriptor source and URL tracks by their URI
            // string.
            ShadowMediaPlayer.addMediaInfo(item.isAsset() ? source(item.uri) : DataSource.toDataSource(item.uri), ONE_SECOND);
        }
        IntentFilter filter = new IntentFilter("com.dalvodex.mdee.broadcast.STATE_CHANGED");
        filter.addAction("com.dalvodex.mdee.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.dalvodex.mdee.broadcast.ERROR");
        // CATEGORY_DEFAULT is added so broadcasts carrying it still match the three actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() runs here; playback starts only through send.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    /** The section's list, built the way its screen builds it. */
    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).loadResources(app,
                R.array.Audio562205_track_files, R.array.Audio562205_track_titles,
                R.array.Audio562205_track_descriptions, R.array.Audio562205_track_types);
        // The id the section screen gives this playlist; the download case passes it back as
        // PLAYLIST_ID.
        expander.id = "Audio562205/playlist_1003241_702461_562205";
        return expander.build();
    }

    private DataSource source(String file) throws IOException {
        // try-with-resources closes the descriptor once the DataSource key is made.
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio562205/" + file)) {
            return DataSource.toDataSource(afd);
        }
    }

    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent("com.dalvodex.mdee.audio.action." + action, null, app, AudioService.class);
        if (trackIndex != null) {
            intent.putExtra(X + "TRACK_INDEX", trackIndex);
        }
        // Start id 1 is reused on every call; idle(0) then runs what the service posted, such as
        // the prepared callback.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // idleFor advances the paused main looper's clock, so the player's position and the
        // track's end follow the time given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> sent(String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.hasExtra(X + extra)) {
                values.add(intent.getStringExtra(X + extra));
            }
        }
        return values;
    }

    @Test
    public void playOfATrackPlaysItAndTellsTheScreens() {
        // Index 1 is the second track, E tone.
        send("PLAY", 1);

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("E tone", service.getCurrentItem().title);
        assertEquals(List.of("Preparing", "Playing"), sent("STATE"));
        assertEquals(List.of("E tone"), sent("NOW_PLAYING_TEXT"));
        // The foreground notification opens the section's screen on the playing track.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.dalvodex.mdee.Audio562205", open.getComponent().getClassName());
        // AutoPlayTrack carries the index 1 that was played.
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        send("PLAY", 0);
        // 400 ms of play before the pause puts the paused position at 400 or more.
        idle(400);
        send("PAUSE", null);
        int pausedAt = service.getCurrentPosition();

        // TRACK_INDEX -1 resumes the current track, so the position is unchanged from the pause.
        send("PLAY", -1);

        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), sent("STATE"));
        assertTrue(pausedAt >= 400 && service.getCurrentPosition() == pausedAt);
    }

    @Test
    public void lastTrackGoesOnByTheRepeatMode() {
        int last = playlist.size() - 1;
        send("PLAY", last);
        send("NEXT", null);
        // In the default repeat mode, NEXT on the last track stops.
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", last);
        send("NEXT", null);
        // Under ALL_TRACKS, NEXT on the last track wraps to index 0, A tone.
        assertEquals("A tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Under ONE_TRACK a track that ends plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 1100 ms runs past the 1000 ms clip length, so the track's end is reached once.
        idle(1100);
        assertEquals("A tone", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void aUrlTrackPlaysFromTheNetworkOrFromItsDownloadedCopy() {
        // Item 2 is a URL track, so it first plays as a stream.
        String uri = playlist.getItem(2).uri;
        send("PLAY", 2);
        assertTrue(service.isPlaying() && service.isStreaming());

        // An entry for the same URI, given a path and marked downloaded, is put under
        // audio_cache.dat so the service finds a local copy.
        AudioCacheMap cache = new AudioCacheMap(null);
        String path = cache.createPath(uri);
        cache.setPath(uri, path);
        cache.setFlag(uri, true);
        // The local path needs media info of its own to be playable.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ONE_SECOND);
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            // STOP first, so the second PLAY opens the item again, this time from the cached file.
            send("STOP", null);
            send("PLAY", 2);
            assertTrue(service.isPlaying() && !service.isStreaming());
        } finally {
            // The finally drops the entry so later cases start with no cache.
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void aTrackThatCantBeOpenedGivesError() throws IOException {
        // Opening E tone's asset now throws IOException.
        ShadowMediaPlayer.addException(source("tone_e.wav"), new IOException("unreadable"));

        send("PLAY", 1);

        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // The message comes after Stopped, which clears the screens' title.
        assertEquals(List.of("Stopped"), sent("STATE"));
        // The last broadcast carries ERROR_MESSAGE: "Unable to play " plus the track title.
        assertEquals("Unable to play E tone", broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void playFromADownloadLoadsItsPlaylistFirst() {
        // With no playlist set, PLAY must first ask for one through the load intent it carries.
        service.setPlaylist(null);
        Intent load = Audio562205_PlaylistManager.createLoadIntent(app, "Audio562205_playlist.json");
        Intent play = new Intent("com.dalvodex.mdee.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 1);
        play.putExtra(X + "PLAYLIST_ID", playlist.id);
        play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio562205_PlaylistManager.getPrefix());
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle(0);
        // The service fires the PendingIntent, which starts the manager with ACTION_LOAD.
        assertEquals(Audio562205_PlaylistManager.ACTION_LOAD, shadowOf(app).getNextStartedService().getAction());

        // onPlaylistLoaded is static; the loaded list reaches the running service, which then
        // plays TRACK_INDEX 1.
        AudioService.onPlaylistLoaded(playlist());
        idle(0);

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("E tone", service.getCurrentItem().title);
    }
}
