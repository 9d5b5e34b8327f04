/*
 * Checks that DownloadInfoTask reads the artist, album and year tags of a remote URI and hands
 * them to its callback, and that a URI whose read throws still reaches the callback, with null.
 * Robolectric's shadow retriever supplies both the tags and the failure.
 */
package com.dalvodex.mdee;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadInfoTaskTest {

    /**
     * Callback values in arrival order: the good read is expected at index 0 and the failing one
     * at index 1.
     */
    private final List<TrackInfo> results = new ArrayList<>();

    private void read(String uri) throws Exception {
        DownloadInfoTask task = new DownloadInfoTask(results::add);
        task.execute(new String[] { uri });
        // get blocks until the background work ends, ten seconds at most. Idling the main looper
        // then runs whatever the task posted there, so the callback has fired before any
        // assertion.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    /** A remote file's tags reach the callback; a file that can't be read still calls it, with null. */
    @Test
    public void deliversTagsOrNullOnTheMainThread() throws Exception {
        String good = "http://localhost/good.mp3";
        // The shadow keys metadata by data source, here the URI with an empty header map, and
        // returns these values for a source equal to it.
        DataSource source = DataSource.toDataSource(good, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String bad = "http://localhost/bad.mp3";
        // The shadow throws this exception when the retriever is given this source, so this URI
        // stands for a file that cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<>()),
                new IllegalArgumentException("unreadable"));

        read(good);
        read(bad);

        assertEquals(2, results.size());
        assertEquals("Artist", results.get(0).artist);
        assertEquals("Album", results.get(0).album);
        assertEquals("1999", results.get(0).year);
        assertNull(results.get(1));
    }
}
