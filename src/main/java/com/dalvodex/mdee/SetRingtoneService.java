/*
 * Runs each request on the service's worker thread. onHandleIntent reads the track, its asset
 * folder and the sound type from the intent, then calls copyTrack, which reads the track through
 * openTrack into a file in the public folder for that type. It then calls register, which puts the
 * file into the media store and makes the new entry the system default. The reply is ERROR
 * whenever any step is skipped, throws or returns false.
 */
package com.dalvodex.mdee;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * Ringtones, Notifications or Alarms folder, registers the copy with the media store and sets it
 * as the default of that type. Replies RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Keys of the three extras onHandleIntent reads, then the actions of the two possible reply
	 * broadcasts.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.dalvodex.mdee.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.dalvodex.mdee.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.dalvodex.mdee.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.dalvodex.mdee.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.dalvodex.mdee.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// With no type extra the request is treated as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean done = false;
		// A null item or uri, or a live stream, skips the copy, so done stays false and the reply
		// is ERROR.
		if (item != null && item.uri != null && !item.trackType.isLiveStream()) {
			try {
				File copy = copyTrack(item, folder, type);
				// done is true only when the media store accepted the entry and the default was
				// set.
				done = register(copy, item, type);
			} catch (IOException | SecurityException e) {
				// SecurityException: the app may not write the system settings.
				done = false;
			}
		}
		Intent reply = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/** The asset, the downloaded copy in the offline cache, or else the file from the network. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// The asset path is folder plus "/" plus uri when folder is non-empty, so folder "a"
			// and uri "b.mp3" open "a/b.mp3". Otherwise it is the uri alone.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// getCache may return null, and a track that is not yet downloaded is read from the
		// network instead.
		if (cache != null && cache.isCached(item.uri)) {
			return new FileInputStream(cache.getItemPath(item.uri));
		}
		return new URL(item.uri).openStream();
	}

	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		String directory;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		} else {
			directory = Environment.DIRECTORY_RINGTONES;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// mkdirs runs only when the folder is missing. Its false result means the folder could not
		// be made.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// The file takes the uri's last path segment, so ".../x/song.mp3" gives "song.mp3", or
		// "track" when there is none. An existing file of that name is overwritten.
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(dir, name != null && name.length() > 0 ? name : "track");
		InputStream in = openTrack(item, folder);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// Copies until read returns -1. The inner finally closes the output and the outer
				// one closes the input, even on failure.
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/** Enters the copy into the media store, replacing an older entry of the same file. */
	private boolean register(File file, AudioItem item, int type) {
		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// Exactly one of the three flags is true for each known type, and the entry is never
		// marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		// Deleting first keeps a repeated request for the same path from leaving two rows.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return false;
		}
		// This call may throw the SecurityException that onHandleIntent catches.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}
}
