package com.dalvodex.mdee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvodex.mdee.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline cache as a screen drives AudioCacheService, with the tracks served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the intent extra keys, e.g. X + "FROM_URI".
     */
    private static final String X = "com.dalvodex.mdee.extra.";
    /**
     * Index file name the screens use; OLD and OTHER are two further index files for the merge and
     * switch cases.
     */
    private static final String FILE = "audio_cache.dat";
    private static final String OLD = "Audio562205_cache.dat";
    private static final String OTHER = "other_cache.dat";
    /**
     * 40000 bytes holding the low eight bits of their index, filled in setUp, so a cached copy can
     * be compared byte for byte.
     */
    private static final byte[] TRACK = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Holds the /slow handler between the two halves of its body; a case or tearDown counts it
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Progress maximum seen on the notification at the last PROGRESS broadcast; -1 until one
     * arrives.
     */
    private int notifiedMax = -1;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url reads back from the started server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // /slow announces two copies, so the client keeps reading after the first half has
                // arrived.
                exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 2 * TRACK.length : TRACK.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(TRACK);
                    if (path.startsWith("/slow")) {
                        out.flush();
                        // The wait is bounded at five seconds, so a case that never releases still
                        // lets the handler end.
                        release.await(5, TimeUnit.SECONDS);
                        out.write(TRACK);
                    }
                } catch (Exception closedByClient) {
                }
            }
            exchange.close();
        });
        server.start();
        for (String file : new String[] {FILE, OLD, OTHER}) {
            // Passing null drops any entries an earlier case left in memory for that file name.
            AudioCacheService.putCache(file, null);
        }
        // Runnable::run makes each AsyncTask run at once on the calling thread, so its result is
        // there when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DELETED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction("com.dalvodex.mdee." + action);
        }
        // CATEGORY_DEFAULT is added so broadcasts that carry that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is stored without the package prefix, e.g.
            // "AudioCache.broadcast.DOWNLOADED".
            events.add(intent.getAction().replace("com.dalvodex.mdee.", ""));
            // AudioCacheService's receiver, registered first, has shown this progress.
            Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
            // Only a PROGRESS broadcast updates notifiedMax, since the notification can still be
            // showing during other broadcasts.
            if (progress != null && intent.getAction().endsWith("PROGRESS")) {
                notifiedMax = progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }
    };

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releasing the latch first lets a waiting /slow handler finish before the server stops.
        release.countDown();
        server.stop(0);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A cache service as a screen binds it: the index file selected and loaded. */
    private AudioCacheService bind(String file) throws Exception {
        // create() runs onCreate without a start intent; the controller is kept so tearDown or
        // restart can destroy it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // The load that selectFile asks for is finished by runStartedServices below.
        controller.get().selectFile(file);
        runStartedServices();
        return controller.get();
    }

    /** Runs every service started so far, as the system would, and delivers their broadcasts. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Idling first lets work the caller posted to the main looper start its services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The class comes from the intent's component name, so FileDownloader and any other
            // IntentService started are run alike.
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // handleIntent does the service's work on this thread; the idle after it delivers the
            // broadcasts it sent.
            Robolectric.buildIntentService(service, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A restart after the download, with the cache file selected and loaded again. */
    private AudioCacheService restart(String file) throws Exception {
        // services.remove(0) is the controller bind created; destroying it and dropping the
        // in-memory index makes the next bind read the index file from storage.
        services.remove(0).destroy();
        AudioCacheService.putCache(file, null);
        return bind(file);
    }

    @Test
    public void downloadIsCachedWithProgressAndSurvivesARestart() throws Exception {
        AudioCacheService cache = bind(FILE);
        String uri = url("/track.mp3");
        // download returns true for a new track here, and again further down for one already
        // cached.
        assertTrue(cache.download(uri, false, false, null));
        runStartedServices();

        // The notified maximum matches the announced Content-Length, 40000.
        assertEquals(TRACK.length, notifiedMax);
        assertTrue(events.contains("AudioCache.broadcast.DOWNLOADED"));
        String path = cache.getItemPath(uri);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        // The index file exists in the app's files directory once the download is recorded.
        assertTrue(app.getFileStreamPath(FILE).exists());

        AudioCacheService restarted = restart(FILE);
        assertTrue(restarted.isCached(uri));
        assertEquals(path, restarted.getItemPath(uri));
        assertEquals(CacheState.DOWNLOADED, restarted.getItem(uri).state);

        // Asked again, the cached track is only reported: nothing keeps the service in the foreground.
        assertTrue(restarted.download(uri, false, false, null));
        assertNull(shadowOf(restarted).getLastForegroundNotification());
    }

    @Test
    public void cancelDuringTransferEndsCancelledWithoutFile() throws Exception {
        AudioCacheService cache = bind(FILE);
        String uri = url("/slow.mp3");
        // download starts a request that this case takes and runs by hand on its own thread, since
        // /slow blocks until release and the cancel must arrive meanwhile.
        cache.download(uri, false, false, null);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread transfer = new Thread(() -> downloader.onHandleIntent(request));
        transfer.start();
        // The transfer writes to the item path plus ".part" until the body is complete.
        File part = new File(cache.getItemPath(uri) + ".part");
        // Polls up to 500 times every 10 ms, five seconds in all, for the first half to reach
        // disk.
        for (int i = 0; i < 500 && part.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(part.length() > 0);

        // cancelDownload starts a request that goes to the same downloader instance with start id
        // 2, as the system would deliver it while the transfer runs.
        cache.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The rest of the body is released only after the cancel, so the transfer cannot finish
        // before it.
        release.countDown();
        transfer.join(5000);
        // Idling delivers the broadcasts the transfer thread posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(events.contains("FileDownloader.broadcast.DOWNLOADED") || events.contains("FileDownloader.broadcast.ERROR"));
        assertTrue(events.contains("FileDownloader.broadcast.CANCELLED"));
        // Neither the partial file nor a final file may be left.
        assertFalse(part.exists() || new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void notFoundAndHtmlEndInError() throws Exception {
        AudioCacheService cache = bind(FILE);
        // A 404 and an HTML page must both end in ERROR.
        for (String uri : new String[] {url("/missing.mp3"), url("/page.html")}) {
            // events is cleared so each URI's broadcasts are checked on their own.
            events.clear();
            // DOWNLOAD is sent straight to onStartCommand carrying only FROM_URI, as another
            // component could start it.
            cache.onStartCommand(new Intent("com.dalvodex.mdee.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
            runStartedServices();

            assertEquals(CacheState.ERROR, cache.getItem(uri).state);
            // The downloader's ERROR comes first, then the cache's own ERROR, and nothing else is
            // broadcast.
            assertEquals(List.of("FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ERROR"), events);
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesFileAndDownloadedState() throws Exception {
        AudioCacheService cache = bind(FILE);
        String uri = url("/track.mp3");
        cache.download(uri, false, false, null);
        runStartedServices();
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());

        cache.onStartCommand(new Intent("com.dalvodex.mdee.AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
        // The idle delivers the work and broadcasts DELETE posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // The item is still known after deletion; only its downloaded flag is cleared.
        assertFalse(cache.getItem(uri).downloaded);
        assertTrue(events.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void olderScreenCacheIsMergedAndDeleted() throws Exception {
        String uri = url("/track.mp3");
        // The track is first cached under OLD, then that service is destroyed and OLD's in-memory
        // index dropped.
        bind(OLD).download(uri, false, false, null);
        runStartedServices();
        services.remove(0).destroy();
        AudioCacheService.putCache(OLD, null);

        AudioCacheService cache = bind(FILE);
        // requestLoadIfMissing(OLD) is expected to merge OLD's entries into FILE and remove OLD
        // from storage.
        cache.requestLoadIfMissing(OLD);
        runStartedServices();
        assertTrue(cache.isCached(uri));
        assertFalse(app.getFileStreamPath(OLD).exists());
    }

    @Test
    public void downloadAskedBeforeAFileIsSelectedIsKeptInTheFileSelectedThen() throws Exception {
        // Unlike bind, no file is selected yet when the DOWNLOAD request arrives.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService cache = controller.get();
        String uri = url("/track.mp3");
        cache.onStartCommand(new Intent("com.dalvodex.mdee.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
        cache.selectFile(FILE);
        runStartedServices();
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService cache = bind(FILE);
        String uri = url("/track.mp3");
        cache.download(uri, false, false, null);
        // Switching to OTHER before the download runs leaves the track out of OTHER's index,
        // though DOWNLOADED is still broadcast.
        cache.selectFile(OTHER);
        runStartedServices();
        assertFalse(cache.isCached(uri));
        assertTrue(events.contains("AudioCache.broadcast.DOWNLOADED"));

        // After a restart on FILE the entry is found, so the result went to the file that asked
        // for it.
        assertTrue(restart(FILE).isCached(uri));
    }
}
