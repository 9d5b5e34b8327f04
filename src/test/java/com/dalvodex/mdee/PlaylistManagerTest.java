/*
 * Runs each of the five section playlist managers through EXPAND, SAVE, LOAD and CANCEL intents
 * and checks the local broadcasts each job sends. Feed requests from the sample data go, via a
 * default ProxySelector, to an HttpServer that answers every path with the same RSS feed.
 * feedStatus switches that feed to a failure, and the two latches let a test hold a request open.
 * The current playlist is read and set through static methods reached by reflection, so it
 * persists across the fresh service instance each run builds. Saved files land in the
 * application's files directory under a per-section name.
 */
package com.dalvodex.mdee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The jobs of the five playlist managers, run the way the screens start them. The sections' podcast
 * entries name http://localhost:8765/...; a proxy selector sends those requests to this test's own
 * feed server on an ephemeral port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The middle item has no enclosure and is expected to be dropped, so the feed yields two
     * playable episodes.
     */
    private static final String FEED = "<?xml version=\"1.0\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test cast</title><description>About the cast</description>"
            + "<itunes:subtitle>Short</itunes:subtitle><itunes:category text=\"Music\"/>"
            + "<image><url>http://localhost:8765/art.png</url></image>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://localhost:8765/e1.wav\" type=\"audio/wav\" length=\"1\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://localhost:8765/e2.wav\" type=\"audio/wav\" length=\"1\"/></item>"
            + "</channel></rss>";

    /** Sections 562205 and 562218 name no feed; their managers expand 562227's arrays. */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row gives the section whose action names and file are used, the section whose
        // resource arrays and feed are read, and the manager class.
        return Arrays.asList(new Object[][] {
                {"562205", "562227", Audio562205_PlaylistManager.class},
                {"562218", "562227", Audio562218_PlaylistManager.class},
                {"562227", "562227", Audio562227_PlaylistManager.class},
                {"562228", "562228", Audio562228_PlaylistManager.class},
                {"562244", "562244", Audio562244_PlaylistManager.class}});
    }

    private final String section;
    private final String arrays;
    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final String file;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private ProxySelector savedProxySelector;
    /**
     * Read by the server thread, hence volatile. 200 sends the feed body, and any other status is
     * sent with no body.
     */
    private volatile int feedStatus = 200;
    /**
     * Null except in the cancel test, where they let the server hold a feed request until told to
     * release it.
     */
    private volatile CountDownLatch feedRequested, feedReleased;

    public PlaylistManagerTest(String section, String arrays, Class<? extends IntentService> manager) {
        this.section = section;
        this.arrays = arrays;
        this.manager = manager;
        // Actions and broadcasts are named per section. For 562228 the expand action is
        // "com.dalvodex.mdee.Audio562228.PlaylistManager.action.EXPAND".
        prefix = "com.dalvodex.mdee.Audio" + section + ".PlaylistManager.";
        // Name of the saved playlist in the files directory, e.g. "Audio562228_playlist.json".
        file = "Audio" + section + "_playlist.json";
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // When armed, the handler signals that the request arrived, then waits up to ten
                // seconds for release before answering.
                if (feedRequested != null) {
                    feedRequested.countDown();
                    feedReleased.await(10, TimeUnit.SECONDS);
                }
                byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(feedStatus, feedStatus == 200 ? body.length : -1);
                if (feedStatus == 200) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client gave up
            } finally {
                exchange.close();
            }
        });
        // With a null executor, handlers run on the thread that start() creates, so a held request
        // stays held until its latch is released.
        server.setExecutor(null);
        server.start();
        // Kept so tearDown can restore it; otherwise later tests would keep routing HTTP to a
        // stopped server.
        savedProxySelector = ProxySelector.getDefault();
        // Every HTTP URL, whatever its host and port, is now proxied to this server, which serves
        // the feed for any path.
        Screens.proxyTo(server);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent that carries categories only matches a filter listing each of them, so this
        // admits broadcasts tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(savedProxySelector);
        // Frees a feed request still held by the cancel test so the server thread can finish
        // before stop.
        if (feedReleased != null) {
            feedReleased.countDown();
        }
        server.stop(0);
    }

    @Test
    public void expandSavesThePodcastListAndLoadReadsItBack() throws Exception {
        setCurrentPlaylist(screenPlaylist());
        // Expansion broadcasts twice because SAVE_AFTER_EXPANDING is set in the intent.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
        Playlist expanded = currentPlaylist();
        String[] files = app.getResources().getStringArray(res("files"));
        // the podcast entry (last) becomes the feed's episodes; the other entries stay
        assertEquals(files.length + 1, expanded.size());
        for (int i = 0; i < files.length - 1; i++) {
            assertEquals(files[i], expanded.getItem(i).uri);
        }
        // Index files.length is the last item, the feed's second playable episode.
        AudioItem episode = expanded.getItem(files.length);
        assertEquals("http://localhost:8765/e2.wav", episode.uri);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second", episode.description);
        assertTrue(episode.isCacheable());
        // Playlist-level fields come from the channel description, the iTunes subtitle, the
        // category's text attribute and the image URL. The folder is named after the arrays
        // section, not the screen's.
        assertEquals(Arrays.asList("About the cast", "Short", "Music", "http://localhost:8765/art.png", "Audio" + arrays),
                Arrays.asList(expanded.description, expanded.subtitle, expanded.category, expanded.artwork, expanded.folder));
        assertTrue(new File(app.getFilesDir(), file).isFile());

        // Clearing the in-memory list forces LOAD to rebuild it from the file just saved. A
        // one-day max age (86,400,000 ms) accepts the fresh file.
        setCurrentPlaylist(null);
        assertEquals(Collections.singletonList("PLAYLIST_LOADED"), run(loadIntent(86400000L)));
        Playlist loaded = currentPlaylist();
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(expanded.getItem(files.length).title, loaded.getItem(files.length).title);
        assertEquals(expanded.artwork, loaded.artwork);
    }

    @Test
    public void loadReportsStaleMissingAndBrokenFiles() throws Exception {
        setCurrentPlaylist(screenPlaylist());
        // SAVE writes the current list and sends only PLAYLIST_SAVED.
        assertEquals(Collections.singletonList("PLAYLIST_SAVED"), run(new Intent(prefix + "action.SAVE", null, app, manager)
                .putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", file)));
        File saved = new File(app.getFilesDir(), file);
        // Backdating by two days puts the file past the one-day limit, so it counts as STALE.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("STALE", loadStatus(86400000L));
        // max age 0 (track info showing) takes a file of any age
        assertEquals(Collections.singletonList("PLAYLIST_LOADED"), run(loadIntent(0L)));
        try (FileWriter w = new FileWriter(saved)) {
            // Truncated JSON, so the file exists and is fresh but cannot be parsed.
            w.write("{\"id\":");
        }
        assertEquals("ERROR_LOADING", loadStatus(86400000L));
        assertTrue(saved.delete());
        assertEquals("NOT_FOUND", loadStatus(86400000L));
    }

    @Test
    public void feedThatCannotBeFetchedGivesErrorExpanding() throws Exception {
        // The feed request now fails with 404 and no body.
        feedStatus = 404;
        Playlist before = screenPlaylist();
        setCurrentPlaylist(before);
        assertEquals(Collections.singletonList("ERROR"), run(expandIntent()));
        assertEquals("ERROR_EXPANDING", status(received.get(0)));
        // Identity check: a failed expansion leaves the same list object in place and saves
        // nothing.
        assertTrue(currentPlaylist() == before);
        assertFalse(new File(app.getFilesDir(), file).exists());
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
        // Arms the server to report the feed request and then hold it.
        feedRequested = new CountDownLatch(1);
        feedReleased = new CountDownLatch(1);
        setCurrentPlaylist(screenPlaylist());
        Intent expand = expandIntent();
        // Built and created, but its intent is not handled here; the worker thread below handles
        // it.
        IntentService service = Robolectric.buildIntentService(manager, expand).create().get();
        // the manager's worker thread (the controller runs only on the main thread)
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        // Any exception thrown inside onHandleIntent arrives wrapped in a reflective exception and
        // fails the test.
        Thread worker = new Thread(() -> {
            try {
                onHandleIntent.invoke(service, expand);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // The expansion is now waiting on the held feed request.
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
        // CANCEL arrives on the main thread through onStartCommand while the worker is still busy,
        // as a second start would.
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 2);
        // The feed is only released in tearDown and the handler waits up to ten seconds. A worker
        // that ends within five seconds was stopped by the cancel, not by the feed finishing.
        worker.join(5000);
        assertFalse(worker.isAlive());
        // Runs any broadcast delivery queued on the main looper before the statuses are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", status(received.get(received.size() - 1)));
        assertFalse(new File(app.getFilesDir(), file).exists());
    }

    @Test
    public void anExpandQueuedBehindACancelReportsTheCancelOnly() throws Exception {
        setCurrentPlaylist(screenPlaylist());
        received.clear();
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expandIntent()).create();
        // The CANCEL is started before the queued EXPAND is handled.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
        // Handles the queued EXPAND, which must end with the cancel status and no expand or save
        // broadcast.
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", status(received.get(0)));
    }

    /** The list a screen hands over before EXPAND (its expandPlaylist). */
    private Playlist screenPlaylist() {
        // Same id format as the screens use: the arrays section's folder, then a playlist name
        // ending in that section.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio" + arrays + "/playlist_1003241_702461_" + arrays;
        expander.ownerClassName = "com.dalvodex.mdee.Audio" + section;
        return expander.build();
    }

    private Intent expandIntent() {
        // The extra keys share one prefix for all sections, unlike the actions.
        String extra = "com.dalvodex.mdee.PlaylistManager.extra.";
        return new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(extra + "FILES_RES_ID", res("files"))
                .putExtra(extra + "TITLES_RES_ID", res("titles"))
                .putExtra(extra + "DESCRIPTIONS_RES_ID", res("descriptions"))
                .putExtra(extra + "TRACK_TYPES_RES_ID", res("types"))
                .putExtra(extra + "FILENAME", file)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(long maxAge) {
        return new Intent(prefix + "action.LOAD", null, app, manager)
                .putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", file)
                .putExtra("com.dalvodex.mdee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Asserts that the load failed with exactly one broadcast and returns why, as its STATUS
     * extra.
     */
    private String loadStatus(long maxAge) {
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED"), run(loadIntent(maxAge)));
        return status(received.get(0));
    }

    private int res(String kind) {
        // Looks an array up by name, e.g. "Audio562227_track_files"; getIdentifier returns 0 when
        // no such array exists.
        return app.getResources().getIdentifier("Audio" + arrays + "_track_" + kind, "array", app.getPackageName());
    }

    /** Runs the intent through a new manager and returns the broadcasts it sent, by last name part. */
    private List<String> run(Intent intent) {
        received.clear();
        // Each call builds and creates a fresh manager, so anything shared between runs has to be
        // static.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // Keeps the part after the last dot, e.g. "...broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra("com.dalvodex.mdee.PlaylistManager.extra.STATUS");
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // Invoked with a null receiver, so setCurrentPlaylist is static and its value is shared by
        // every instance of that manager class.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }
}
