/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader
 * and rejects it when it is older than the allowed age. On success it stores the playlist in the
 * static currentPlaylist and hands it to AudioService. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can save it afterwards; a save
 * writes currentPlaylist to a file. Status changes go to private SharedPreferences, so other
 * components can query progress through the static is... methods, and a cancel request is acted on
 * in onStartCommand on the main thread.
 */
package com.dalvodex.mdee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;


public class Audio562218_PlaylistManager extends IntentService {
	/**
	 * Actions accepted by onHandleIntent; CANCEL is also intercepted in onStartCommand before it
	 * is queued.
	 */
	static final String ACTION_LOAD = "com.dalvodex.mdee.Audio562218.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.dalvodex.mdee.Audio562218.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.dalvodex.mdee.Audio562218.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.dalvodex.mdee.Audio562218.PlaylistManager.action.CANCEL";
	/**
	 * Local broadcast actions sent back to listeners; NOT_LOADED and ERROR carry EXTRA_STATUS
	 * holding the PlaylistStatus name.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the action strings, so getActionPrefix does not match
	 * them.
	 */
	static final String EXTRA_FILENAME = "com.dalvodex.mdee.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvodex.mdee.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.dalvodex.mdee.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.dalvodex.mdee.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dalvodex.mdee.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvodex.mdee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvodex.mdee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvodex.mdee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.dalvodex.mdee.PlaylistManager.extra.STATUS";
	
	private static final long MILLISECS_PER_DAY = 86400000;
	/**
	 * Used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sets 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE = MILLISECS_PER_DAY;
	private static final String PREFS_NAME = "com.dalvodex.mdee.Audio562218.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Static so it outlives a single service instance; replaced by a successful load or expand,
	 * and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Instance copy of the last status, used for broadcast extras and by onDestroy; getStatus
	 * reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so the answer does not depend on a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) loadingOrExpanding = true;
		return loadingOrExpanding;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		boolean expanding = false;
		if (getStatus(cw) == PlaylistStatus.EXPANDING) expanding = true;
		return expanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) savingOrExpanding = true;
		return savingOrExpanding;
	}
	
	/** Returns the last status set by this class. Note that the static
	 * {@link #isLoadingOrExpanding(ContextWrapper)} and
	 * {@link #isSavingOrExpanding(ContextWrapper)} methods can be used to check
	 * whether this {@link Audio562218_PlaylistManager} is currently processing a playlist
	 * file. */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sprefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sprefs != null) {
			if (sprefs.contains(STATUS_PREF)) {
				String statusString = sprefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sprefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sprefs != null) {
			SharedPreferences.Editor editor = sprefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	public Audio562218_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio562218_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every outcome path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio562218_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 disables the age check in loadPlaylist, so the file is accepted however old
		// it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = DEFAULT_MAX_AGE;
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
				Playlist pl = null;
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancel that arrives during
					// the load reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent bcintent = new Intent();
							bcintent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							bcintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the one that later EXPAND and SAVE
							// requests act on.
							currentPlaylist = pl;
							bcintent.putExtra(EXTRA_FILENAME, filename);
							bcintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(bcintent);
						}
					} else {
						Intent bcintent = new Intent();
						bcintent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						bcintent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is whatever loadPlaylist left, for example STALE or
						// NOT_FOUND.
						bcintent.putExtra(EXTRA_STATUS, status.name());
						bcintent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bcintent);
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				Playlist playlist = null;
				String id = null;
				int fileArrayResId = 0;
				int titlesArrayResId = 0;
				int descriptionsArrayResId = 0;
				int trackTypesArrayResId = 0;
				String saveFilename = null;
				boolean saveAfterExpanding = false;
				if (current != null) {
					id = current.id;
					fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion started ends here without reading any
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								// Each resource id is 0 when the intent lacks its extra; the four
								// arrays go to expand in this order.
								String[] filenames = res.getStringArray(fileArrayResId);
								String[] titles = res.getStringArray(titlesArrayResId);
								String[] descriptions = res.getStringArray(descriptionsArrayResId);
								String[] trackTypes = res.getStringArray(trackTypesArrayResId);
								// The expanded playlist keeps the current playlist's descriptive
								// fields; only the tracks come from the resources.
								expander.description = current.description;
								expander.subtitle = current.subtitle;
								expander.category = current.category;
								expander.artwork = current.artwork;
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist. currentPlaylist is replaced with it just
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent bcintent = new Intent();
							bcintent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							bcintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcintent);
						}
						// The save runs after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Reached when there is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets the status again; a null currentPlaylist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(
						currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * The status extra comes from the instance field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcintent = new Intent();
		bcintent.setAction(BROADCAST_ACTION_ERROR);
		bcintent.addCategory(Intent.CATEGORY_DEFAULT);
		bcintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bcintent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bcintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bcintent);
	}
	
	/**
	 * Success returns early; rejected input or an IOException falls through to the ERROR_SAVING
	 * path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field, which onDestroy leaves alone while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcintent = new Intent();
				bcintent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				bcintent.addCategory(Intent.CATEGORY_DEFAULT);
				bcintent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(bcintent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService handles intents one by one on its worker thread, but onStartCommand
			// runs on the main thread, so this reaches a load or expand already in progress.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// Age is measured from the moment the load started, not when it finished.
			long now = System.currentTimeMillis();
			PlaylistStatus exitCondition = null; 
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasError()) {
				long age = now - loader.timestamp;
				// Example: with maxAge 86400000 and a file timestamp two days old, age is
				// 172800000, above maxAge, so the result is STALE and null is returned. A maxAge
				// of 0 or less accepts any age, and a negative age from a future timestamp fails
				// any positive limit.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					pl = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// notify the AudioService of the new playlist
					AudioService.onPlaylistLoaded(pl);
				} else {
					exitCondition = PlaylistStatus.STALE;
				}
			}
			// When the loader was cancelled or reported an error, exitCondition stays null, so pl
			// stays null and the status is not changed here.
			if (exitCondition != null) {
				setStatus(exitCondition);
				pl = null;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			pl = null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			pl = null;
		}
		return pl;
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Common prefix of the ACTION_ and BROADCAST_ACTION_ constants.
	 */
	public static String getActionPrefix() {
		return "com.dalvodex.mdee.Audio562218.PlaylistManager.";
	}
}
