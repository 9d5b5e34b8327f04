/*
 * Shows section 562218's playlist in a RecyclerView with a music-control bar, driving playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * built from resource arrays or, when expandable, loaded or expanded by
 * Audio562218_PlaylistManager, whose broadcasts swap it in and sync it into the service. Controls
 * and service broadcasts act on the service only while its playlist isSameAs this one. onStart
 * binds both services and registers the receivers, and onStop undoes them. Track info runs from
 * the context menu to progress dialog 3, a background task, then result dialog 2.
 */
package com.dalvodex.mdee;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The playlist screen of section 562218, the same screen as Audio562205 for its own section and
 * playlist manager.
 */
public class Audio562218 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    private static boolean initialized = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether a parent listed in
     * activity_000_classes resolves, which decides if the toolbar shows Up.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Background colour of the music-control bar, taken from onToolbarSwatchReady when the toolbar
     * theme supplies one.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" and compared with the no_track string to decide whether the title should be
     * replaced.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2, restored by a posted scrollTo after layout and
     * reset to 0 for each new stream result.
     */
    int trackInfoScrollY;
    /**
     * Texts that onPrepareDialog shows in dialog 2, where a null or empty value hides that
     * section; they are package-private, set by showTrackInfo and saved in and restored from the
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; saved as "GettingTrackInfo" so a recreated screen
     * counts the fetch as in progress, and cleared by showTrackInfo, the asset-open failure path,
     * a cancel of dialog 3 and onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch for dialog 3; cancelled with interruption when the dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL recorded as failing; onPrepareDialog skips MetadataTask for a live stream with
     * this URI and shows empty stream info at once. It is saved under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes through Audio562218_PlaylistManager (load, expand, save) rather
     * than being built in place; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh with a service plays track 0;
     * each path that acts on it clears it.
     */
    private boolean startFromBeginning;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item, whose action view serves as the spinner; null before the menu
     * exists and when the playlist has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Spinner asked for before refreshItem existed; onCreateOptionsMenu starts it once the item is
     * there.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the menu; set for expandable playlists and restored from the
     * bundle.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resolved in onCreate from the app's label; AppInfo.getAppName treats -1 or 0 as none and
     * falls back to the package manager's label.
     */
    int appNameResId = -1;

    /**
     * Sound type the user chose, 1 ringtone, 2 notification, 3 alarm, or -1 for none; it doubles
     * as the storage permission request code and survives the write-settings round trip.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist row the pending sound applies to, or -1; cleared together with pendingRingtoneType
     * whenever the flow finishes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Colour of play, pause, prev, next, the title and both times, and of shuffle and repeat while
     * active; it keeps this initial value when applyThemeColors gets no tint and there is no
     * toolbar theme.
     */
    private int primaryIconColor = -536870913;
    /**
     * Colour of shuffle and repeat while inactive; derived from the toolbar theme with
     * primaryIconColor as its fallback, or equal to it without a theme.
     */
    private int secondaryIconColor = -536870913;

    /**
     * serviceBound is set on connection; serviceBinding is set when bindService is called and
     * stays set until onStop, which unbinds when either is true so a bind still in flight is
     * released too. onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches, all on here, that gate the context menu's sound and share entries and the toolbar
     * share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused blink; each tick shows the time view when this is true and hides it
     * otherwise, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views and
     * dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row from the "AutoPlayTrack" intent extra, or -1; the first of the service connection or a
     * playlist refresh with a service present acts on it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when AudioService binds: redraws the bar, starts the pause blink, reconciles the
     * service's playlist with this one, performs a pending auto-play, then draws the stored
     * shuffle and repeat modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder binder) {

            // The binder hands over the service through serviceRef; later steps check audioService
            // for null before using it.
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service paused on this playlist gets the blinking current time, the same cue the
            // Paused broadcast starts.
            if ( audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused )
            {
                if ( blinkTimer != null )
                {
                    blinkTimer.start();
                }
            }
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a non-empty list keeps it, and this screen adopts that instance
                // when it is the same list so the index and state shown are the service's; a list
                // of another section is left alone. A service with no list or an empty one gets
                // this screen's playlist.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.isSameAs( servicePlaylist ) )
                    {

                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled( false );
                        // The adapter is pointed at the adopted instance so the rows are drawn
                        // from the object the service works on.
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( playlistadapter != null )
                        {
                            playlistadapter.setPlaylist( servicePlaylist );
                        }
                    }
                } else
                {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled( false );
                }

                // A track passed by intent wins over startFromBeginning; both are cleared so
                // neither fires again on a later connection.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else
                if ( startFromBeginning )
                {
                    playTrack( 0 );
                    startFromBeginning = false;
                }
            }

            // Icons are drawn from the modes stored in the settings preferences.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only serviceBound drops; serviceBinding stays set, so onStart won't bind again and
            // onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds: selects "audio_cache.dat", the same name the context menu
     * reads through AudioCacheService.getCache, calls requestLoadIfMissing with this section's
     * cache file name, then reconciles every row with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {

            cacheService = (AudioCacheService) ((AudioBinder) ibinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile( "audio_cache.dat" );
            cacheService.requestLoadIfMissing( "Audio562218_cache.dat" );
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;

            playlistLoader = null;
        }
    };

    /**
     * Blinks the current time while paused; nothing happens before the time view has been looked
     * up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                } else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps seek bar and current time in step once a second; it reposts itself only while the
     * service plays, so the loop ends on pause or stop and refreshPlaybackUi starts it again. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getCurrentPosition();

                    if ( position != -1 ) {
                        String time = TimeFormat.format( position );
                        seekBar.setProgress( position );
                        setCurrentTimeText( time );
                    } else {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title with its non-empty artist, album and year in
     * parentheses, wrapped in listening_to. For title "Song", artist "A", no album and year "1999"
     * the inner text is "Song (A, 1999)". An item without a title uses its URI alone; a null item
     * gives listening_to of an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title = itemTitle + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // URL items append their address after the title, separated by one space.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " " + item.uri;
                    } else {
                        title = item.uri;
                    }
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    title = item.uri;
                }
            }
        }

        title = getString(R.string.listening_to, new Object[]{title});
        return title;
    }

    /**
     * Sets a sound once storage may be written: when granted it is applied at once; otherwise
     * permission is requested, first through a rationale dialog when the system asks for one. The
     * request code is the sound type (1 to 3) so onRequestPermissionsResult can tell which sound
     * to set. Declining or cancelling the dialog clears the pending values.
     */
    private void setSoundWithPermission(int menuType, final int trackIndex) {
        pendingRingtoneType = menuType;
        pendingTrackIndex = trackIndex;
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            boolean shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldShowRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Read from the field because the dialog answers later; it
                                        // equals menuType stored above.
                                        ActivityCompat.requestPermissions(Audio562218.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                Audio562218.this.pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        menuType);
            }
        } else {
            // Maps the menu's code 1, 2 or 3 to the RingtoneManager type that setTrackSound and
            // getSoundTypeName expect; other codes set nothing.
            switch (menuType) {
                case 1:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:

                    setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio562218_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as
     * its MAX_AGE_MILLISECS extra; callers pass 0 or 86400000, one day in milliseconds. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562218.PlaylistManager.action.LOAD", null, this, Audio562218_PlaylistManager.class);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562218_playlist.json");
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills and shows dialog 2 for a stream. The pending fetch is cleared first so dialog 3 won't
     * restart it and the bundle won't save it, then the dialog work is posted to the main thread.
     * Null info or the ShoutcastInfo.empty() instance leaves the stream section blank.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String title = item.title;
                    String shoutcast = "";

                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream name follows the item title after a blank line.
                        if (info.getStreamName().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getStreamName();
                        }
                        // Stream section: online or offline by serverStatus, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(
                                info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator + getString(
                                R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    // Each new result starts the description at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the secondary colour; SHUFFLE keeps the current
     * drawable and paints it in the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
        {
            int color;
            switch(shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryIconColor;
                break;
            case SHUFFLE:
                color = primaryIconColor;
                break;
            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter( secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's copy, reshuffling the
     * service copy only when its order differs from the local one, then stores the mode name as
     * "PLAYLIST_MODE", where getShuffleMode reads it back. A non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shufflemode;
            if ( shufflemode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shufflemode;

            if ( shufflemode == Playlist.ShuffleMode.SHUFFLE &&
                    ( playlist == null || !servicePlaylist.hasSameShuffleOrder( playlist ) ) )
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon( shufflemode );
        SharedPreferences sharedpreferences = getSettingsPrefs();
        if ( sharedpreferences != null )
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shufflemode.name() );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
        {
            int color;

            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryIconColor;
                break;
            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryIconColor;
                break;
            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryIconColor;
                break;
            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter( secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, then stores its name as
     * "REPEAT_MODE" for getRepeatMode; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getSettingsPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)    {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener oncancellistener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows pause only when playing is true and the service's playlist is this one; in every other
     * case play is shown. The buttons are looked up on first use and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist;

        playingThisPlaylist = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if ( playButton != null )
        {
            if ( playingThisPlaylist )
            {
                playButton.setVisibility( View.GONE );
            } else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if ( pauseButton != null )
        {
            if ( playingThisPlaylist )
            {
                pauseButton.setVisibility( View.VISIBLE );
            } else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * True only when the cache service is bound and the file at its cache path exists; called from
     * CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null URL counts as bad, so onPrepareDialog shows empty stream info for it without
     * fetching.
     */
    private boolean isDifferentFromLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Sends the user to the system's write-settings screen for this package with request code 50;
     * onActivityResult resumes the chosen sound from the pending fields. Declining or cancelling
     * clears them.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvodex.mdee"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. A service list
     * that is neither equal to the old local list nor the same as the new one is left untouched.
     * Otherwise the service's index is kept when the new list has the same track there, else the
     * track is looked up by item and then by URI. Example: the service plays "b.mp3" at index 3,
     * the new list inserted a row so index 3 holds another track; indexOf finds "b.mp3" at 4.
     */
    private void syncServicePlaylistWithNewPlaylist(Playlist newPlaylist)
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.resetShuffleSeed();

                if ( !servicePlaylist.isEqualTo( this.playlist ) )
                {
                    if ( !servicePlaylist.isSameAs( newPlaylist ) )
                    {
                        return;
                    }

                    int i = servicePlaylist.getCurrentIndex();
                    if ( i == -1 || !AudioItem.isSameTrack( newPlaylist.getItem( i ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            i = newPlaylist.indexOf( currentItem );
                            if ( i == -1 )
                            {
                                i = newPlaylist.indexOf( currentItem.uri );
                            }
                        } else
                        {
                            i = -1;
                        }
                    }

                    if ( newPlaylist.isValidIndex( i ) )
                        newPlaylist.setCurrentIndex( i );
                }

                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached when the service had no list or the checks above passed; the service then
            // works on the new instance with startPosition 0.
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing; one Toast is created on first use and its text replaced
     * after that.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colours the control bar: a tint of -1 takes the base colour of the toolbar_theme, keeping
     * the current colour when there is none, and the secondary colour comes from that theme with
     * the primary as fallback. Called with -1 from onCreate and with the toolbar's colour from
     * onToolbarSwatchReady.
     */
    private void applyThemeColors(int tintColor)
    {
        if ( tintColor == -1 )
        {
            int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if ( toolbarThemeId != 0 )
            {
                primaryIconColor = ThemeUtils.getThemeBaseColor(ThemeUtils.obtainThemeColors(this, toolbarThemeId));
            }

        } else
        {
            primaryIconColor = tintColor;
        }

        secondaryIconColor = primaryIconColor;
        int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if ( toolbarThemeId != 0 )
        {
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeColors(this, toolbarThemeId), primaryIconColor);
        }

        ImageView imageview = (ImageView)findViewById(R.id.play);
        if ( imageview != null )
        {
            imageview.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView)findViewById(R.id.pause);
        if ( imageview != null )
        {
            imageview.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textview = (TextView)findViewById(R.id.track_title);
        if ( textview != null )
        {
            textview.setTextColor(primaryIconColor);
        }

        textview = (TextView)findViewById(R.id.time_current);
        if ( textview != null )
        {
            textview.setTextColor(primaryIconColor);
        }

        imageview = (ImageView)findViewById(R.id.prev);
        if ( imageview != null )
        {
            imageview.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView)findViewById(R.id.next);
        if ( imageview != null )
        {
            imageview.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( imageview != null )
        {
            imageview.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if ( imageview != null )
        {
            imageview.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        textview = (TextView)findViewById(R.id.time_total);
        if ( textview != null )
        {
            textview.setTextColor(primaryIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones, that the device has phone service; each
     * failure toasts and stops. On success SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setTrackSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvodex.mdee.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvodex.mdee.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvodex.mdee.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row: marks it current locally, hands the playlist to the service and sends the play
     * action with the index. The item comes from the adapter, so nothing plays before the adapter
     * exists or for a row it can't supply. An unbound service is bound with the same intent; a
     * bound one redraws the bar at once.
     */
    private void playTrack(int index) {
        if ( playlist != null )
            playlist.setCurrentIndex( index );

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem( index ) : null;
        if ( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;

            audioService.setResumeEnabled( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.dalvodex.mdee.extra.TRACK_INDEX", index );
            startService( intent );

            // Forgetting the title view makes refreshPlaybackUi take the service's now-playing
            // text instead of keeping the old title.
            trackTitleView = null;
            if ( !serviceBound )
            {
                serviceBinding = true;

                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            } else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Label of a RingtoneManager type for the error toasts; any type but ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when no title view exists, so the saved state and the no_track
     * checks see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist through the manager: an expander carrying the id, current modes and
     * owner class is stored as the manager's current playlist before the EXPAND intent, which
     * names the resource arrays and asks for a save to the JSON file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562218_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio562218/playlist_1003241_702461_562218";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio562218_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562218_track_files);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562218_track_titles);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562218_track_descriptions);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562218_track_types);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562218_playlist.json");
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, scrolls to the
     * "listIndex" that savePlaybackState stored, then acts on a pending auto-play or
     * startFromBeginning. Nothing happens before the RecyclerView exists.
     */
    void refreshPlaylistView() {

        if ( recyclerView == null )
        {
            return;
        }
        if ( recyclerView.getAdapter() == null )
        {
            PlaylistAdapter playlistadapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562218);
            recyclerView.setAdapter(playlistadapter);
        } else
        {
            PlaylistAdapter playlistadapter1 = (PlaylistAdapter)recyclerView.getAdapter();
            if ( playlistadapter1 != null )
            {
                playlistadapter1.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if ( sharedpreferences != null )
        {

            int i = sharedpreferences.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( i );
            }
        }
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean sameAsServicePlaylist = playlist.isSameAs( audioService.getPlaylist() );

                // && binds tighter than ||: play when the service is stopped, or paused on another
                // list; a playing service or one paused on this list is left alone, and
                // autoPlayTrack is dropped either way.
                if ( audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist )
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else {

                if(!startFromBeginning)
                    return;
                boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist)
                    playTrack(0);
            }
            startFromBeginning = false;
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE; savePlaybackState writes to
     * the activity's own preferences instead.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.dalvodex.mdee.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as default; valueOf throws IllegalArgumentException for a
     * name that is not a RepeatMode. The playlist, service and OFF fallbacks are used only when
     * repeatmode is still null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSettingsPrefs();
        if(sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatmode == null)
            if(playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;

        return repeatmode;
    }

    /**
     * Same order as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getSettingsPrefs();
        if(sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shufflemode == null)
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Stores the first fully visible row as "listIndex" (0 when no row is fully visible) in this
     * activity's preferences, plus the playlist's player state name and current index; does
     * nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        LinearLayoutManager linearlayoutmanager = layoutManager;
        if ( linearlayoutmanager != null )
        {
            int i = linearlayoutmanager.findFirstCompletelyVisibleItemPosition();
            if ( i == -1 )
            {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences( MODE_PRIVATE );
            if ( sharedpreferences != null )
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", i );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist isSameAs this one, whether it is playing, paused or
     * stopped; false without a service or playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                isPlaying = playlist.isSameAs(audioService.getPlaylist());
            }
        }

        return isPlaying;
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the check passes.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            return true;

        return Settings.System.canWrite( this );
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager
     * counts as having one.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService( "phone" );
        if ( telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
            return false;

        return true;
    }

    /**
     * Expands the refresh item's action view as a spinner or, before the menu exists, remembers
     * the request for onCreateOptionsMenu.
     */
    void showRefreshProgress()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;

        } else
        {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the bar from the service. Without a seek bar nothing is done; without a service or
     * with another list in it the bar resets to idle and the rows are redrawn. Otherwise range,
     * times and title come from the service, the one-second updater restarts while playing, and
     * the seek listener is attached again, seeking only on user drags while this list is in the
     * service.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            int i;

            if ( audioService == null || !isPlayingThisPlaylist() ) {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled( true );

            if ( audioService.hasTrack() ) {
                seekBar.setMax( audioService.getDuration() );

                // The title is replaced only when the view was just forgotten, no text has been
                // set or it still reads no_track, so newer text from broadcasts is kept.
                if ( ( trackTitleView == null ) || ( statusText == null ) || statusText
                        .equals( getString( R.string.no_track ) ) ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                i = audioService.getCurrentPosition();

                String s = i != -1 ? TimeFormat.format( i ) : "0:00";
                if ( i != -1 ) {
                    seekBar.setProgress( i );
                } else {
                    seekBar.setProgress( 0 );
                }

                setCurrentTimeText( s );

                i = audioService.getDuration();
                String showTotalTime = i != -1 ? TimeFormat.format( i ) : "0:00";
                setTotalTimeText( showTotalTime );

                if ( audioService.isPlaying() ) {

                    seekBar.postDelayed( progressUpdater, 1000L );
                }
            } else {
                seekBar.setProgress( 0 );
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {

                            if ( fromUser && audioService != null ) {
                                if ( isPlayingThisPlaylist() ) {
                                    audioService.seekTo( progress );
                                }
                                setCurrentTimeText( TimeFormat.format( progress ) );
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekbar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekbar) {
                        }
                    } );

            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    /**
     * Puts the playlist in the manager's static slot, then asks its service to save it to the JSON
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562218.PlaylistManager.action.SAVE", null, this, Audio562218_PlaylistManager.class);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562218_playlist.json");
        Audio562218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Nothing happens before the time view has been looked up; otherwise the view is left visible.
     */
    void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callers invoke it only when audioService is non-null; it passes the new playlist to the
     * service.
     */
    protected void resumePlaybackAfterPlaylistLoaded()
    {
        audioService.setPlaylist( playlist );
        audioService.startPosition = 0;
    }

    @Override
    public final void onTrackSelected(int position) {

        if ( position < 0) {
            return;
        }
        playTrack(position);
        getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's menu: each entry's group id names the action and its item id carries the
     * row, which onContextItemSelected reads back. Groups: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 11 download and play, 12 download, 13 cancel, 19 delete, 14 play, 16 pause,
     * 17 stop, 18 restart.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                // Each entry only where it acts, by the state that the row shows.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                boolean downloaded = cache != null && cache.isCached(item.uri);
                CacheItem.CacheState state = cache != null ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
                boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
                if (!downloaded && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (cacheService != null && downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
            // Pause and stop appear only for the current row of a list the service is playing;
            // every other row gets play.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            // Restart needs both services and applies to the service's current row, playing or
            // not.
            if (cacheService != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio562218_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names Up may lead to; NavigationHelper.findParent returns the first that resolves and
     * is not this class.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Up is shown only when a listed parent resolves in this app.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen: when writing is now allowed the pending
     * sound goes on to the storage check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {

                if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 )
                {
                    setSoundWithPermission( pendingRingtoneType, pendingTrackIndex );
                }
            } else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes bar buttons. Play hands the playlist to the service and plays its current index (0
     * with no playlist). Prev and next drive the service while it holds this list; otherwise they
     * only move the local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.dalvodex.mdee.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {

                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Routes the row menu by group id, with the item id as the row; item id -1 is none of these
     * entries and goes to the base class. Cases that break without acting still report the item as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();

        if ( i == -1 )
            return super.onContextItemSelected(menuitem);

        int groupId = menuitem.getGroupId();
        // Track info: the item is remembered and progress dialog 3 shown, whose onPrepareDialog
        // starts the fetch.
        if ( groupId == 6 )
        {
            if ( playlist != null ) {
                AudioItem item = playlist.getItem( i );
                if ( item != null ) {
                    trackInfoItem = item;

                    showDialog( 3 );
                }
            }
            return true;
        }

        switch ( groupId )
        {
            case 1:
                // Write-settings comes first; setSoundWithPermission then checks storage.
                if ( ringtoneMenuEnabled ) {

                    if ( canWriteSettings() ) {
                        setSoundWithPermission( 1, i );
                        return true;
                    }
                    requestWriteSettingsPermission( 1, i );
                    return true;
                }
                break;

            case 2:
                if ( notificationMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        setSoundWithPermission( 2, i );
                        return true;
                    }
                    requestWriteSettingsPermission( 2, i );
                    return true;
                }
                break;

            case 3:
                if ( alarmMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        setSoundWithPermission( 3, i );
                        return true;
                    }
                    requestWriteSettingsPermission( 3, i );
                    return true;
                }
                break;

            case 4:
                if ( shareMenuEnabled ) {
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem( i );
                        if ( item != null ) {
                            // The row's share text; an empty one falls back to listening_to with
                            // the app name.
                            String shareText = formatNowPlaying( item );

                            if ( shareText.length() == 0 ) {
                                shareText = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );
                            }
                            shareIntent = new Intent( "android.intent.action.SEND" );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( "android.intent.extra.TEXT", shareText );
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( shareIntent != null ) {
                        startActivity( shareIntent );
                        return true;
                    }
                }
                break;

            // Download and play: builds a PendingIntent for AudioService's play action with the
            // row, playlist id, manager prefix, optional title and a PendingIntent of the
            // manager's load intent, then hands it to the cache download. Each PendingIntent gets
            // its own request code from RequestIdGenerator, so none is matched to an earlier one
            // with an equal intent.
            case 11:
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( i );

                    if ( item != null && item.isCacheable() && !item.trackType.isLiveStream() ) {
                        int requestCode = RequestIdGenerator.next();
                        String title = item.title;
                        Intent playIntent = new Intent( "com.dalvodex.mdee.audio.action.PLAY", null, this, AudioService.class );
                        playIntent.putExtra( "com.dalvodex.mdee.extra.TRACK_INDEX", i );
                        playIntent.putExtra( "com.dalvodex.mdee.extra.PLAYER_TYPE", 0 );
                        if ( playlist != null ) {
                            playIntent.putExtra( "com.dalvodex.mdee.extra.PLAYLIST_ID", playlist.id );
                        }
                        playIntent.putExtra( "com.dalvodex.mdee.extra.PLAYLIST_MANAGER_PREFIX", Audio562218_PlaylistManager.getActionPrefix() );
                        if ( title != null && !title.isEmpty() ) {
                            playIntent.putExtra( "com.dalvodex.mdee.extra.TITLE", title );
                        }

                        Intent loadIntent = Audio562218_PlaylistManager.createLoadIntent( this, "Audio562218_playlist.json" );

                        playIntent.putExtra( "com.dalvodex.mdee.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestIdGenerator.next(), loadIntent, 0 ) );
                        PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                        if ( playPendingIntent != null ) {

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY starts the cache service.
                            if ( cacheService != null ) {
                                cacheService.download( item.uri, false, true, playPendingIntent );
                            } else {
                                Intent downloadIntent = new Intent( "com.dalvodex.mdee.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.dalvodex.mdee.extra.FROM_URI", item.uri );
                                downloadIntent.putExtra( "com.dalvodex.mdee.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.dalvodex.mdee.extra.AUTOPLAY_INTENT", playPendingIntent );
                                startService( downloadIntent );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        return true;
                    }
                }
                break;

            // Download only: queued through the bound service, or a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( i );
                    if ( item != null && item.isCacheable() && !item.trackType.isLiveStream() ) {
                        if ( cacheService != null ) {
                            cacheService.queueDownload( item.uri );
                            return true;
                        }

                        Intent downloadIntent = new Intent( "com.dalvodex.mdee.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        downloadIntent.putExtra( "com.dalvodex.mdee.extra.FROM_URI", item.uri );
                        downloadIntent.putExtra( "com.dalvodex.mdee.extra.AUTOPLAY", false );
                        startService( downloadIntent );
                        return true;
                    }
                }
                break;

            case 13:
                if ( playlist != null && cacheService != null ) {
                    AudioItem item = playlist.getItem( i );
                    if ( item != null ) {
                        cacheService.cancelDownload( item.uri );
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack( i );
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the service's current row of this list; any other row
            // falls through and is still reported as handled.
            case 16:

                if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( i ) ) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled( false );
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                    return true;
                }
                break;

            case 17:
                if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( i ) ) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled( false );
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                    return true;
                }
                break;

            // Restart: the current row of the service's list seeks to 0 and has its stored
            // progress reset; any other row only has its stored progress reset, which needs the
            // cache service. The rows are redrawn when something changed.
            case 18:
                if ( audioService != null && playlist != null ) {
                    boolean changed = false;
                    if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( i ) ) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled( false );

                        audioService.seekTo( 0 );
                        if ( cacheService != null ) {
                            cacheService.setItemProgress( playlist.getCacheKey( i ), 0 );
                        }
                        changed = true;
                    } else if ( cacheService != null ) {
                        cacheService.setItemProgress( playlist.getCacheKey( i ), 0 );
                        changed = true;
                    }
                    if ( changed ) {
                        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                        if ( adapter1 != null ) {
                            adapter1.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the downloaded file through the bound service, or with a DELETE intent when
            // unbound.
            case 19:
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( i );
                    if ( item != null ) {
                        if ( cacheService != null ) {
                            cacheService.deleteItem( item.uri );
                            return true;
                        }

                        Intent deleteIntent = new Intent( "com.dalvodex.mdee.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                        deleteIntent.putExtra( "com.dalvodex.mdee.extra.FROM_URI", item.uri );
                        startService( deleteIntent );
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }

        return true;
    }

    /**
     * Builds the screen. The base onCreate has already set the layout and toolbar, so views exist
     * from here. It inflates the control bar, hooks the buttons, sets up the list, restores dialog
     * and title state, then picks the playlist source and applies colours.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        boolean showingOrDuringTrackInfo;
        Intent intent;
        Display display;
        ViewStub viewstub;

        super.onCreate( bundle );
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio562218_activity_title );

        viewstub = (ViewStub)findViewById( R.id.music_controls );
        if ( viewstub != null )
        {
            viewstub.setLayoutResource( R.layout.music_controls );

            // NO_ID leaves the inflated root's id as its layout sets it.
            viewstub.setInflatedId( View.NO_ID );
            if ( viewstub.inflate() == null )
            {
                viewstub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton imagebutton = (ImageButton) findViewById( R.id.prev );
        if ( imagebutton != null )
        {
            imagebutton.setOnClickListener( this );
        }

        imagebutton = (ImageButton) findViewById( R.id.next );
        if ( imagebutton != null )
        {
            imagebutton.setOnClickListener( this );
        }

        imagebutton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( imagebutton != null )
        {
            imagebutton.setOnClickListener( this );
        }

        imagebutton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( imagebutton != null )
        {
            imagebutton.setOnClickListener( this );
        }

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( appNameResId == -1 )
            appNameResId = AppInfo.getAppNameResId( this );

        // The fetch counts as in progress when dialog 2 was showing or an item was being fetched;
        // that later makes an expandable playlist load with age 0.
        if ( bundle != null )
        {
            showingOrDuringTrackInfo = bundle.getBoolean( "ShowingTrackInfo" );

            showingTrackInfo = showingOrDuringTrackInfo;

            lastBadUrl = bundle.getString( "LastBad7Html" );
            trackInfoItem = (AudioItem) bundle.getParcelable( "GettingTrackInfo" );

            if ( trackInfoItem != null )
            {
                showingOrDuringTrackInfo = true;
            }

            trackInfoTitle = bundle.getString( "TrackInfoTitle" );
            trackInfoAlbum = bundle.getString( "TrackInfoAlbum" );
            trackInfoArtist = bundle.getString( "TrackInfoArtist" );
            trackInfoYear = bundle.getString( "TrackInfoYear" );
            trackInfoShoutcast = bundle.getString( "TrackInfoShoutcast" );
            trackInfoDescription = bundle.getString( "TrackInfoDescription" );
            trackInfoScrollY = bundle.getInt( "TrackInfoScrollY", 0 );

            statusText = bundle.getString( "StatusText" );
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            progressWhenReady = bundle.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = bundle.getBoolean( "NeedRefreshAction" );
            playlistExpandable = bundle.getBoolean( "PlaylistIsExpandable" );
        } else
        {
            showingOrDuringTrackInfo = false;
        }

        intent = getIntent();
        if ( intent != null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        startFromBeginning = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON, with age 0
        // when track info is involved and one day otherwise, and a fixed one is built from the
        // resource arrays and shown at once. When it is busy the result arrives as a broadcast
        // after onStart registers the receiver; a fresh start recomputes the flags and an
        // expansion shows the spinner.
        if ( !Audio562218_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio562218_track_types, R.array.Audio562218_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                if ( showingTrackInfo || showingOrDuringTrackInfo )
                {
                    loadPlaylist( 0L );
                } else
                {
                    loadPlaylist( 86400000L );
                }
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio562218/playlist_1003241_702461_562218";

                Playlist.PlaylistExpander resourceExpander = playlistExpander.loadResources(this, R.array.Audio562218_track_files, R.array.Audio562218_track_titles, R.array.Audio562218_track_descriptions, R.array.Audio562218_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio562218_track_types, R.array.Audio562218_track_files);
            if(Audio562218_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // Colours from the theme for now; onPostCreate calls onToolbarSwatchReady, which repeats
        // this with the toolbar's tint.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 holds the track info and clears showingTrackInfo on OK or cancel, so it is not
     * reopened after recreation. Dialog 3 is the indeterminate progress; cancelling it cancels the
     * running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch ( id )
        {
            case 2:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {

                        if ( infoTask != null ) {
                            infoTask.cancel( true );
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays an always-visible action when enabled; refresh stays only when
     * needRefreshAction, starting a spinner requested earlier. The base class then tints the
     * items' icons when the toolbar has a text colour.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater;

        menuinflater = getMenuInflater();

        menuinflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                showRefreshProgress();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Loads into the same ad layout that onCreate used, once the screen has been laid out.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearlayout);
    }

    /**
     * Cancels a running fetch and drops the item and the service reference.
     */
    @Override
    protected void onDestroy()
    {

        if ( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and expands the playlist again. Share takes its text from
     * the service's track (now-playing text, plus the address for URL items), else from the local
     * current item, else the app name. Repeat items need a playlist; shuffle items apply the mode
     * and still pass to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch ( menuitem.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            case R.id.refresh:

                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                String shareMessage = "";

                if ( audioService != null && audioService.hasTrack() ) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ( nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText
                            .equals( getString( R.string.no_track ) ) ) {
                        shareMessage = getString( R.string.listening_to, new Object[]{
                                nowPlayingText
                        } );
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ( item != null && item.isUrl() ) {
                        if ( shareMessage.length() > 0 ) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + item.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem item = playlist.getCurrentItem();
                    shareMessage = formatNowPlaying( item );
                }

                if ( shareMessage.length() == 0 ) {
                    String appName = AppInfo.getAppName( this, appNameResId );
                    shareMessage = getString( R.string.listening_to, new Object[]{appName} );
                }
                Intent shareIntent = new Intent( "android.intent.action.SEND" );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( "android.intent.extra.TEXT", shareMessage );
                startActivity( shareIntent );
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() ) );
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if ( !handled )
            return super.onOptionsItemSelected( menuitem );
        return true;
    }

    /**
     * Saves the list position, player state and current track each time the screen pauses.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();

        configRetained = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding heading, line and text of each section
     * whose value is empty. Dialog 3 starts the fetch for trackInfoItem, choosing the task by
     * type: MetadataTask for live streams, AssetInfoTask for assets, DownloadInfoTask otherwise.
     * Without an item a toast says the info is unavailable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {

                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    // A missing title shows the track_has_no_title text.
                    String s = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textview.setText(s);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // Posted so the scroll runs after the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioitem = trackInfoItem;
            if (audioitem != null) {

                if (audioitem.trackType.isLiveStream()) {
                    // A stream whose URL last failed skips the fetch and shows dialog 2 with empty
                    // stream info.
                    if (isDifferentFromLastBadUrl(audioitem.uri)) {

                        trackInfoItem = audioitem;

                        MetadataTask metadataTask = new MetadataTask(new Audio562218ShoutcastInfoListener(this, audioitem));
                        infoTask = metadataTask;
                        metadataTask.execute(audioitem.uri);
                        return;
                    }
                    showTrackInfo(audioitem, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = audioitem;
                ResultCallback trackInfoListener = new Audio562218TrackInfoCallback(this, audioitem);
                if (audioitem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    infoTask = assetInfoTask;
                    try {
                        String uri = audioitem.uri;

                        // An asset lives under the playlist folder when one is set: folder "audio"
                        // and uri "a.mp3" open "audio/a.mp3".
                        String folder = playlist.folder;

                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(getAssets().openFd(fileName));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio562218ShowBasicTrackInfo(this, audioitem));
                        }
                        return;
                    }
                }
                DownloadInfoTask downloadInfoTask = new DownloadInfoTask(trackInfoListener);
                infoTask = downloadInfoTask;
                downloadInfoTask.execute(audioitem.uri);
                return;
            }

            if (handler != null) {
                handler.post(new Audio562218TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; OFF is the repeat
     * default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if(menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if(submenu != null)
            {
                MenuItem modeItem;
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    modeItem = submenu.findItem(R.id.shuffle_mode_off);
                else
                    modeItem = submenu.findItem(R.id.shuffle_mode_on);
                if(modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if(menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatmode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem modeItem = submenu.findItem(checkedId);
                if(modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission; a refusal sets nothing. The pending
     * values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted;

        if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
        {
            granted = true;

        } else
        {
            granted = false;
        }

        switch ( requestCode )
        {
            case 1:
                if ( granted )
                {
                    setTrackSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if ( granted )
                {
                    setTrackSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( granted )
                {

                    setTrackSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist only: an EXPANDED status expands again, and a SAVED one reloads
     * the JSON with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable ) {
            AdHelper.resetAds();
            PlaylistStatus status = Audio562218_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the view only while dialog 2 shows; otherwise none
     * is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState( bundle );
        if ( trackInfoItem != null )
        {
            bundle.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        bundle.putString( "LastBad7Html", lastBadUrl );
        bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            View view = trackInfoView.findViewById( R.id.scrollview );
            if ( view != null )
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        bundle.putString( "TrackInfoTitle", trackInfoTitle );
        bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
        bundle.putString( "TrackInfoArtist", trackInfoArtist );
        bundle.putString( "TrackInfoYear", trackInfoYear );
        bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        bundle.putString( "TrackInfoDescription", trackInfoDescription );
        bundle.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        bundle.putBoolean( "NeedRefreshAction", needRefreshAction );
        bundle.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        bundle.putString( "StatusText", statusText );
    }

    /**
     * Binds AudioService with the START action unless a bind is done or pending, registers the
     * receivers for playback, ringtone, playlist manager and cache broadcasts only when not
     * already registered, and starts and binds the cache service. The bar is then drawn from
     * whatever service reference is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            Intent intent = new Intent( "com.dalvodex.mdee.audio.action.START", null, this, AudioService.class);
            intent.putExtra( "com.dalvodex.mdee.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        if ( audioReceiver == null )
        {
            IntentFilter intentfilter = new IntentFilter( "com.dalvodex.mdee.broadcast.STATE_CHANGED" );
            intentfilter.addAction( "com.dalvodex.mdee.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentfilter.addAction( "com.dalvodex.mdee.broadcast.POSITION_CHANGED" );
            intentfilter.addAction( "com.dalvodex.mdee.broadcast.TRACK_CHANGED" );
            intentfilter.addAction( "com.dalvodex.mdee.broadcast.ERROR" );
            intentfilter.addCategory( "android.intent.category.DEFAULT" );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
            {
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
            }
        }
        if ( ringtoneReceiver == null )
        {
            IntentFilter ringtoneFilter = new IntentFilter( "com.dalvodex.mdee.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.dalvodex.mdee.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( "android.intent.category.DEFAULT" );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if ( playlistReceiver == null )
        {
            IntentFilter playlistFilter = new IntentFilter( "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistFilter.addAction( "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction( "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistFilter.addAction( "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistFilter.addAction( "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.ERROR" );
            playlistFilter.addCategory( "android.intent.category.DEFAULT" );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        if ( !cacheBound )
        {
            Intent cacheIntent = new Intent( "com.dalvodex.mdee.AudioCache.action.START", null, this, AudioCacheService.class );
            startService( cacheIntent );
            bindService( cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE );
        }
        if ( cacheReceiver == null )
        {
            IntentFilter cacheFilter = new IntentFilter( "com.dalvodex.mdee.AudioCache.broadcast.LOADED" );
            cacheFilter.addAction( "com.dalvodex.mdee.AudioCache.broadcast.STATUS_CHANGE" );
            cacheFilter.addAction( "com.dalvodex.mdee.AudioCache.broadcast.DOWNLOADED" );
            cacheFilter.addAction( "com.dalvodex.mdee.AudioCache.broadcast.DELETED" );
            cacheFilter.addAction( "com.dalvodex.mdee.AudioCache.broadcast.ERROR" );
            cacheFilter.addCategory( "android.intent.category.DEFAULT" );
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver( cacheReceiver, cacheFilter );
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the sync task, unbinds both services, unregisters the receivers, forgets the cached
     * title view and seek bar and stops the spinner. audioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable && !Audio562218_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }
        if ( serviceBound || serviceBinding )
        {
            unbindService( audioConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }
        if ( cacheReceiver != null )
        {
            broadcastManager.unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A colour of -1 means the toolbar gave none, so the bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int tintColor) {

        if(primaryColor != -1)    {
            toolbarColor = primaryColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.dalvodex.mdee.SetRingtoneService.RINGTONE_SET".equals( action )) {
            } else if ( "com.dalvodex.mdee.SetRingtoneService.ERROR".equals( action)) {
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED install the new playlist with the stored modes,
     * sync it into the service and redraw; it goes to the service when one exists with no list or
     * the same list. Only LOADED saves again; the expand request carried SAVE_AFTER_EXPANDING.
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {

                // Example: a service holding another section's list gives false; a service with no
                // list gives true.
                boolean shouldResumePlaying = !( Audio562218.this.audioService == null || (
                        Audio562218.this.audioService.getPlaylist() != null && !Audio562218.this.audioService
                        .getPlaylist().isSameAs( Audio562218.this.playlist )) );

                Playlist.RepeatMode repeatMode = Audio562218.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio562218.this.getShuffleMode();
                Playlist newPlaylist = Audio562218_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio562218.this.playlist = newPlaylist;
                    Audio562218.this.playlist.repeatMode = repeatMode;
                    Audio562218.this.playlist.shuffleMode = shuffleMode;

                    Audio562218.this.syncServicePlaylistWithNewPlaylist(Audio562218.this.playlist);

                    Audio562218.this.refreshPlaylistView();
                    Audio562218.this.updateShuffleIcon(Audio562218.this.getShuffleMode());
                    Audio562218.this.updateRepeatIcon(Audio562218.this.getRepeatMode());

                    Audio562218.this.savePlaylist();

                    if (shouldResumePlaying) {
                        Audio562218.this.resumePlaybackAfterPlaylistLoaded();
                    }

                    Audio562218.this.refreshPlaybackUi();
                    AudioService audioService = Audio562218.this.audioService;
                    if (audioService != null && Audio562218.this.isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio562218.this.blinkTimer != null) {
                        Audio562218.this.blinkTimer.start();
                    }
                }
            } else {
                if ( "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                    Audio562218.this.expandPlaylist();
                    return;
                }
                if ( "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

                    boolean shouldResumePlaying = !( Audio562218.this.audioService == null || ( Audio562218.this.audioService.getPlaylist() != null && !Audio562218.this.audioService.getPlaylist().isSameAs( Audio562218.this.playlist ) ) );
                    Playlist.RepeatMode repeatMode = Audio562218.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio562218.this.getShuffleMode();
                    Playlist newPlaylist = Audio562218_PlaylistManager.getCurrentPlaylist();
                    if ( newPlaylist != null ) {
                        Audio562218.this.playlist = newPlaylist;
                        Audio562218.this.playlist.repeatMode = repeatMode;
                        Audio562218.this.playlist.shuffleMode = shuffleMode;
                        Audio562218.this.syncServicePlaylistWithNewPlaylist( Audio562218.this.playlist );

                        Audio562218.this.refreshPlaylistView();
                        Audio562218.this.updateShuffleIcon( Audio562218.this.getShuffleMode() );
                        Audio562218.this.updateRepeatIcon( Audio562218.this.getRepeatMode() );

                        if ( shouldResumePlaying ) {
                            Audio562218.this.resumePlaybackAfterPlaylistLoaded();
                        }
                    }

                    Audio562218.this.stopRefreshSpinner();
                    return;
                }
                if ( "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
                    return;
                }
                if ( "com.dalvodex.mdee.Audio562218.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                    String statusStr = intent
                            .getStringExtra( "com.dalvodex.mdee.PlaylistManager.extra.STATUS" );
                    if ( statusStr != null ) {

                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus.
                        PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
                        switch ( status ) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;

                            case ERROR_EXPANDING:
                                Audio562218.this.stopRefreshSpinner();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED re-runs the cache sync; every other cache broadcast just redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ( "com.dalvodex.mdee.AudioCache.broadcast.LOADED".equals( intent.getAction() ) )
            {
                startCacheSync();
            } else if ( recyclerView != null && recyclerView.getAdapter() != null )
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * One sync at a time: a running task is cancelled before the new one starts, and the activity
     * must be set before execute since doInBackground reads it.
     */
    private void startCacheSync() {
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Ignores everything unless the service's list is this one. STATE_CHANGED updates buttons,
     * time, title and blink by state and redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            AudioService.PlayerState playerState;
            String stateName;
            int position;
            String nowPlayingText;
            String errorMessage;

            action = intent.getAction();

            if ( !Audio562218.this.isPlayingThisPlaylist() ) {
                return;
            }
            if ( "com.dalvodex.mdee.broadcast.STATE_CHANGED".equals( action ) ) {
                stateName = intent.getStringExtra( "com.dalvodex.mdee.extra.STATE" );
                intent.getIntExtra( "com.dalvodex.mdee.extra.PLAYER_TYPE", 0 );

                // valueOf throws for a missing or unknown state name.
                playerState = AudioService.PlayerState.valueOf( stateName );

                switch ( playerState ) {
                    case Preparing:
                        if ( Audio562218.this.audioService != null ) {
                            Audio562218.this.setTrackTitle( Audio562218.this.audioService.getNowPlayingText() );
                        }

                        Audio562218.this.updatePlayPauseButtons( true );
                        Audio562218.this.stopBlinking();
                        if ( Audio562218.this.seekBar != null ) {
                            Audio562218.this.seekBar.setProgress( 0 );
                        }
                        Audio562218.this.setCurrentTimeText( "0:00" );
                        break;
                    case Stopped:
                        if ( Audio562218.this.seekBar == null ) {
                            Audio562218.this.seekBar = (SeekBar) Audio562218.this.findViewById( R.id.seekbar );
                        }
                        if ( Audio562218.this.seekBar != null ) {
                            Audio562218.this.seekBar.setProgress( 0 );
                        }
                        Audio562218.this.setCurrentTimeText( "0:00" );
                        Audio562218.this.updatePlayPauseButtons( false );
                        Audio562218.this.stopBlinking();

                        // After a stop the title is cleared unless it already reads no_track.
                        if ( ( Audio562218.this.statusText != null ) && !Audio562218.this.statusText
                                .equals( Audio562218.this.getString( R.string.no_track ) ) ) {
                            Audio562218.this.setTrackTitle( "" );
                        }
                        break;
                    case Playing:

                        Audio562218.this.refreshPlaybackUi();
                        Audio562218.this.updatePlayPauseButtons( true );
                        Audio562218.this.stopBlinking();
                        break;
                    case Paused:
                        Audio562218.this.updatePlayPauseButtons( false );
                        if ( Audio562218.this.blinkTimer != null ) {
                            Audio562218.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter;

                adapter = Audio562218.this.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else if ( "com.dalvodex.mdee.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( Audio562218.this.seekBar != null ) {
                    position = intent.getIntExtra( "com.dalvodex.mdee.extra.SEEK_POSITION", 0 );
                    Audio562218.this.seekBar.setProgress( position );
                    Audio562218.this.setCurrentTimeText( TimeFormat.format( position ) );
                }

            } else if ( "com.dalvodex.mdee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                nowPlayingText = intent.getStringExtra( "com.dalvodex.mdee.extra.NOW_PLAYING_TEXT" );
                // Empty text shows no_track; text arriving while the service is stopped, with a
                // title already set other than no_track, is blanked.
                if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) ) {
                    nowPlayingText = Audio562218.this.getString( R.string.no_track );
                } else {

                    if ( ( Audio562218.this.audioService != null ) && ( Audio562218.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped ) && ( Audio562218.this.statusText != null ) && !Audio562218.this.statusText
                            .equals( Audio562218.this.getString( R.string.no_track ) ) ) {
                        nowPlayingText = "";
                    }
                }

                Audio562218.this.setTrackTitle( nowPlayingText );

            } else if ( "com.dalvodex.mdee.broadcast.TRACK_CHANGED".equals( action ) ) {
            } else if ( "com.dalvodex.mdee.broadcast.ERROR".equals( action ) ) {
                errorMessage = intent.getStringExtra( "com.dalvodex.mdee.extra.ERROR_MESSAGE" );
                if ( errorMessage != null ) {
                    Audio562218.this.setTrackTitle( errorMessage );
                }
            }
        }
    }

    /**
     * Reconciles each row's cache entry with the file on disk and with playback, on a background
     * thread reading the activity's fields. With a service it also marks the current track
     * STREAMING, PLAYING or PAUSED and moves other PLAYING or STREAMING rows to STOPPED; without
     * one only the file checks run. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio562218 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean isCacheUpdateNeeded = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadQueuedTracks = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentTrack);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A downloaded flag without a usable file, or with caching off, is
                                // cleared; a DOWNLOADED state without the flag gets the flag when
                                // the file exists, else state NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        isCacheUpdateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    isCacheUpdateNeeded = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued cacheable rows that are not live
                                // streams are queued again.
                                if (autoDownloadQueuedTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    isCacheUpdateNeeded = true;
                                }
                            }
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped current track is left as it is.
                                    if (!activity.audioService.isPaused()) {

                                        continue;
                                    }
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                isCacheUpdateNeeded = true;
                            }
                        }
                    }
                } else {

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                isCacheUpdateNeeded = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(isCacheUpdateNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean isCacheUpdateNeeded = (Boolean) obj;

            // The rows are redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && isCacheUpdateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
