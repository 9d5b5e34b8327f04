/*
 * Loads, expands and saves playlists on the worker thread of an IntentService and reports each
 * outcome as a local broadcast. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents; LOAD
 * reads a file into the static current playlist, EXPAND builds a new playlist from that one plus
 * four string-array resources and can save it, and SAVE writes the current playlist to a file.
 * Every step records a status name in private shared preferences, so the static query methods can
 * read progress from any context. CANCEL is acted on in onStartCommand, which sets the flag and
 * cancels the loader and expander that the worker thread checks after each stage.
 */
package com.dalvodex.mdee;

public class Audio562244_PlaylistManager extends android.app.IntentService {

    /**
     * Shared by all instances and by static callers: LOAD and EXPAND replace it, EXPAND and SAVE
     * read it.
     */
    private static com.dalvodex.mdee.Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save and read from onDestroy and onStartCommand on another thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile com.dalvodex.mdee.Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status, used for the STATUS extra of error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio562244_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio562244_PlaylistManager");
    }

    // Builds a load playlist intent.
    static android.content.Intent buildLoadIntent(android.content.Context context,
                                                  String filename) {
        // Explicit intent aimed at this class, so only this service receives it; without the
        // max-age extra set below, onHandleIntent would default to one day.
        android.content.Intent intent = new android.content.Intent("com.dalvodex.mdee.Audio562244.PlaylistManager.action.LOAD", null,
                                                                    context, com.dalvodex.mdee.Audio562244_PlaylistManager.class);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Loads the playlist having the specified name into memory.
    private com.dalvodex.mdee.Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        com.dalvodex.mdee.Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            // Load the playlist, if needed.
            try {
                // Taken before loading so the age is measured against when the request started,
                // not when reading finished.
                long loadStart = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasError()) {
                    // Do nothing! We were cancelled or there was an error.
                } else {
                    // Expand the playlist or check its age.
                    long loadAge = loadStart - storage.timestamp;
                    if ((maxAgeMillisecs > 0) && ((loadAge < 0) || (loadAge > maxAgeMillisecs))) {
                        // Don't expand the playlist or change its state to FRESH!
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Reads the persisted status, so it works even when the service is not running; returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus current_status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = context.getSharedPreferences("com.dalvodex.mdee.Audio562244.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws for a string that names no constant; setStatus only ever writes
            // name() values, which keeps this consistent.
            current_status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return (current_status);
    }

    // Returns the prefix of this service's actions.
    public static String getActionPrefix() {
        // Every action and broadcast action in this class starts with this prefix; the extra keys
        // use a different prefix.
        return ("com.dalvodex.mdee.Audio562244.PlaylistManager.");
    }

    static void setCurrentPlaylist(com.dalvodex.mdee.Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves the specified playlist using the specified filename.
    private void savePlaylist(com.dalvodex.mdee.Playlist playlist, String filename) {
        // Empty or null input fails before anything is written; broadcastError leaves out the
        // filename extra when it is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before saving begins so onDestroy sees SAVING and does not cancel the loader
        // mid-write.
        setStatus(PlaylistStatus.SAVING);
        storage = new com.dalvodex.mdee.Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                android.content.Intent broadcast = new android.content.Intent();
                broadcast.setAction("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", filename);
                // Receivers get the filename so they can tell which save finished.
                broadcastManager.sendBroadcast(broadcast);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Sets the state of the currently active or next playlist to the
    // specified value.
    private void setStatus(PlaylistStatus newStatus) {
        // The memory field is updated first because broadcastError reads it right after the caller
        // sets a status.
        status = newStatus;
        android.content.SharedPreferences prefs = getSharedPreferences("com.dalvodex.mdee.Audio562244.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",
                                 newStatus.name());
                // commit writes synchronously, so a static getStatus call on another thread sees
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    // Broadcasts an error caused by an operation on the specified
    // playlist.
    private void broadcastError(String filename, String playlistId) {
        android.content.Intent broadcast = new android.content.Intent();
        broadcast.setAction("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Carries whatever status was last set, so every caller sets the failure status before
        // calling this.
        broadcast.putExtra("com.dalvodex.mdee.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            broadcast.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME",
                    filename);
        if (playlistId != null)
            broadcast.putExtra(
                    "com.dalvodex.mdee.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Returns the currently active playlist.
    static com.dalvodex.mdee.Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Each of these helpers checks the persisted status, not a live instance, so they need only a
     * context.
     */
    static boolean isExpanding(android.content.ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so it must exist before onHandleIntent runs;
        // onCreate runs first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a partial write is not cut off.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        // A null intent is ignored without touching the status.
        if (intent == null) return;

        final String action = intent.getAction();
        if ("com.dalvodex.mdee.Audio562244.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; buildLoadIntent always sends 0
            // instead.
            long maxAgeMillisecs = intent.getLongExtra("com.dalvodex.mdee.PlaylistManager.extra.MAX_AGE_MILLISECS", android.text.format.DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            com.dalvodex.mdee.Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation from any of the three sources is reported instead of the load result,
            // even if a playlist was returned.
            if (cancelled || ((storage != null) && storage.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    android.content.Intent broadcast = new android.content.Intent();
                    broadcast.setAction("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers that call getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.dalvodex.mdee.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                android.content.Intent broadcast = new android.content.Intent();
                broadcast.setAction("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                // the loader reported cancellation or an error.
                broadcast.putExtra("com.dalvodex.mdee.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if ("com.dalvodex.mdee.Audio562244.PlaylistManager.action.EXPAND".equals(action)) {
            // Expansion needs a prior LOAD or setCurrentPlaylist; with no current playlist it
            // fails at once.
            setStatus(PlaylistStatus.EXPANDING);
            com.dalvodex.mdee.Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // Callers must supply all four resource ids; the default of 0 is not a valid resource
            // id and getStringArray would throw.
            int trackFilesResourceId = intent.getIntExtra("com.dalvodex.mdee.PlaylistManager.extra.FILES_RES_ID", 0);
            int trackTitlesResourceId = intent.getIntExtra("com.dalvodex.mdee.PlaylistManager.extra.TITLES_RES_ID", 0);
            int trackDescsResourceId = intent.getIntExtra("com.dalvodex.mdee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.dalvodex.mdee.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME");

            // A null filename still passes this test, so SAVE_AFTER_EXPANDING with no filename
            // leads savePlaylist to report ERROR_SAVING.
            boolean save = !"".equals(filename) &&
                    intent.getBooleanExtra("com.dalvodex.mdee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            com.dalvodex.mdee.Playlist expanded = null;
            // A cancel that arrived before expansion started skips building the expander entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                android.content.res.Resources resources = getResources();
                if (resources != null) {
                    // Only id, title and the four copied properties carry over; the tracks come
                    // from the resource arrays.
                    expander = new com.dalvodex.mdee.Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(trackFilesResourceId);
                        String[] titles = resources.getStringArray(trackTitlesResourceId);
                        String[] descriptions = resources.getStringArray(trackDescsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        // Copy the playlist's properties to the expander.
                        expander.description = playlist.description;
                        expander.subtitle = playlist.subtitle;
                        expander.category = playlist.category;
                        expander.artwork = playlist.artwork;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expand returns so a cancel during expansion wins over its result.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expanded != null) {
                // Order matters: status, AudioService notice, currentPlaylist swap, broadcast,
                // then the optional save, which moves the status on to SAVING and SAVED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    android.content.Intent broadcast = new android.content.Intent();
                    broadcast.setAction("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcast.putExtra("com.dalvodex.mdee.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (save)
                    savePlaylist(expanded, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.dalvodex.mdee.Audio562244.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist has been loaded or expanded, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME"));
        } else if ("com.dalvodex.mdee.Audio562244.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags,
                              int startId) {
        // This runs on the main thread for each start, before the intent is queued, so a cancel
        // reaches the running load or expansion instead of waiting behind it.
        if ((intent != null) && "com.dalvodex.mdee.Audio562244.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        // The CANCEL intent is still queued here; onHandleIntent later receives it and does
        // nothing.
        return (super.onStartCommand(intent, flags, startId));
    }
}
