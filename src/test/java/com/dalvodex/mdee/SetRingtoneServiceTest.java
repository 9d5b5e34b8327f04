/*
 * Runs SetRingtoneService once for the first track of Audio562205's list and checks its effects: a
 * RINGTONE_SET local broadcast, a copy of the asset in the public notifications directory, a media
 * store row flagged as notification, and the default notification sound pointing at that row.
 * MediaStoreProvider keeps the one insertion and returns id 7, so the expected URI is fixed in
 * advance. The playlist is built from the app's resource arrays with a fixed id, and the service
 * intent carries the item, the list's folder and the sound type.
 */
package com.dalvodex.mdee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The media store: keeps what is inserted and tells its MIME type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Holds the values of the last insert; getType reads the MIME type from it, so it can only
         * answer after an insertion.
         */
        ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert gets id 7, so the tests can predict the content URI.
            return Uri.withAppendedPath(uri, "7");
        }
        @Override public String getType(Uri uri) { return inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setsTheCopiedTrackAsTheNotificationSound() throws Exception {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // RingtoneManager asks for the type under the user-qualified authority.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        List<String> replies = new ArrayList<>();
        // Both reply actions are caught, so a failure shows up as ERROR in replies instead of as
        // an empty list.
        IntentFilter filter = new IntentFilter("com.dalvodex.mdee.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dalvodex.mdee.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).loadResources(app,
                R.array.Audio562205_track_files, R.array.Audio562205_track_titles,
                R.array.Audio562205_track_descriptions, R.array.Audio562205_track_types);
        // The id's first part is the assets folder that the copied track is read back from below.
        expander.id = "Audio562205/playlist_1003241_702461_562205";
        Playlist playlist = expander.build();

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.dalvodex.mdee.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra("com.dalvodex.mdee.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvodex.mdee.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // handleIntent runs the service's work on this thread, so it is done when the call
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so it is idled before replies
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("com.dalvodex.mdee.SetRingtoneService.RINGTONE_SET"), replies);
        File copy = new File(media.inserted.getAsString(MediaStore.MediaColumns.DATA));
        // The copy lands in the public notifications directory, matching the TYPE_NOTIFICATION
        // asked for.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
        try (InputStream asset = app.getAssets().open("Audio562205/tone_a.wav")) {
            // The copy must equal the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertTrue(media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // 7 is the id the provider gave the insert.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
