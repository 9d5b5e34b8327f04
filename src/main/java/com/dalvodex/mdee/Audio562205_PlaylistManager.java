/*
 * Runs playlist loading, expansion and saving on IntentService's single worker thread and reports
 * each outcome through local broadcasts. Progress is kept as a PlaylistStatus, both in a volatile
 * field and in shared preferences, so other components can poll it through readStatus and the
 * is-helpers. A loaded or expanded playlist is held in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand on the calling thread, where they flag and stop the loader or expander that a
 * queued job may be running.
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

public class Audio562205_PlaylistManager extends IntentService {

	// ================================================================================
	// Constants
	// ================================================================================

	private static final String SHARED_PREFERENCES_NAME = "com.dalvodex.mdee.Audio562205.PlaylistManager";

	/**
	 * Key under which the status name is stored in the SHARED_PREFERENCES_NAME file.
	 */
	private static final String SHARED_PREFERENCES_KEY_STATUS	= "STATUS";

	public static final String ACTION_LOAD				= "com.dalvodex.mdee.Audio562205.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND			= "com.dalvodex.mdee.Audio562205.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE				= "com.dalvodex.mdee.Audio562205.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL			= "com.dalvodex.mdee.Audio562205.PlaylistManager.action.CANCEL";

	public static final String EXTRA_MAX_AGE_MILLISECS			= "com.dalvodex.mdee.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID				= "com.dalvodex.mdee.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				= "com.dalvodex.mdee.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.dalvodex.mdee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			= "com.dalvodex.mdee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME					= "com.dalvodex.mdee.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID				= "com.dalvodex.mdee.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.dalvodex.mdee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS						= "com.dalvodex.mdee.PlaylistManager.extra.STATUS";

	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * in this process see it.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED		= "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR					= "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.ERROR";

	// ================================================================================
	// Instance fields
	// ================================================================================

	private volatile PlaylistStatus status;

	/**
	 * The current job is kept in these fields so onStartCommand and onDestroy, which run off the
	 * worker thread, can cancel it; volatile makes those writes visible across threads.
	 */
	private volatile com.dalvodex.mdee.Playlist.PlaylistLoader loader;
	private volatile com.dalvodex.mdee.Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;

	private LocalBroadcastManager localBroadcastManager;

	// ================================================================================
	// Static members
	// ================================================================================

	private static Playlist currentPlaylist;

	// ================================================================================
	// Static methods
	// ================================================================================

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio562205_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// interpret a max age of 0 as meaning we don't care about staleness
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Prefix shared by the action and broadcast names; the extras use a different prefix, so it
	 * does not match them.
	 */
	public static String getPrefix() {
		return "com.dalvodex.mdee.Audio562205.PlaylistManager.";
	}

	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue drains.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// ================================================================================
	// Constructors
	// ================================================================================

	public Audio562205_PlaylistManager() {
	    // The name passed to super names the worker thread. The field starts at UNKNOWN for each
	    // instance, but the preference keeps the last status that was written.
	    super("Audio562205_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	// ================================================================================
	// Instance methods
	// ================================================================================

	@Override
	public void onCreate() {
		super.onCreate();

		// LocalBroadcastManager needs a context, so it is set here rather than in the constructor;
		// every broadcast below depends on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86400000 ms) applies only when the extra is absent;
				// createLoadIntent always sets 0, which means no age limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
			        Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);

			        // Cancellation is checked before the result, so a cancelled load reports
			        // CANCELLED_LOADING through BROADCAST_ERROR even if a playlist was built.
			        if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            	return;
		            }
			        if (playlist != null) {
			        	// success
			        	if (playlist != null) {
			        		Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(newIntent);
						}
			        	return;
			        }
			        // if we get here, something is wrong
		        	Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader reported an error without
					// throwing.
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(newIntent);
			        return;
				}
				// if we get here, something is wrong
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist oldPlaylist = currentPlaylist;
				// With no current playlist, nothing is expanded and ERROR_EXPANDING is broadcast
				// with neither a filename nor a playlist id.
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// All four array ids must be supplied; an id of 0 makes getStringArray throw
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set, savePlaylistFile
					// later rejects it and broadcasts ERROR_SAVING.
					final boolean saveIt = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelRequested) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, oldPlaylistId);
		            	return;
		            } else {
						if (oldPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expander is stored in the field before expand runs so a
								// cancel arriving meanwhile can reach it.
								expander = new Playlist.PlaylistExpander(oldPlaylistId, oldPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander starts from the old playlist's metadata;
									// the resource arrays are passed to expand separately.
									expander.description = oldPlaylist.description;
									expander.subtitle = oldPlaylist.subtitle;
									expander.category = oldPlaylist.category;
									expander.artwork = oldPlaylist.artwork;
						            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A result built by a cancelled expander is discarded and currentPlaylist
					// keeps the old playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, oldPlaylistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
			        	if (newPlaylist != null) {
			        		Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(newIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status then ends as
						// SAVED or ERROR_SAVING.
						if (saveIt) {
							savePlaylistFile(newPlaylist, filename);
						}
		        		// success
		        	} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, oldPlaylistId);
		        	}
					return;
				}
				// if we get here, something is wrong
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or an empty filename ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylistFile(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing; onStartCommand() responsible for this
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents are handled one at a time, so a queued CANCEL would reach onHandleIntent
			// only after the running job; the flags are set here instead.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
	       			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	       		}
	       		if (expander != null) {
	       			expander.cancel();
	       		}
	       		stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader per load replaces any earlier one, so a cancel reaches the latest.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long currentTime = 0;
			try {
				currentTime = System.currentTimeMillis();
	            loader.load(this, filename);
	            // A cancelled or failed load returns null with the status left at LOADING;
	            // onHandleIntent then sorts out which case it was.
	            if (!loader.isCancelled() && !loader.hasError()) {
	            	// This is the file's age in milliseconds. Example: a limit
	            	// of 3600000 and a file modified 2 hours ago gives 7200000, which is STALE. A
	            	// negative age, meaning a modification time in the future, is also stale.
	            	long fileAge = currentTime - loader.timestamp;
	            	if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
	            		setStatus(PlaylistStatus.STALE);
	            		return null;
	            	}
	            	// AudioService is told about the playlist before the caller broadcasts it.
	            	playlist = loader.createPlaylist(this);
	            	setStatus(PlaylistStatus.FRESH);
	                AudioService.onPlaylistLoaded(playlist);
	            }
	        } catch (FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException, so it must be caught first
	        	// to get NOT_FOUND.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}

	/**
	 * Each call ends in exactly one broadcast, PLAYLIST_SAVED on success or BROADCAST_ERROR with
	 * ERROR_SAVING otherwise.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);

	            Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(newIntent);

	        	// success
	        	return;
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	/**
	 * The status name is always included; filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(newIntent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcasts read it right after.
		status = newStatus;
		// commit writes synchronously, so readStatus sees the new value at once.
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored name is not a
			// PlaylistStatus constant.
			newStatus = Enum.valueOf(
					PlaylistStatus.class,
					preferences.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
					);
		}
		return newStatus;
	}

	/**
	 * These helpers read the stored status, so they return the last value written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
