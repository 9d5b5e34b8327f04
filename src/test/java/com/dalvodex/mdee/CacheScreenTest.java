/*
 * Opens the section screens with the Screens helper, acts through their context menus and reads
 * both the cache state a row shows and the shared cache and audio services. The local server
 * answers .xml paths with an empty RSS channel and every other path with 40000 bytes sent as
 * audio/wav. It writes half the body and, while hold is set, waits on it before writing the rest,
 * which keeps a download running long enough to be cancelled. setUp and tearDown clear the index
 * kept under audio_cache.dat. tearDown also releases hold, closes the screens and restores the
 * saved proxy selector.
 */
package com.dalvodex.mdee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The offline-cache jobs of the screens' context menus. The tracks name localhost:8765; a proxy
 * selector sends those requests to this test's server on 127.0.0.1, which serves every track (the
 * feeds have no episode).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class CacheScreenTest {
    /**
     * Only its 40000-byte length matters; the handler sends it as two halves of 20000.
     */
    private static final byte[] WAV = new byte[40000];

    private final Screens screens = new Screens();
    /**
     * Kept so tearDown can put back the default selector that proxyTo replaces.
     */
    private final ProxySelector savedProxySelector = ProxySelector.getDefault();
    private HttpServer server;
    /** While set, the server sends half of a track and waits for it. */
    private volatile CountDownLatch hold;

    @Before
    public void setUp() throws IOException {
        AudioCacheService.putCache("audio_cache.dat", null); // no entries of an earlier test
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // CacheSyncTask and FileDeleteTask at once
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Feed paths end in .xml and get a minimal RSS document with no items.
            boolean feed = exchange.getRequestURI().getPath().endsWith(".xml");
            byte[] body = feed ? "<rss version=\"2.0\"><channel><title>Feed</title></channel></rss>".getBytes(StandardCharsets.UTF_8) : WAV;
            exchange.getResponseHeaders().set("Content-Type", feed ? "application/rss+xml" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For the WAV the first half is 20000 bytes; the second write sends length -
                // length / 2, so an odd length loses no byte.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (hold != null) {
                    // The wait is bounded at five seconds, so an unreleased hold cannot keep the
                    // handler waiting for good.
                    hold.await(5, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException closedByClient) {
            }
            exchange.close();
        });
        server.start();
        Screens.proxyTo(server);
    }

    @After
    public void tearDown() {
        // A case that set hold releases it here so the held handler can end before the server
        // stops.
        if (hold != null) {
            hold.countDown();
        }
        screens.close();
        ProxySelector.setDefault(savedProxySelector);
        server.stop(0);
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** The cache state that row position shows. */
    private static String state(Activity screen, int position) {
        // The text of the row's cache_state label, e.g. "Queued", "Downloaded", or "" when there
        // is none.
        return ((TextView) Screens.row(screen, position).findViewById(R.id.cache_state)).getText().toString();
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        Audio562228 screen = screens.open(Audio562228.class, null).get();
        String uri = "http://localhost:8765/Audio562218/chime_g.wav";

        // contextMenu opens row 2's menu and returns its entry titles, and pick takes one of them.
        screens.contextMenu(screen, 2);
        screens.pick("Download and play");

        assertTrue(new File(screens.cache.getItemPath(uri)).isFile());
        assertEquals("Downloaded", state(screen, 2));
        assertEquals("G chime (download)", screens.audio.getCurrentItem().title);
        assertTrue(screens.audio.isPlaying());
        // Not streaming, because the player opened the downloaded file.
        assertFalse(screens.audio.isStreaming());
    }

    @Test
    public void downloadForLaterIsQueuedThenKeptWithoutPlaying() {
        Audio562205 screen = screens.open(Audio562205.class, null).get();
        String uri = "http://localhost:8765/Audio562228/welcome.wav";

        screens.contextMenu(screen, 2);
        screens.choose("Download");
        // Right after the choice, before settle, the row shows Queued.
        assertEquals("Queued", state(screen, 2));
        screens.settle();

        assertEquals("Downloaded", state(screen, 2));
        assertTrue(new File(screens.cache.getItemPath(uri)).isFile());
        // Download on its own does not start playback.
        assertFalse(screens.audio.isPlaying());
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        Audio562244 screen = screens.open(Audio562244.class, null).get();
        String uri = "http://localhost:8765/Audio562227/intro.wav";
        // hold makes the server stop halfway through the track until it is released.
        hold = new CountDownLatch(1);
        // Before any download the menu offers no Cancel download entry.
        assertFalse(screens.contextMenu(screen, 2).contains("Cancel download"));
        screens.choose("Download");
        Intent request = shadowOf(screens.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The downloader runs on its own thread, since the held transfer blocks until hold is
        // counted down.
        Thread transfer = new Thread(() -> downloader.onHandleIntent(request));
        transfer.start();
        File part = new File(screens.cache.getItemPath(uri) + ".part");
        // Waits up to five seconds, 500 polls of 10 ms, for the first half to reach the .part
        // file.
        for (int i = 0; i < 500 && part.length() == 0; i++) {
            Thread.sleep(10);
        }
        // idle(0) delivers the progress broadcasts, so the row reads Downloading.
        screens.idle(0);
        assertEquals("Downloading", state(screen, 2));

        assertTrue(screens.contextMenu(screen, 2).contains("Cancel download"));
        screens.choose("Cancel download");
        // The cancel request the menu started goes to the same downloader instance with start id 2
        // while the transfer waits.
        downloader.onStartCommand(shadowOf(screens.app).getNextStartedService(), 0, 2);
        // The rest of the body is released only after the cancel.
        hold.countDown();
        transfer.join(5000);
        screens.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, screens.cache.getItem(uri).state);
        // A cancelled item shows an empty state label.
        assertEquals("", state(screen, 2));
        assertFalse(part.exists() || new File(screens.cache.getItemPath(uri)).exists());
    }

    @Test
    public void playFromTheBeginningRestartsThePlayingTrack() {
        Audio562227 screen = screens.open(Audio562227.class, null).get();
        // Row 0 starts playing, and 2000 ms of idle moves its position to 2000 or more.
        Screens.row(screen, 0).performClick();
        screens.settle();
        screens.idle(2000);
        assertTrue(screens.audio.getCurrentPosition() >= 2000);
        // Play from the beginning is offered only on the playing row.
        assertFalse(screens.contextMenu(screen, 1).contains("Play from the beginning"));

        screens.contextMenu(screen, 0);
        screens.pick("Play from the beginning");

        assertTrue(screens.audio.getCurrentPosition() < 100);
        assertTrue(screens.audio.isPlaying());
        // Any position under 1000 ms formats as "0:00".
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
    }

    @Test
    public void aDeletedDownloadPlaysFromTheNetworkAgain() {
        Audio562218 screen = screens.open(Audio562218.class, null).get();
        screens.contextMenu(screen, 2);
        screens.pick("Download");
        File file = new File(screens.cache.getItemPath("http://localhost:8765/Audio562244/jingle.wav"));
        // The file is already written when pick returns.
        assertTrue(file.isFile());

        List<String> menu = screens.contextMenu(screen, 2);
        assertTrue(menu.contains("Delete download"));
        // A downloaded row offers neither download entry.
        assertFalse(menu.contains("Download") || menu.contains("Download and play"));
        screens.pick("Delete download");
        assertFalse(file.exists());
        assertEquals("", state(screen, 2));

        // With the file gone, tapping the row streams the track from the server.
        Screens.row(screen, 2).performClick();
        screens.settle();
        assertTrue(screens.audio.isPlaying());
        assertTrue(screens.audio.isStreaming());
    }

    @Test
    public void aDownloadGoesOnAfterTheScreenClosesAndTheReopenedScreenPlaysIt() {
        ActivityController<Audio562227> first = screens.open(Audio562227.class, null);
        screens.contextMenu(first.get(), 2);
        screens.choose("Download");
        // The screen is destroyed while the download is pending; settle then lets it finish and
        // the index file be written.
        first.pause().stop().destroy();
        screens.settle();
        assertTrue(screens.app.getFileStreamPath("audio_cache.dat").isFile());

        Audio562227 screen = screens.open(Audio562227.class, null).get();
        // The reopened screen reads the saved index, shows the row as Downloaded and plays from
        // the file.
        assertEquals("Downloaded", state(screen, 2));
        Screens.row(screen, 2).performClick();
        screens.settle();
        assertTrue(screens.audio.isPlaying());
        assertFalse(screens.audio.isStreaming());
    }
}
