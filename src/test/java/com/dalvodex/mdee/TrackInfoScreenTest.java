/*
 * Robolectric tests of the "Track info" action in a track's context menu, each comparing the text
 * that screens.trackInfo() reads after the dialogs with an expected string. Screens opens the
 * activities, drives the menu, and is closed in tearDown. An HttpServer from Screens.serveFeed
 * answers the remote requests, and serveStatusPage adds a /7.html status page whose hits are
 * counted in statusRequests. The asset and URL tests register tags in ShadowMediaMetadataRetriever
 * under the data source the screen will open. The stream tests check how the status fields reach
 * the dialog, that a failed page is not fetched again, and that the dialog outlives a recreate.
 */
package com.dalvodex.mdee;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * "Track info" from a track's context menu: the progress dialog, then the info dialog, through the
 * screens' own tasks. The four screens run it alike, so each job is tested on one of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class TrackInfoScreenTest {

    /**
     * A SHOUTcast v1 style status body read as current,status,peak,max,unique,bitrate,title, so
     * here 3 listeners, status 1, peak 7, max 100, 2 unique, 128 kbps, song "Band - Song".
     */
    private static final String STATION = "<html><body>3,1,7,100,2,128,Band - Song</body></html>";
    /**
     * The expected dialog text for STATION: status 1 gives "online", 3 and 2 give "Listeners: 3 (2
     * unique)", and 128 gives "Bitrate: 128 kbps".
     */
    private static final String STATION_INFO = "Local radio\n\nBand - Song|Status: online\nListeners: 3 (2 unique)\n"
            + "Peak listeners: 7\nMaximum listeners: 100\nBitrate: 128 kbps|The live stream of the local media server.";

    private final Screens screens = new Screens();
    /**
     * Counts requests for /7.html, so a test can prove that the status was fetched once and then
     * reused.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Stays null in tests that start no server, such as the asset test, hence the check in
     * tearDown.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        screens.close();
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /** Serves an empty podcast feed, and this answer at the sample stream's status page. */
    private void serveStatusPage(int code, String page) throws IOException {
        server = Screens.serveFeed(List.of());
        // The same status path that LocalMediaServer answers, added to the feed server so one
        // server serves both.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Opens the context menu on the given row, picks "Track info", and returns what
     * screens.trackInfo() reports once the info dialog is up.
     */
    private String trackInfo(Activity screen, int row) throws InterruptedException {
        screens.contextMenu(screen, row);
        screens.pick("Track info");
        return screens.trackInfo();
    }

    @Test
    public void anAssetShowsItsTagsAndDescription() throws Exception {
        // AssetInfoTask gives MediaMetadataRetriever the asset's file descriptor and offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The retriever is keyed on "asset at " plus the start offset, matching the transform
        // above, so the shadow finds these tags for the asset the screen opens.
        try (AssetFileDescriptor asset = screens.app.getAssets().openFd("Audio562205/tone_a.wav")) {
            DataSource tags = DataSource.toDataSource("asset at " + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_ARTIST, "Tone Band");
            ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_YEAR, "2001");
        }
        Audio562205 screen = screens.open(Audio562205.class, null).get();

        assertEquals("A tone|Tone Band|Tones|2001|A 440 Hz tone, one second long.", trackInfo(screen, 0));
    }

    @Test
    public void aUrlTrackShowsTheTagsOfItsRemoteFile() throws Exception {
        // Tags are keyed on the exact URL of the row 2 track, and no status page is served for it.
        DataSource tags = DataSource.toDataSource("http://localhost:8765/Audio562205/tone_e.wav");
        ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_YEAR, "2002");
        server = Screens.serveFeed(List.of());
        Audio562227 screen = screens.open(Audio562227.class, null).get();

        assertEquals("E tone (download)|Tone Band|2002|A file on the local media server, played from the network or the offline cache.",
                trackInfo(screen, 2));
    }

    @Test
    public void aLiveStreamShowsItsStationStatus() throws Exception {
        serveStatusPage(200, STATION);
        Audio562228 screen = screens.open(Audio562228.class, null).get();

        // Row 3 is the live stream, so the dialog combines the status page with the title and
        // description.
        assertEquals(STATION_INFO, trackInfo(screen, 3));
    }

    /** Audio562218 runs the flow through its own track-info callbacks. */
    @Test
    public void theFifthScreenShowsAStationStatusThroughItsOwnCallbacks() throws Exception {
        serveStatusPage(200, STATION);
        Audio562218 screen = screens.open(Audio562218.class, null).get();

        assertEquals(STATION_INFO, trackInfo(screen, 3));
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsWithoutStatusAndIsNotAskedAgain() throws Exception {
        serveStatusPage(404, "Not found");
        Audio562244 screen = screens.open(Audio562244.class, null).get();
        String plain = "Local radio|The live stream of the local media server.";

        // With a 404 the dialog shows only the title and description, without a status part.
        assertEquals(plain, trackInfo(screen, 3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second request finds the failed result remembered, so the server still counts one
        // hit.
        assertEquals(plain, trackInfo(screen, 3));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void theInfoDialogIsKeptAcrossARotation() throws Exception {
        serveStatusPage(200, STATION);
        ActivityController<Audio562205> controller = screens.open(Audio562205.class, null);
        assertEquals(STATION_INFO, trackInfo(controller.get(), 3));

        // Recreating the activity stands in for a rotation, and settle waits for the screen's work
        // to finish before the check.
        controller.recreate();
        screens.settle();

        assertEquals(STATION_INFO, screens.trackInfo());
        // A count of one shows that the recreated screen reused the status it already had rather
        // than asking the server again.
        assertEquals(1, statusRequests.get());
    }
}
