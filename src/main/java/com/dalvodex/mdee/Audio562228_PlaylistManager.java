/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. setStatus keeps the current PlaylistStatus in
 * a field and in private SharedPreferences, so the static getStatus and is* helpers can report
 * progress to other components without binding to the service. The static currentPlaylist holds
 * the last loaded or expanded playlist; EXPAND uses it as the template and SAVE writes it out.
 * CANCEL is handled in onStartCommand on the main thread, which sets a volatile flag and cancels
 * the active loader or expander while onHandleIntent is still busy with earlier work.
 */
package com.dalvodex.mdee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.dalvodex.mdee.Playlist.PlaylistExpander;
import com.dalvodex.mdee.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio562228_PlaylistManager extends IntentService {
    /**
     * Every action name and broadcast name starts with this prefix, and getActionPrefix exposes it
     * to other classes.
     */
    private static final String ACTION_PREFIX = "com.dalvodex.mdee.Audio562228.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.dalvodex.mdee.PlaylistManager.extra.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * The status is stored under this preferences file so getStatus can read it from any
     * ContextWrapper in the app, even when no instance of the service exists.
     */
    private static final String PREFS_NAME = "com.dalvodex.mdee.Audio562228.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The field is static because an IntentService stops itself once its queue is empty, and an
     * instance field would be lost when that happens.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The flag is volatile because onStartCommand writes it on the main thread and onHandleIntent
     * reads it on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * These are volatile for the same reason: the main thread may cancel them while the worker
     * thread is inside load or expand.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * broadcastError and the not-loaded broadcast read this field for EXTRA_STATUS, so setStatus
     * must run before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio562228_PlaylistManager() {
        super("Audio562228_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for startService; onHandleIntent turns a null or empty
     * filename into ERROR_LOADING.
     */
    static Intent createLoadIntent(Context c, String playlistFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, c, Audio562228_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero turns off the age check in loadPlaylist, so this load accepts a file of any age.
        // Without the extra, the default is DateUtils.DAY_IN_MILLIS, which is 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and passes the age check. It returns null for
     * STALE, NOT_FOUND and ERROR_LOADING, and also when the loader ends cancelled or in error,
     * which sets no new status.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before load, so the file's age is measured from the
                // start of the request and not from the end of a slow read.
                final long nowMillis = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // If load leaves the loader cancelled or in error, nothing is read and the status
                // stays as the caller set it.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: a timestamp 30 minutes old gives 1,800,000 ms, which is within the
                    // default 86,400,000 and so counts as FRESH. A timestamp in the future gives a
                    // negative age and counts as STALE unless maxAge is 0 or less.
                    final long lastModifiedAge = nowMillis - loader.timestamp;
                    if (maxAge <= 0 || (lastModifiedAge >= 0 && lastModifiedAge <= maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sets
                        // currentPlaylist or sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. A stored name must match a
     * PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components supply the playlist that a later SAVE writes or an EXPAND uses as its
     * template.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, and
     * nothing is written to disk. Otherwise the playlist is wrapped in a PlaylistLoader, which is
     * stored in the loader field that onDestroy checks.
     */
    private void savePlaylist(final Playlist playlist, final String filenameArg) {
        if (playlist == null || filenameArg == null || "".equals(filenameArg)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameArg, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filenameArg);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filenameArg);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filenameArg, null);
            }
        }
    }

    /**
     * The field is set first so broadcastError sees the new value. commit writes synchronously on
     * the worker thread, so a getStatus call after this returns reads the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Null filename and playlist-id arguments are left out of the intent rather than added as null
     * extras.
     */
    private void broadcastError(final String filenameArg, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filenameArg != null) intent.putExtra(EXTRA_FILENAME, filenameArg);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers does one preferences read per call and reflects the last status that
     * setStatus committed.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus playlistStatus = getStatus(cw);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus playlistStatus = getStatus(cw);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send path uses this manager. onCreate runs before onStartCommand and before any
        // onHandleIntent call.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop in-progress loading and expanding
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The loader is not cancelled while status is SAVING, so destroying the service does
            // not interrupt a save in progress.
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can pass a null intent, for example when it is restarted.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so isLoadingOrExpanding reports the
            // request straight away.
            setStatus(PlaylistStatus.LOADING);
            final String filenameArg = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to one day; createLoadIntent always passes 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filenameArg == null || "".equals(filenameArg)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filenameArg, null);
                return;
            }

            // If the load succeeded, AudioService has already been told about the playlist by the
            // time this returns, even if the branches below report it as cancelled.
            final Playlist playlist = loadPlaylist(filenameArg, maxAge);
            // Cancellation is checked after load returns and takes priority over a loaded
            // playlist, so currentPlaylist is left unchanged and no PLAYLIST_LOADED is sent.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filenameArg, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    final Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast goes out, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    outIntent.putExtra(EXTRA_FILENAME, filenameArg);
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(outIntent);
                }
            } else {
                // The status set by loadPlaylist lets receivers tell STALE, NOT_FOUND and
                // ERROR_LOADING apart. If the loader reported an error without throwing, the
                // status is still LOADING.
                final Intent outIntent = new Intent();
                outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra(EXTRA_STATUS, status.name());
                outIntent.putExtra(EXTRA_FILENAME, filenameArg);
                broadcastManager.sendBroadcast(outIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // The template is copied into a local variable so that a later setCurrentPlaylist
            // cannot swap it out during the expansion.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            final Playlist templatePlaylist = currentPlaylist;
            String playlistId = null;
            if (templatePlaylist != null) {
                playlistId = templatePlaylist.id;
                // All four resource ids must be supplied: if the default 0 reaches getStringArray,
                // it throws Resources.NotFoundException.
                final int filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filenameArg = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filenameArg)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before expansion starts is reported with the template's
                // id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                    return;
                } else {
                    if (templatePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new PlaylistExpander(templatePlaylist.id,
                                    templatePlaylist.title);
                            if (this.expander != null) {
                                final String[] origFiles         = resources.getStringArray(filesResId);
                                final String[] origTitles        = resources.getStringArray(titlesResId);
                                final String[] origDescriptions  = resources.getStringArray(descriptionsResId);
                                final String[] origTypes         = resources.getStringArray(typesResId);
                                // The expander starts from the template's metadata, and the
                                // resource arrays are passed separately through expand.
                                this.expander.description = templatePlaylist.description;
                                this.expander.subtitle = templatePlaylist.subtitle;
                                this.expander.category = templatePlaylist.category;
                                this.expander.artwork = templatePlaylist.artwork;
                                playlist = this.expander
                                        .expand(origFiles, origTitles, origDescriptions, origTypes)
                                        .build();
                            }
                        }
                    }
                }
                // Expander cancellation is checked first, so a cancelled expansion is not
                // published even when build returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This is passed the expanded result, not the template.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status goes from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING, and receivers get both
                    // broadcasts.
                    if (saveAfter) {
                        savePlaylist(playlist, filenameArg);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no template, the error broadcast has no filename and no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The playlist saved is whatever currentPlaylist holds: the last loaded or expanded
            // one, or one set with setCurrentPlaylist.
            setStatus(PlaylistStatus.SAVING);
            final String filenameArg = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filenameArg);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // a job is running. The CANCEL intent is still passed to super and queued, and
        // onHandleIntent does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
