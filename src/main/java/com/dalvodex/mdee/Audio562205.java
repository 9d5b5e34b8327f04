/*
 * Turns user actions on the playlist screen into AudioService commands, mostly start-service
 * intents built from the service's action strings, and mirrors the service's state back into the
 * seek bar, time labels, title and play/pause buttons. onStart binds the audio and cache services
 * and registers four local receivers; onStop releases them and saves an expandable playlist unless
 * the manager is busy saving or expanding. Setting a track as ringtone, notification or alarm
 * sound passes through WRITE_SETTINGS and storage permission steps, holding the request in two
 * fields meanwhile. Track details are fetched by tasks onPrepareDialog starts for dialog 3 and
 * shown in dialog 2.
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
 * The playlist screen for one audio section. It binds AudioService for playback, tracks
 * AudioCacheService state for cached tracks, and gets its playlist from
 * Audio562205_PlaylistManager through local broadcasts. The playlist itself moves through static
 * setCurrentPlaylist and getCurrentPlaylist rather than intent extras.
 */
public class Audio562205 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    private static boolean initialized = true;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Background color from onToolbarSwatchReady, painted on the music controls bar. It is only
     * assigned when that callback passes a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, saved as StatusText and put back on recreate. Several
     * paths compare it with the no_track string: refreshPlaybackUi only replaces a missing or
     * no_track title with the service's now-playing text, and the Stopped handling blanks any
     * other title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection's onServiceConnected until its disconnect or onStop. onStart
     * starts and binds the cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * The bound cache service, or null. While it is null the context-menu download and delete
     * actions fall back to start-service intents, cancel does nothing and CacheSyncTask skips its
     * work.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate. Every receiver of this screen is registered through it, so the
     * receivers only hear broadcasts sent with LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The current cache sync task. startCacheSync cancels the previous one before replacing it,
     * and onStop cancels it, so a superseded sync never redraws the list.
     */
    private CacheSyncTask cacheTask;
    /**
     * View of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     * onSaveInstanceState reads the description's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. onSaveInstanceState captures it while dialog 2
     * is showing, showTrackInfo resets it to 0 for new info, and onPrepareDialog scrolls back to
     * it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts of dialog 2. showTrackInfo fills them, the instance bundle carries them across
     * recreation, and onPrepareDialog hides each row whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind progress dialog 3, set by the context menu's
     * info entry. It is saved as GettingTrackInfo, and after recreation a non-null value counts
     * like an open info dialog in onCreate. Cleared by showTrackInfo, by cancelling dialog 3 and
     * in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running details task, kept so cancelling dialog 3 or destroying the screen can cancel
     * it. showTrackInfo clears it once details arrive.
     */
    TrackInfoTask infoTask;
    /**
     * A stream uri whose metadata request is skipped; onPrepareDialog shows that stream's info at
     * once instead. It crosses recreation through the bundle under the key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. The list is
     * then loaded or expanded through the manager, saved in onStop and reloaded or re-expanded in
     * onRestart. Restored from the bundle, so a recreated screen keeps the flag while the manager
     * is busy.
     */
    private boolean playlistExpandable;
    private boolean startFromBeginning;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the options menu exists and whenever needRefreshAction
     * is false. The spinner methods expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was null; onCreateOptionsMenu starts the
     * spinner once the item exists. Saved in the bundle so the request survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it whenever the playlist is
     * expandable, as refresh re-runs the expansion.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; set by showTrackInfo and cleared by its OK button or a cancel. A
     * restored true value makes onCreate load the playlist with a max age of 0 and tells
     * onSaveInstanceState to capture the description's scroll offset.
     */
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
     * Resource id of the app name, looked up once in onCreate while still -1. The share actions
     * use it to name the app when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Pending sound request: the menu type, 1 ringtone, 2 notification or 3 alarm, plus the row it
     * was chosen on in the next field; -1 means none. Set when a request starts and cleared when a
     * dialog is declined or cancelled, when write settings stay denied, and after every permission
     * result.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards, with only its text changed on later
     * calls.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next, title and time views, and for shuffle and repeat when
     * their modes are active. Both icon colors keep this initial value until applyThemeColors runs
     * at the end of onCreate.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * True once AudioService has connected; cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested, whether or not it has connected. onStart only binds when
     * both this and serviceBound are false, and onStop unbinds when either is set, so a bind still
     * pending is released too.
     */
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread.
     * showTrackInfo and the dialog 3 preparation post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to start playing once both the playlist and the service are ready, taken from the
     * AutoPlayTrack extra; -1 means none. Whichever of onServiceConnected and refreshPlaylistView
     * first finds both ready consumes it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Callbacks for the AudioService binding. On connect it reconciles the service's playlist with
     * this screen's one and then plays a pending autoplay row; on disconnect only the bound flag
     * drops, while audioService keeps the last reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder binder) {
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            serviceBound = true;

            // Redrawn first, before the playlists are reconciled, so the controls reflect whatever
            // the service is already doing when the screen connects.
            refreshPlaybackUi();
            // If the service is already paused on this screen's playlist, the current time starts
            // blinking straight away, matching what a Paused broadcast would do.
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
                // The service may already hold a playlist. A non-empty one that isSameAs this
                // screen's list wins; a different non-empty one is left as it is; only an empty or
                // missing one is replaced with this screen's list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.isSameAs( servicePlaylist ) )
                    {
                        // Adopting the service's object means later index, shuffle and state
                        // changes made by either side are seen by both, and the adapter draws that
                        // same object.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled( false );
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( playlistadapter != null )
                        {
                            playlistadapter.setPlaylist( servicePlaylist );
                        }
                    }
                } else
                {
                    // The service holds no tracks yet, so it takes this screen's playlist and
                    // starts from position 0 with resume turned off.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled( false );
                }
                // A pending autoplay row wins over startFromBeginning; both are cleared here so
                // neither fires again from refreshPlaylistView.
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
            // Icons follow the stored modes, because getShuffleMode and getRepeatMode read the
            // settings file before any playlist or the service.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // Selects audio_cache.dat in the service, calls requestLoadIfMissing with this
            // screen's own cache file name, and then starts a sync so row states match the files
            // on disk.
            cacheService = (AudioCacheService) ((AudioBinder) ibinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile( "audio_cache.dat" );
            cacheService.requestLoadIfMissing( "Audio562205_cache.dat" );
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label between visible and invisible, so two ticks make one full
            // blink. Ticks before the label has been looked up do nothing.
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
     * Moves the seek bar and current-time label once a second. It reposts itself only while the
     * service reports playing, so it stops by itself after a pause or stop; refreshPlaybackUi
     * posts it again when playback is seen running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means there is no position; the label then reads
                    // 0:00 while the raw value still goes to the seek bar.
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
     * Builds the share text for a track: its title followed by the non-empty artist, album and
     * year in parentheses, comma separated, then the uri for URL items. Example: title Song,
     * artist A, no album, year 1999 gives Song (A, 1999). An item without a title uses its uri
     * alone, a null item yields an empty title, and the result is always passed through the
     * listening_to string.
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

                // URL items also carry their address after a space, so the shared text includes
                // the stream location.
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
     * Entry point once WRITE_SETTINGS is settled. The request is stored first so it survives the
     * permission dialogs. If WRITE_EXTERNAL_STORAGE is already held, the
     * sound is set immediately. Otherwise the permission is requested, with a rationale dialog
     * first when the system asks for one.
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
                                // Any other button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than menuType. It still holds the menu
                                        // type because only a negative answer or a cancel clears
                                        // it, and the request code must be the menu type (1 to 3)
                                        // for onRequestPermissionsResult to map it back.
                                        ActivityCompat.requestPermissions(Audio562205.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                Audio562205.this.pendingRingtoneType);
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
                // No rationale is needed, so the system dialog opens at once with the menu type as
                // request code. The pending fields stay set until onRequestPermissionsResult
                // clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        menuType);
            }
        } else {
            // Storage is already granted. Menu types 1 to 3 map to ringtone, notification and
            // alarm; any other value sets nothing, and the pending request is cleared either way.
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
     * Asks the playlist manager to load this screen's JSON playlist, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. onCreate passes 0 when track info was showing before recreation and
     * 86400000, one day, otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562205.PlaylistManager.action.LOAD", null, this, Audio562205_PlaylistManager.class);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562205_playlist.json");
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows fetched details for a track in dialog 2. The task and in-progress item are cleared at
     * once on the calling thread, while the dialog swap is posted to the handler so it runs on the
     * activity's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes progress dialog 3 and removes it, so the next info request creates
                    // and prepares a fresh one.
                    removeDialog(3);

                    String title = item.title;
                    String shoutcast = "";

                    // Server details are added only when info is non-null and not the same object
                    // that ShoutcastInfo.empty() returns.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getStreamName().length() > 0) {
                            // A non-empty stream name goes under the title, separated by a blank
                            // line made of two line separators.
                            title = item.title + lineSeparator + lineSeparator + info.getStreamName();
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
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
                    // This path has no artist, album or year, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog fill the view from these fields, so they
                    // must all be set before this call.
                    showDialog(2);
                    isDifferentFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable in the secondary color; SHUFFLE keeps the drawable and
     * recolors it with the primary color, so the tint alone tells the two modes apart. Nothing
     * happens while the button isn't in the layout.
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
     * Applies a shuffle mode to both the local and the service's playlist, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows the message when it is non-empty. Menu choices
     * pass null, the shuffle button passes a toast text.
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
            // The service's list is reshuffled only when no local list exists or
            // hasSameShuffleOrder reports a different order. When both refer to one object, as
            // after onServiceConnected adopts the service's list, the local shuffle above already
            // covered it.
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
                // The stored name is what getShuffleMode returns from now on, and it overrides the
                // mode inside any playlist loaded later.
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
     * OFF shows the plain repeat drawable in the secondary color; ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one, both ending in the primary color applied after the
     * switch.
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
     * Unlike shuffle, the service gets the mode through its own setRepeatMode call rather than
     * through its playlist; the local list, icon and REPEAT_MODE preference follow.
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
     * OK and Cancel share one listener, which tells them apart by the which argument; back or a
     * touch outside goes to the cancel listener, so callers clear pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener oncancellistener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service's playlist is this screen's
     * one; in every other case the play button shows. Each button is looked up once and kept, with
     * a null lookup retried next call.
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
     * Needs a bound cache service and a non-empty file name. The path comes from the service's
     * getItemPath, and only its existence is checked.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True only for a non-null uri different from lastBadUrl. onPrepareDialog uses it to skip the
     * metadata request for that one stream uri.
     */
    private boolean isDifferentFromLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step of a sound request when WRITE_SETTINGS is not held: it stores the request, asks
     * for confirmation, and on OK opens the system page for this package with request code 50.
     * onActivityResult continues with setSoundWithPermission if the right was granted there.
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

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylistWithNewPlaylist(Playlist newPlaylist)
    {
        // Nothing changes without a bound service and a new list. A service holding no playlist
        // takes the new list directly.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.resetShuffleSeed();
                // The receivers assign the new list to this.playlist before calling here, so this
                // asks whether the service's list equals the new one. If so, the new list keeps
                // its own index and only takes the player state.
                if ( !servicePlaylist.isEqualTo( this.playlist ) )
                {
                    // If the service holds a different playlist, the method returns before
                    // setPlaylist, so that playback is left alone.
                    if ( !servicePlaylist.isSameAs( newPlaylist ) )
                    {
                        return;
                    }
                    // Keep the service's index only while the new list has the item the service
                    // is playing there. Otherwise look the playing item up in the new list, first as an
                    // item and then by uri, so the same track stays selected after a reorder or
                    // reload. -1 means it was not found.
                    int i = servicePlaylist.getCurrentIndex();
                    if ( i == -1 || !AudioItem.isSameTrack( newPlaylist.getItem( i ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            // Example: service index 2 plays uri X and the reloaded list moved X
                            // to row 5. getItem(2) no longer matches, indexOf finds 5, and row 5
                            // becomes current.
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
                    // An index that stays -1 or falls outside the new list leaves the new list's
                    // own index.
                    if ( newPlaylist.isValidIndex( i ) )
                        newPlaylist.setCurrentIndex( i );
                }
                // The new list takes the service's player state, so rows draw the state the
                // service reports.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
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
     * Colors the player controls. A tintColor of -1 means none was given, so the primary color
     * comes from the toolbar theme, or keeps its previous value if no toolbar theme resolves.
     * onCreate calls it with -1, onToolbarSwatchReady with the swatch's tint.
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

        // The secondary color starts equal to the primary one and is only derived from it when a
        // toolbar theme resolves. Shuffle and repeat start in it; their icon updates switch active
        // modes to the primary color.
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
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio when the type is 1 (ringtone). Each failure shows a long toast. The work itself
     * is handed to SetRingtoneService.
     */
    private void setTrackSound(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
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
                    // A ringtone needs a phone radio; notification and alarm sounds don't.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The chosen item, its playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, whose RINGTONE_SET or ERROR broadcast reaches
                    // SetRingtoneReceiver.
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
     * Makes a row current in the local playlist and asks the service to play it. The index changes
     * even when nothing else happens; the service is only told when the adapter returns an item
     * for that row and the service is known.
     */
    private void playTrack(int index) {
        if ( playlist != null )
            playlist.setCurrentIndex( index );
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem( index ) : null;
        if ( item != null && audioService != null )
        {
            // The service gets this screen's list first, so the TRACK_INDEX extra refers to rows
            // of this list.
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;

            audioService.setResumeEnabled( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.dalvodex.mdee.extra.TRACK_INDEX", index );
            startService( intent );
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // When the service isn't bound yet, the same play intent is used to bind; otherwise
            // the controls are redrawn at once.
            if ( !serviceBound )
            {
                serviceBinding = true;
                // serviceBinding stops onStart from issuing a second bind while this one is pending.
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
     * Maps a RingtoneManager type to its display name for the toasts of setTrackSound; any other
     * type throws IllegalArgumentException. Its callers pass only the three RingtoneManager
     * constants.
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
     * statusText changes even when the view can't be found, so the text still reaches
     * onSaveInstanceState and the no_track comparisons.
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
     * Asks the playlist manager to rebuild this screen's playlist from the track resources, with
     * SAVE_AFTER_EXPANDING set. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status reaches the receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562205.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562205_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio562205/playlist_1003241_702461_562205";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The built shell carries the same id and stored modes that onCreate gives a
        // resource-built list, and it goes into the manager's static slot before the EXPAND intent
        // is sent; the resources themselves travel as array ids.
        Audio562205_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562205_track_files);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562205_track_titles);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562205_track_descriptions);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562205_track_types);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562205_playlist.json");
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * afterwards, scrolls to the row savePlaybackState stored, and then consumes a pending
     * autoplay request if the service is known.
     */
    void refreshPlaylistView() {

        if ( recyclerView == null )
        {
            return;
        }
        if ( recyclerView.getAdapter() == null )
        {
            PlaylistAdapter playlistadapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562205);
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
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on some other playlist. Example: service paused on this list, nothing starts, so
                // a paused track of this list is never replaced.
                if ( audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist )
                {
                    playTrack( autoPlayTrack );
                }
                // Cleared even when nothing played, so the extra acts only once.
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
     * A named preferences file, unlike getPreferences, which is keyed to this activity class.
     * Shuffle and repeat modes live here, while scroll row and player state live in the
     * per-activity file.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.dalvodex.mdee.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF when absent; valueOf throws
     * IllegalArgumentException for a stored name that is no constant. The playlist and service
     * fallbacks apply only when no preferences object comes back.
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
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default and the same valueOf rule.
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
     * Stores the first fully visible row, and for a known playlist its player state and current
     * index, in the per-activity preferences. Runs in onPause and before a refresh; nothing is
     * stored while there is no layout manager.
     */
    private void savePlaybackState() {
        LinearLayoutManager linearlayoutmanager = layoutManager;
        if ( linearlayoutmanager != null )
        {
            // -1 means no row is fully visible, which is saved as row 0.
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
     * True whenever the service's playlist isSameAs this screen's one, whether or not it is
     * playing. Broadcasts, buttons and the context menu use it to decide whether service state
     * concerns this screen.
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
     * Below Android M, which has no per-app WRITE_SETTINGS grant, the right counts as held.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            return true;

        return Settings.System.canWrite( this );
    }

    /**
     * A missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        // "phone" is Context.TELEPHONY_SERVICE.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService( "phone" );
        if ( telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
            return false;

        return true;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    void startRefreshSpinner()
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

    /**
     * Also clears progressWhenReady, so a request made before the menu existed doesn't start the
     * spinner afterwards.
     */
    private void stopRefreshSpinner()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up afresh each call
     * because onStop nulls it. Without a service, or with one on another playlist, everything
     * returns to the idle look: disabled bar, 0:00 times, no_track title and no blinking.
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
                // The service's now-playing text only replaces a title that is missing or reads
                // no_track, or when the title view isn't cached, so a title already shown, such as
                // an error message, otherwise stays.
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

                // Starts the once-a-second updater while the service plays.
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed( progressUpdater, 1000L );
                }
            } else {
                seekBar.setProgress( 0 );
            }

            // The listener is installed on every call. A user drag seeks only while this screen's
            // playlist plays, but the time label follows the thumb either way.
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
     * Puts the current playlist into the manager's static slot and asks the manager to write it to
     * this screen's JSON file. The receiver ignores the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562205.PlaylistManager.action.SAVE", null, this, Audio562205_PlaylistManager.class);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562205_playlist.json");
        Audio562205_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the label visible, so it never stays hidden on an off tick.
     * Nothing happens before the label has been looked up.
     */
    void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the current list to the service from position 0. Callers reach it only when
     * shouldResumePlaying holds, which needs a non-null audioService.
     */
    protected void resumePlaybackAfterPlaylistLoaded()
    {
        audioService.setPlaylist( playlist );
        audioService.startPosition = 0;
    }

    /**
     * Negative row positions are ignored.
     */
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
     * Builds a row's context menu. The group id names the action and the item id carries the row,
     * which onContextItemSelected switches on; groups 1 to 4 also respect their enabled flags, and
     * the ringtone entry needs a phone radio.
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
            // Groups 11-19 are the offline-cache and playback actions of onContextItemSelected.
            if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                // Each entry only where it acts, by the state that the row shows.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                boolean downloaded = cache != null && cache.isCached(item.uri);
                CacheItem.CacheState state = cache != null ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
                // Queued counts as downloading, so a queued row offers cancel, when the cache
                // service is bound, and no new download.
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
            // Pause and Stop replace Play only for the row that is current in the service's
            // playlist while the service plays.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            // Restart is offered for the current row of the service's list, and only while the
            // cache service is bound, as its handler also resets stored progress.
            if (cacheService != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio562205_activity_title);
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
     * Request code 50 returns from the write-settings page. If the right is now held and a request
     * is pending, the storage step follows; otherwise the pending request is dropped.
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
     * Handles the player bar. Play hands this screen's list to the service and plays its current
     * row, or row 0 without a list; pause and stop forward the service's own actions.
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
                // When the service plays this list it changes tracks; otherwise only the local
                // current row moves and the list redraws, without starting playback.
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
                // Toggles between SEQUENTIAL and SHUFFLE, judged from the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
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
     * Runs the action of a row's context menu. The item id is the row and the group id the action,
     * as set in onCreateItemContextMenu; -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if ( i == -1 )
            return super.onContextItemSelected(menuitem);

        int groupId = menuitem.getGroupId();
        // Info: the item is stored and progress dialog 3 is shown, and onPrepareDialog starts the
        // fetch.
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
            // Sound entries go straight to the storage step when WRITE_SETTINGS is available and
            // otherwise ask for it first, carrying the menu type and row.
            case 1:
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

            // Share sends the row's formatNowPlaying text. A toast reports a missing list or item,
            // and the case then falls to the final return.
            case 4:
                if ( shareMenuEnabled ) {
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem( i );
                        if ( item != null ) {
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

            // Download and play: the play request for this row is built as a PendingIntent and
            // passed with the download, either to the bound cache service or in the
            // AUTOPLAY_INTENT extra of a DOWNLOAD intent.
            case 11:
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( i );
                    if ( item != null && item.isCacheable() && !item.trackType.isLiveStream() ) {
                        // Fresh request codes from RequestIdGenerator keep each PendingIntent
                        // distinct, since PendingIntents that differ only in extras would
                        // otherwise match an existing one.
                        int requestCode = RequestIdGenerator.next();
                        String title = item.title;
                        Intent playIntent = new Intent( "com.dalvodex.mdee.audio.action.PLAY", null, this, AudioService.class );
                        playIntent.putExtra( "com.dalvodex.mdee.extra.TRACK_INDEX", i );
                        playIntent.putExtra( "com.dalvodex.mdee.extra.PLAYER_TYPE", 0 );
                        if ( playlist != null ) {
                            playIntent.putExtra( "com.dalvodex.mdee.extra.PLAYLIST_ID", playlist.id );
                        }
                        playIntent.putExtra( "com.dalvodex.mdee.extra.PLAYLIST_MANAGER_PREFIX", Audio562205_PlaylistManager.getPrefix() );
                        if ( title != null && !title.isEmpty() ) {
                            playIntent.putExtra( "com.dalvodex.mdee.extra.TITLE", title );
                        }
                        // The manager's load intent for this screen's JSON file rides along as a
                        // second PendingIntent under PLAYLIST_LOAD_INTENT, next to the playlist id
                        // and manager prefix.
                        Intent loadIntent = Audio562205_PlaylistManager.createLoadIntent( this, "Audio562205_playlist.json" );
                        playIntent.putExtra( "com.dalvodex.mdee.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestIdGenerator.next(), loadIntent, 0 ) );
                        PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                        if ( playPendingIntent != null ) {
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

            // Download only: queued through the bound service, or sent as a DOWNLOAD intent with
            // AUTOPLAY false.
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

            // Cancelling needs the bound cache service; without it the case breaks.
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

            // Pause and stop act only on the row that is current in the service's playlist, with
            // resume turned off first.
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

            // Restart: the current row of the service's list seeks to 0, and the stored progress
            // under getCacheKey drops to 0 whenever the cache service is bound. The list redraws
            // when anything changed.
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

            // Delete goes through the bound cache service, or a DELETE intent with the uri when it
            // isn't bound.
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

        // A case that breaks without acting still reports the item as handled.
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and menu state from the bundle, then gets a
     * playlist: through the manager when the resources need expanding, built from the resources
     * otherwise, or left to a manager already busy. Theme colors are applied last.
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

        setToolbarTitle( R.string.Audio562205_activity_title );

        // The player controls live in a ViewStub, so it is inflated before the buttons are looked
        // up; a null inflate result hides the stub.
        viewstub = (ViewStub)findViewById( R.id.music_controls );
        if ( viewstub != null )
        {
            viewstub.setLayoutResource( R.layout.music_controls );
            // View.NO_ID makes the inflated layout keep its own root id.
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

        if ( bundle != null )
        {
            showingOrDuringTrackInfo = bundle.getBoolean( "ShowingTrackInfo" );

            showingTrackInfo = showingOrDuringTrackInfo;

            lastBadUrl = bundle.getString( "LastBad7Html" );
            trackInfoItem = (AudioItem) bundle.getParcelable( "GettingTrackInfo" );
            if ( trackInfoItem != null )
            {
                // An info fetch in progress counts as showing info for the load decision below,
                // but not for showingTrackInfo itself.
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
        // When the manager is neither loading nor expanding, this screen starts the work itself.
        if ( !Audio562205_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio562205_track_types, R.array.Audio562205_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // With track info showing before recreation the load passes a max age of 0;
                // otherwise it passes one day.
                if ( showingTrackInfo || showingOrDuringTrackInfo )
                {
                    loadPlaylist( 0L );
                } else
                {
                    loadPlaylist( 86400000L );
                }
            } else {
                // Not expandable: the list is built at once from the four resource arrays with the
                // stored modes, and shown immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio562205/playlist_1003241_702461_562205";

                Playlist.PlaylistExpander resourceExpander = playlistExpander.loadResources(this, R.array.Audio562205_track_files, R.array.Audio562205_track_titles, R.array.Audio562205_track_descriptions, R.array.Audio562205_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy: a fresh start recomputes the flags that a recreated
            // screen restored from the bundle, and an expansion in progress shows the spinner.
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio562205_track_types, R.array.Audio562205_track_files);
            if(Audio562205_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // The volume keys adjust music playback on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // "window" is Context.WINDOW_SERVICE.
        display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details in the inflated trackInfoView, and closing it either way clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while details load.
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
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // rebuilds it and onPrepareDialog starts a new fetch. With no task
                        // running, cancel only closes it.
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
     * Pins share as an always-shown action when enabled and keeps refresh only when
     * needRefreshAction is set, then starts a spinner requested before the menu existed.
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
                startRefreshSpinner();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearlayout);
    }

    /**
     * Stops a running details fetch and drops the item and service references before the activity
     * goes away.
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
     * Handles the options menu; handled false passes the item on to the superclass.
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
                // The scroll row is saved before the refresh so refreshPlaylistView can return to
                // it when the expanded list arrives.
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
            // Share prefers the service's now-playing text plus the uri of a URL item, then the
            // local current row through formatNowPlaying, and finally the app name.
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
            // The mode is set without a toast and handled stays false, so the superclass also
            // receives the item.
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
     * Saves scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();

        configRetained = false;
    }

    /**
     * Fills dialogs right before they show. For 2 it copies the stored texts into the view; for 3
     * it starts the details fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {

                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    String s = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textview.setText(s);
                }
                // Each of the artist, album, year, shoutcast and description rows has a heading, a
                // line and a text; all three show when the text is non-empty and are hidden
                // otherwise.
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
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                // Streams fetch server metadata unless their uri equals lastBadUrl, in which case
                // they show at once with no server data.
                if (audioitem.trackType.isLiveStream()) {
                    if (isDifferentFromLastBadUrl(audioitem.uri)) {
                        trackInfoItem = audioitem;

                        MetadataTask metadataTask = new MetadataTask(new Audio562205ShoutcastInfoListener(this, audioitem));
                        infoTask = metadataTask;
                        metadataTask.execute(audioitem.uri);
                        return;
                    }
                    showTrackInfo(audioitem, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = audioitem;
                ResultCallback trackInfoListener = new Audio562205TrackInfoCallback(this, audioitem);
                // Asset tracks are read through an asset file descriptor; other tracks by their
                // uri.
                if (audioitem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    infoTask = assetInfoTask;
                    try {
                        String uri = audioitem.uri;

                        String folder = playlist.folder;
                        // Example: folder audio and uri a.mp3 open audio/a.mp3; a null or empty
                        // folder opens the uri as given.
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(getAssets().openFd(fileName));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio562205ShowBasicTrackInfo(this, audioitem));
                        }
                        return;
                    }
                }
                DownloadInfoTask downloadInfoTask = new DownloadInfoTask(trackInfoListener);
                infoTask = downloadInfoTask;
                downloadInfoTask.execute(audioitem.uri);
                return;
            }
            // With no item to describe, Audio562205TrackInfoUnavailable is posted instead.
            if (handler != null) {
                handler.post(new Audio562205TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted;
        // An empty result array, which a cancelled request delivers, counts as denied.
        if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
        {
            granted = true;

        } else
        {
            granted = false;
        }

        // Request codes 1 to 3 are the menu types setSoundWithPermission used; a denied request
        // ends with no sound set.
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

        // Cleared after every result, including request codes this screen doesn't own.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status re-runs the expansion and a SAVED one
     * reloads the file with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable ) {
            AdHelper.resetAds();
            PlaylistStatus status = Audio562205_PlaylistManager.readStatus(this);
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
     * Writes the dialog texts, the info fetch item, status text and menu flags, all of which
     * onCreate reads back.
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
        // The description's scroll offset is captured only while dialog 2 is up; otherwise no
        // offset is written and onCreate reads 0.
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
     * Binds the audio and cache services, registers the receivers and redraws the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The local receivers are registered once per start and removed in onStop.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent creates the service through BIND_AUTO_CREATE if needed, and
        // onServiceConnected then reconciles the playlists.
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
            IntentFilter playlistFilter = new IntentFilter( "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistFilter.addAction( "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction( "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistFilter.addAction( "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistFilter.addAction( "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.ERROR" );
            playlistFilter.addCategory( "android.intent.category.DEFAULT" );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Started as well as bound, so a running download goes on after this screen unbinds.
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
        // Drawn from whatever the service already reports; if it isn't bound yet,
        // onServiceConnected redraws again.
        refreshPlaybackUi();
    }

    /**
     * The playlist is saved before the services are released, and the title and seek bar views are
     * nulled so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped while the manager is saving or expanding.
        if ( playlistExpandable && !Audio562205_PlaylistManager.isSavingOrExpanding( this ) )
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
     * -1 as primaryColor means no color; the tint is applied either way, where -1 again means
     * derive it from the toolbar theme.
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
     * Takes the manager's results: a loaded or expanded list replaces this screen's list, keeps
     * the stored modes and is reconciled with the service, while a list that failed to load is
     * expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
                // Computed before the list is replaced: true when the service is known and holds
                // either no playlist or one that isSameAs the old list. Example: service playing
                // another section's list gives false, so that playback is left alone.
                boolean shouldResumePlaying = !( Audio562205.this.audioService == null || (
                        Audio562205.this.audioService.getPlaylist() != null && !Audio562205.this.audioService
                        .getPlaylist().isSameAs( Audio562205.this.playlist )) );
                // The stored modes override those inside the loaded file.
                Playlist.RepeatMode repeatMode = Audio562205.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio562205.this.getShuffleMode();
                Playlist newPlaylist = Audio562205_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio562205.this.playlist = newPlaylist;
                    Audio562205.this.playlist.repeatMode = repeatMode;
                    Audio562205.this.playlist.shuffleMode = shuffleMode;

                    Audio562205.this.syncServicePlaylistWithNewPlaylist(Audio562205.this.playlist);

                    Audio562205.this.refreshPlaylistView();
                    Audio562205.this.updateShuffleIcon(Audio562205.this.getShuffleMode());
                    Audio562205.this.updateRepeatIcon(Audio562205.this.getRepeatMode());
                    // Only the loaded branch saves the list again right away.
                    Audio562205.this.savePlaylist();

                    if (shouldResumePlaying) {
                        Audio562205.this.resumePlaybackAfterPlaylistLoaded();
                    }

                    Audio562205.this.refreshPlaybackUi();
                    AudioService audioService = Audio562205.this.audioService;
                    if (audioService != null && Audio562205.this.isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio562205.this.blinkTimer != null) {
                        Audio562205.this.blinkTimer.start();
                    }
                }
            } else {
                // No saved list could be used, so one is built from the resources.
                if ( "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                    Audio562205.this.expandPlaylist();
                    return;
                }
                if ( "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                    boolean shouldResumePlaying = !( Audio562205.this.audioService == null || ( Audio562205.this.audioService.getPlaylist() != null && !Audio562205.this.audioService.getPlaylist().isSameAs( Audio562205.this.playlist ) ) );
                    Playlist.RepeatMode repeatMode = Audio562205.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio562205.this.getShuffleMode();
                    Playlist newPlaylist = Audio562205_PlaylistManager.getCurrentPlaylist();
                    if ( newPlaylist != null ) {
                        Audio562205.this.playlist = newPlaylist;
                        Audio562205.this.playlist.repeatMode = repeatMode;
                        Audio562205.this.playlist.shuffleMode = shuffleMode;
                        Audio562205.this.syncServicePlaylistWithNewPlaylist( Audio562205.this.playlist );

                        Audio562205.this.refreshPlaylistView();
                        Audio562205.this.updateShuffleIcon( Audio562205.this.getShuffleMode() );
                        Audio562205.this.updateRepeatIcon( Audio562205.this.getRepeatMode() );

                        if ( shouldResumePlaying ) {
                            Audio562205.this.resumePlaybackAfterPlaylistLoaded();
                        }
                    }

                    // The spinner stops even when getCurrentPlaylist returns null, so a failed
                    // hand-over never leaves it running.
                    Audio562205.this.stopRefreshSpinner();
                    return;
                }
                if ( "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
                    return;
                }
                // Only ERROR_EXPANDING has an effect, stopping the spinner; an unknown status name
                // makes valueOf throw.
                if ( "com.dalvodex.mdee.Audio562205.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                    String statusStr = intent
                            .getStringExtra( "com.dalvodex.mdee.PlaylistManager.extra.STATUS" );
                    if ( statusStr != null ) {
                        PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
                        switch ( status ) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;

                            case ERROR_EXPANDING:
                                Audio562205.this.stopRefreshSpinner();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache is brought in line with the files first; any other change only redraws.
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
     * A new task is made for each sync, as an AsyncTask instance can run only once; the previous
     * one is cancelled first.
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
     * Mirrors service broadcasts into the controls. Everything is ignored unless the service's
     * playlist is this screen's one, so another section's playback leaves this view alone.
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
            if ( !Audio562205.this.isPlayingThisPlaylist() ) {
                return;
            }
            if ( "com.dalvodex.mdee.broadcast.STATE_CHANGED".equals( action ) ) {
                stateName = intent.getStringExtra( "com.dalvodex.mdee.extra.STATE" );
                intent.getIntExtra( "com.dalvodex.mdee.extra.PLAYER_TYPE", 0 );
                // valueOf throws if the STATE extra is missing or names no PlayerState.
                playerState = AudioService.PlayerState.valueOf( stateName );

                switch ( playerState ) {
                    // Preparing already shows the pause button and resets the position before
                    // sound starts.
                    case Preparing:
                        if ( Audio562205.this.audioService != null ) {
                            Audio562205.this.setTrackTitle( Audio562205.this.audioService.getNowPlayingText() );
                        }
                        Audio562205.this.updatePlayPauseButtons( true );
                        Audio562205.this.stopBlinking();
                        if ( Audio562205.this.seekBar != null ) {
                            Audio562205.this.seekBar.setProgress( 0 );
                        }
                        Audio562205.this.setCurrentTimeText( "0:00" );
                        break;
                    case Stopped:
                        if ( Audio562205.this.seekBar == null ) {
                            Audio562205.this.seekBar = (SeekBar) Audio562205.this.findViewById( R.id.seekbar );
                        }
                        if ( Audio562205.this.seekBar != null ) {
                            Audio562205.this.seekBar.setProgress( 0 );
                        }
                        Audio562205.this.setCurrentTimeText( "0:00" );
                        Audio562205.this.updatePlayPauseButtons( false );
                        Audio562205.this.stopBlinking();

                        // The title is blanked on stop unless it reads no_track.
                        if ( ( Audio562205.this.statusText != null ) && !Audio562205.this.statusText
                                .equals( Audio562205.this.getString( R.string.no_track ) ) ) {
                            Audio562205.this.setTrackTitle( "" );
                        }
                        break;
                    case Playing:
                        Audio562205.this.refreshPlaybackUi();
                        Audio562205.this.updatePlayPauseButtons( true );
                        Audio562205.this.stopBlinking();
                        break;
                    // Paused shows play and starts the current time blinking.
                    case Paused:
                        Audio562205.this.updatePlayPauseButtons( false );
                        if ( Audio562205.this.blinkTimer != null ) {
                            Audio562205.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter;

                // Rows redraw after every state change so they reflect the new player state.
                adapter = Audio562205.this.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else if ( "com.dalvodex.mdee.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( Audio562205.this.seekBar != null ) {
                    // A missing SEEK_POSITION extra reads as 0.
                    position = intent.getIntExtra( "com.dalvodex.mdee.extra.SEEK_POSITION", 0 );
                    Audio562205.this.seekBar.setProgress( position );
                    Audio562205.this.setCurrentTimeText( TimeFormat.format( position ) );
                }

            } else if ( "com.dalvodex.mdee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                // Empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the shown title isn't no_track, matching the Stopped case above.
                nowPlayingText = intent.getStringExtra( "com.dalvodex.mdee.extra.NOW_PLAYING_TEXT" );
                if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) ) {
                    nowPlayingText = Audio562205.this.getString( R.string.no_track );
                } else {
                    if ( ( Audio562205.this.audioService != null ) && ( Audio562205.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped ) && ( Audio562205.this.statusText != null ) && !Audio562205.this.statusText
                            .equals( Audio562205.this.getString( R.string.no_track ) ) ) {
                        nowPlayingText = "";
                    }
                }

                Audio562205.this.setTrackTitle( nowPlayingText );

            } else if ( "com.dalvodex.mdee.broadcast.TRACK_CHANGED".equals( action ) ) {
            } else if ( "com.dalvodex.mdee.broadcast.ERROR".equals( action ) ) {
                // A null message leaves the title unchanged.
                errorMessage = intent.getStringExtra( "com.dalvodex.mdee.extra.ERROR_MESSAGE" );
                if ( errorMessage != null ) {
                    Audio562205.this.setTrackTitle( errorMessage );
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background pass reads the playlist and both
         * services through it.
         */
        Audio562205 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean isCacheUpdateNeeded = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadQueuedTracks = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // While another playlist plays, AudioItem.empty() is the current track. The
                    // per-item checks below also test isPlayingThisPlaylist.
                    AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentTrack);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A row flagged downloaded loses the flag when caching is off or
                                // its file is gone.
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
                                // With auto download on, queued cacheable non-stream rows are
                                // queued again; a row left in PLAYING or STREAMING that isn't the
                                // current track of this list drops to STOPPED.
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
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // leaves it unchanged and skips to the next row.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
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
                    // No AudioService: only the downloaded flag and the DOWNLOADED state are
                    // checked against the files.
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

        /**
         * Redraws the list once, and only when the pass changed something and wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean isCacheUpdateNeeded = (Boolean) obj;
            if (!isCancelled() && isCacheUpdateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
