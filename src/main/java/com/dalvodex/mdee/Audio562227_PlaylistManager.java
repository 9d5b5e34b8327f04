/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a named file through
 * Playlist.PlaylistLoader and checks its age against a limit; on success the result becomes the
 * static current playlist that callers share. An expand reads that current playlist plus four
 * string-array resources through Playlist.PlaylistExpander, and it can go straight on to a save.
 * Each step writes its status both to a field and to private shared preferences, so other
 * components can query progress through readStatus and its helpers. Cancel intents are handled in
 * onStartCommand on the main thread by flagging the running loader or expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio562227_PlaylistManager extends IntentService
{
    /**
     * Every request and broadcast action is built from this prefix, and PREFERENCES_NAME is
     * derived from it; getActionPrefix exposes it to receivers.
     */
    private static final String ACTION_PREFIX = "com.dalvodex.mdee.Audio562227.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The public actions are the broadcasts this service sends through LocalBroadcastManager; the
     * four private ones above are the requests it accepts.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, which lacks the Audio562227 segment found in ACTION_PREFIX.
     */
    public static final String EXTRA_PREFIX = "com.dalvodex.mdee.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * This is the action prefix without its trailing dot, e.g.
     * "com.dalvodex.mdee.Audio562227.PlaylistManager", used as the preferences file name.
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Preference key holding the name of the last PlaylistStatus written by setStatus.
     */
    private static final String KEY_STATUS = "STATUS";

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; an intent without this extra gets a one-day limit from onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio562227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance; expand and save read it, while
     * successful loads and expands replace it.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set by a cancel intent and never cleared in this class, so later loads on this instance
     * report cancellation and later expands stop early.
     */
    private volatile boolean cancelled;

    public Audio562227_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Audio562227_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, in error or too old, and the
     * status set here tells onHandleIntent which case occurred.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try
        {
            // Age is measured from before the read, so time spent loading does not count against
            // the limit.
            final long start = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader reports cancellation or an error without throwing, the status stays
            // LOADING and null is returned.
            if (!loader.isCancelled() && !loader.hasError())
            {
                final long fileAge = start - loader.timestamp;
                // Example: start 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms,
                // which is accepted under 86,400,000. A negative age, from a timestamp later than
                // start, is rejected unless maxAge is 0 or less.
                if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge))
                {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
        }
        catch (final FileNotFoundException e)
        {
            // A missing file gets its own status, distinct from the other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Works even when no service is running, since it reads only the persisted name; it returns
     * UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, status.name()));
        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        // Reading the preference once means both comparisons see the same value.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast sent later relies on this being set here.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During SAVING the loader is left running, so destroying the service does not interrupt a
        // save, while loads are cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel loading or saving
        }
        // Expansion is cancelled whatever the status is.
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel(); // cancel expanding
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches a request
        // that is already running on the worker. The cancel intent is still passed on to super and
        // later arrives in onHandleIntent, where nothing is done.
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                // Unlike onDestroy, this also flags a loader that is saving, because the status is
                // not checked.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel loading or saving
                if (builder != null)
                    builder.cancel(); // cancel expanding
                stopSelf();
            }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is validated, so readStatus reports it
                // at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is one day when the extra is absent; createLoadIntent sends 0
                // instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked three ways: the service flag, the loader's own
                    // state, and any expander left over from an earlier expand on this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                                   && (builder == null || !builder.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent resultIntent = new Intent();
                                resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load replaces the shared playlist; failed or
                                // stale loads keep the previous one.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }
                        }
                        else
                        {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason set by loadPlaylist: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                    }
                    else
                    {
                        // Cancelled loads send ACTION_ERROR rather than
                        // ACTION_PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared playlist, so a load or setCurrentPlaylist must
                // have set it first.
                final Playlist playlist = currentPlaylist;
                String id = null;
                Playlist expanded = null;
                if (playlist != null)
                {
                    id = playlist.id;

                    // All four ids must be supplied, because a missing one defaults to 0, which
                    // getStringArray cannot resolve.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "list" with the flag true gives true, while "" gives
                    // false. A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveIt = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander takes the id and title, and the remaining metadata
                                // is copied onto it below so the expanded playlist keeps them.
                                builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (builder != null)
                                {
                                    final String[] filesArray = resources.getStringArray(filesResourceId);
                                    final String[] titlesArray = resources.getStringArray(titlesResourceId);
                                    final String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
                                    builder.description = playlist.description;
                                    builder.category = playlist.category;
                                    builder.subtitle = playlist.subtitle;
                                    builder.artwork = playlist.artwork;
                                    // The arrays are passed in the order files, titles,
                                    // descriptions, track types, and build produces the new
                                    // playlist.
                                    expanded = builder.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                                      .build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives during expansion discards the result, even if it was
                    // fully built.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // As with loading, AudioService is told before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        // The save runs on the same worker right after the EXPANDED broadcast, so
                        // the status then moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveIt)
                            savePlaylist(expanded, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Whatever playlist is current gets saved; when there is none, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // already handled
            }
        }
    }

    /**
     * The new loader is stored in the field so a cancel intent can reach it. Any failure, whether
     * a null playlist, a null or empty filename, or an IOException, falls through to ERROR_SAVING
     * and ACTION_ERROR; only success returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(resultIntent);
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the persisted status is in place before the next step runs
     * and readStatus elsewhere sees it at once.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast reads the status field for its reason, so setStatus must run first, as every
     * caller does; the filename and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String id)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(errorIntent);
    }
}
