/*
 * Drives an audio playlist screen. It binds to a playback service and a cache service, listens for
 * their local broadcasts, and keeps the track list, transport buttons, seek bar and mode
 * indicators in step with them. The playlist is built either straight from resource arrays or
 * through a separate playlist manager service, which loads, expands and saves it as a JSON file
 * and reports back with broadcasts that PlaylistManagerReceiver handles. Shuffle and repeat modes
 * live in a named preferences file, while the list scroll position and player state go to the
 * activity's own preferences. Bindings and receivers are set up in onStart and released in onStop,
 * so the service fields can be null whenever the screen is not started.
 */
package com.dalvodex.mdee;

import android.Manifest;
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
import android.text.format.DateUtils;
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
 * Besides handling the transport button clicks, the activity is the playlist adapter's item-click
 * and context-menu callback. Row taps therefore arrive in onTrackSelected, and long presses build
 * their menus in onCreateItemContextMenu.
 */
public class Audio562228 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop. That keeps each one registered at most once per
     * started period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one sync pass is tracked here. startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Both sides must use the same
     * constant, or the dialog and track info state is lost when the activity is recreated.
     */
    private static final String SHOWING_TRACK_DIALOG = "ShowingTrackInfo";
    private static final String GETTING_TRACK_DIALOG = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";


    /**
     * Key for refreshInProgress, the flag that asks onCreateOptionsMenu to expand the refresh
     * action once the menu exists.
     */
    private static final String PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Keys for needRefresh and playlistExpandable. Restoring them stops a recreated activity from
     * starting a second load while the manager is busy.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Key under which lastBadUrl is saved and restored.
     */
    private static final String LAST_BAD_URL = "LastBad7Html";

    /**
     * Content view of the track info dialog (id 2). onCreateDialog inflates it, onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen. showTrackInfo sets it, and both the
     * dialog's OK button and its cancel listener clear it; onPrepareDialog fills nothing while it
     * is false.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the info dialog. When a field is null or empty, its heading, divider line and
     * text view are hidden rather than shown blank.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is saved on recreation and reapplied by a
     * posted scrollTo once the description is laid out; showTrackInfo resets it to 0 for each new
     * dialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * Parcelable, so a recreated activity can reopen the dialog and start the lookup again in
     * onPrepareDialog.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata, asset or download info task. It is cancelled when the progress dialog
     * is cancelled and in onDestroy, and set to null when a result arrives in showTrackInfo.
     */
    TrackInfoTask loadingTask;
    /**
     * A live stream whose source equals this value is shown with plain info and no metadata
     * request. The field is volatile, so a write from one thread is visible to reads on others.
     */
    volatile String lastBadUrl;

    /**
     * Playlist shown by this screen. It is replaced by the manager's list after a load or expand,
     * and by the service's own instance when both hold the same list, so it can be the very object
     * the service plays.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. onCreateOptionsMenu sets it only when needRefresh is true and sets it
     * to null otherwise; show and hide of the refresh action go through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh that started before the menu existed. onCreateOptionsMenu then expands the
     * action, and showRefreshAction clears the flag once it could act.
     */
    private boolean refreshInProgress;
    /**
     * True when the resource track list must be expanded by the playlist manager. It gates loading
     * in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; it is removed when this is false.
     */
    private boolean needRefresh;
    /**
     * When true, the first point where both a playlist and the service are known plays track 0,
     * but only if the service is stopped or is paused on a different list.
     */
    private boolean startFromBeginning;
    private AudioCacheApi pendingConnection;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * The pending sound request, kept across permission prompts. requestCode holds the type (1
     * ringtone, 2 notification, 3 alarm) and requestArg the track index; both are -1 when nothing
     * is pending.
     */
    private int requestCode = -1;
    private int requestArg = -1;
    /**
     * Resource id of the app name. It is looked up once in onCreate and used for the fallback
     * share text.
     */
    int appNameResId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused toast, so quick mode changes replace its text instead of queueing a new
     * toast each time.
     */
    private Toast toast = null;
    /**
     * Fixed starting color for the controls until applyThemeColors assigns the theme's or the
     * toolbar swatch's text color. accentColor starts from the same value and is derived from
     * normalColor there.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is compared against the no_track string to tell
     * whether a real title is showing, and it is saved across recreation.
     */
    private String statusText;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false; onStop unbinds when either is true and
     * resets both.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Playback service taken from the binder. It is null before the first connection and after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Switches for the per-track context entries and the toolbar share action.
     * onContextItemSelected checks them again before acting, so a disabled entry does nothing even
     * if selected.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick, so the current time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that creates the activity. Track info results are posted through
     * it, so the dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();
    private static boolean defaultEnabled = true;
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    private int displayRotation = -1;
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is served by
     * whichever of refreshPlaylistView and the service connection first sees both a playlist and
     * the service, and is then reset to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, joined by commas;
     * URL items get their URI appended after a space. With no title the URI alone is used.
     * Example: title Song, no album, artist Band and year X give "Song (Band, X)". The result is
     * always wrapped in the listening_to string, even when the inner text is empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The opening parenthesis is added only when at least one part will follow, and
                // the matching close below tests the same three flags.
                if (hasAlbum || hasArtist || hasYear)
                {
                    text = title + " (";
                }
                else
                {
                    text = title;
                }

                // Album comes first and is followed by ", artist" and ", year". Without an album,
                // artist leads; a year on its own gets no leading comma.
                if (hasAlbum)
                {
                    text += album;

                    if (hasArtist)
                    {
                        text += ", " + artist;
                    }

                    if (hasYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (hasArtist)
                {
                    text += artist;

                    if (hasYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    text += year;
                }

                if (hasAlbum || hasArtist || hasYear)
                {
                    text += ")";
                }

                // URL items also carry their source, so shared text includes the link even when a
                // title exists.
                if (item.isUrl())
                {
                    text += (text.length() > 0) ? " " : "";
                    text += item.uri;
                }
            }
            else
            {
                // Without a title the URI stands alone; when there is no URI either, the text
                // stays empty.
                String source = item.uri;
                if (source != null && source.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the type and track as the pending request, then sets the sound at once if storage
     * write permission is held, or asks for it. The type doubles as the permission request code,
     * so onRequestPermissionsResult can tell the sound kind from the code and take the track from
     * requestArg.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {

        requestCode = type;
        requestArg = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            // When Android advises a rationale, the user first confirms in a dialog. OK sends the
            // permission request; Cancel, any other button or dismissal clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio562228.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                                break;

                            // Negative falls through to default, so both clear the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                requestCode = -1;
                                requestArg = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        requestCode = -1;
                        requestArg = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission already held: types 1, 2 and 3 map to ringtone, notification and alarm.
            // The pending request is cleared afterwards, and any other type only clears it.
            switch (type)
            {
                case 1:
                    setSelectedAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSelectedAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSelectedAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            requestCode = -1;
            requestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge under
     * MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562228.PlaylistManager.action.LOAD", null, this, Audio562228_PlaylistManager.class);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562228_playlist.json");
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result path of the info lookups. It clears the loading task and pending item, then on the
     * handler's thread closes the progress dialog, fills the trackInfo fields from the item and
     * any Shoutcast data, and opens the info dialog. Artist, album and year are set to empty, so
     * those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        loadingTask = null;
        gettingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcastText = "";

                    // Plain info is shown when there is no Shoutcast data, or when it is the
                    // object returned by ShoutcastInfo.empty(); that comparison is by reference.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        String mediaName = shoutcastInfo.getStreamName();
                        // A non-empty stream name goes under the title after one blank line, made
                        // from two line separators.
                        if (mediaName.length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamName();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline by serverStatus, current and unique
                        // listeners, peak, maximum and bitrate. They are separated by the platform
                        // line separator, with none after the last line.
                        shoutcastText = getString((shoutcastInfo.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;

                        shoutcastText += (getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)) + lineSeparator;

                        shoutcastText += (getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)) + lineSeparator;

                        shoutcastText += (getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)) + lineSeparator;

                        shoutcastText += (getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                    }

                    trackInfoShoutcast = shoutcastText;

                    trackInfoArtist = "";


                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a recreated dialog reapplies a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // lastBadUrl is read here with the item's source, after the dialog has been
                    // requested.
                    isDifferentFromLastBadUrl(item.uri);
                }
            });
    }

    /**
     * Tints the shuffle button. SHUFFLE gets normalColor and keeps its current drawable;
     * SEQUENTIAL and any other mode get the standard shuffle icon in accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = normalColor;
                    break;

                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
            }

            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the optional toast. The screen
     * list is shuffled first, so the service list can be compared with it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no screen playlist the service list is always reshuffled. Otherwise it is
                // reshuffled only when its order differs from the one just made, so matching lists
                // are not shuffled a second time.
                if (playlist != null ? !servicePlaylist.hasSameShuffleOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());

                // commit writes synchronously. getShuffleMode reads this key before anything else,
                // so the stored name decides the mode that later calls see.
                editor.commit();
            }
        }

        {
            if (toastMessage != null && toastMessage.length() > 0)
            {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Sets the repeat icon and tint. OFF and any unknown mode show the repeat icon in accentColor;
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending in
     * normalColor because the final setColorFilter decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, refreshes the indicator, stores the
     * mode name under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {

        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // getRepeatMode reads this key first, so the stored name wins over the playlist's
                // and the service's own modes.
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        {
            if (toastMessage != null && toastMessage.length() > 0)
            {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * separate cancel listener covers dismissal by back press or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Playing counts only when the service plays
     * this screen's list, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the cache
     * service's path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null URL never counts as different.
     */
    private boolean isDifferentFromLastBadUrl(String url)
    {
        // With lastBadUrl null, any non-null url counts as different.
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Stores the pending request, then on OK opens the system screen that grants this package the
     * write-settings permission, using request code 50. onActivityResult resumes the request if
     * the permission is then granted; every other choice clears it.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        requestCode = type;
        requestArg = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvodex.mdee"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        requestCode = -1;
                        requestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                requestCode = -1;
                requestArg = -1;
            }
        });
    }

    // Adopts the playback position of the service's playlist when it is the same list
    private void mergePlaybackState(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list. When the service has no list of its own,
        // the new list is still handed over below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetShuffleSeed();
                // If the service's list equals the screen's present list, the index step is
                // skipped and only the player state is copied. If it is not even the same list as
                // the new one, the method returns and the service is left untouched.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's stored index is trusted only while the new list has the item
                    // being played there. Otherwise the item is looked up in the new list, first as an
                    // equal item and then by source, so a track is kept even after a reload
                    // changed its position.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // A track not found keeps index -1, which is rejected here, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's player state, so its rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // The service now plays from the new list, starting at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text, and later
     * calls only change its text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses normalColor from textColor, or from the toolbar theme's base color when textColor is
     * -1. accentColor is the theme's secondary color against it. Buttons, title and times are
     * tinted normalColor; shuffle and repeat get accentColor. With -1 and no toolbar theme,
     * normalColor keeps its previous value.
     */
    private void applyThemeColors(int textColor)
    {
        int toolbarThemeId;
        if (textColor == -1)
        {
            toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                normalColor = ThemeUtils.getThemeBaseColor(ThemeUtils.obtainThemeColors(this, toolbarThemeId));
            }
        }
        else
        {
            normalColor = textColor;
        }

        // accentColor falls back to normalColor when no toolbar theme resolves.
        accentColor = normalColor;
        toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeColors(this, toolbarThemeId), normalColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(normalColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(normalColor);
        }
    }

    /**
     * Checks every precondition before handing off to SetRingtoneService. External storage must be
     * mounted, a playlist and an item at the index must exist, live streams are refused, and
     * ringtones are refused on devices without phone service. Each refusal shows a long toast,
     * most of them naming the sound type.
     */
    private void setSelectedAsSound(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dalvodex.mdee.SetRingtoneService.AUDIO_ITEM", item);

                        // The playlist folder goes along with the item, so the service can locate
                        // the track.
                        setRingtoneIntent.putExtra("com.dalvodex.mdee.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.dalvodex.mdee.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);

                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; it does nothing when the layout lacks the
     * view.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist to the index. Then, if the adapter has an item there and the service is
     * known, it gives the service the playlist, turns resume off and sends a play intent carrying
     * the index. If the service is not bound, it binds with the same intent and the connection
     * refreshes the controls; otherwise they refresh at once.
     */
    private void playTrackAt(int trackIndex)
    {

        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.dalvodex.mdee.extra.TRACK_INDEX", trackIndex);

                startService(startIntent);

                // With the cached title view gone, updateControls looks it up again and replaces
                // the title with the service's now-playing text.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName()
    {
        return "audio_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers may pass only alarm, ringtone or notification.
     */
    private String getSoundTypeName(int soundType)
    {
        int stringId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state follow the last title given.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets an empty expander, carrying this screen's id, modes and owner class, as the manager's
     * current playlist. It then asks the manager to expand it from the four track resource arrays
     * and save the result. The refresh action stays shown until PLAYLIST_EXPANDED or an expanding
     * error hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562228_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio562228/playlist_1003241_702461_562228";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The expander is set as the manager's current playlist before the service starts, so the
        // manager has it when the EXPAND intent arrives.
        Audio562228_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562228_track_files);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562228_track_titles);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562228_track_descriptions);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562228_track_types);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562228_playlist.json");
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time, and scrolls to the
     * saved listIndex (0 by default). Then, with both a playlist and the service present, it may
     * start playback: autoPlayTrack takes priority over startFromBeginning, and either one plays
     * only if the service is stopped, or paused on a different list.
     */
    void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562228);

            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from the activity's own preferences, where savePlaybackState writes it,
        // not from the named modes file.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }


        if (playlist != null && audioService != null)
        {
            // Example: autoPlayTrack 2 while the service is paused on this same list does not
            // play, but it is still reset to -1, so the request is used up either way.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {

                if (!startFromBeginning)
                {
                    return;
                }

                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent))
                {
                    playTrackAt(0);
                }
            }

            startFromBeginning = false;
        }
    }

    /**
     * On connect it stores the service, refreshes the controls and starts the time blink if this
     * list is paused. It then reconciles the lists: a service with an empty list gets this one,
     * and a service holding the same list replaces the screen's list with its own object. Pending
     * auto-play or start-from-beginning requests are served, and the indicators are set from the
     * stored modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlayerState state = audioService.getPlayerState();

                if (state == AudioService.PlayerState.Paused)
                {
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this list, from position 0 with resume off, so a later
                // play starts cleanly.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                else
                {
                    // Adopting the service's instance means the screen and the service share one
                    // index and state, and the adapter is switched to that same object.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning)
                {
                    playTrackAt(0);
                    startFromBeginning = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());


        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * This named file holds the modes; list position and player state go
     * to getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvodex.mdee.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf either returns a constant or throws
     * IllegalArgumentException for a name that matches none, so the fallback chain below
     * (playlist, then service, then OFF) runs only when the preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. As with repeat, valueOf throws on an
     * unknown name, and the playlist, service and SEQUENTIAL fallbacks apply only when the
     * preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
     * player state name and current track, to the activity's own preferences. refreshPlaylistView
     * scrolls back to listIndex. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (visible == RecyclerView.NO_POSITION)
                visible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check used throughout to decide whether service events and controls concern this
     * screen's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs an explicit user grant; earlier
     * versions always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Treats the device as having phone service unless the telephony manager reports
     * PHONE_TYPE_NONE. Without a telephony manager it assumes true.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;

        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null)
        {
            int phoneType = phoneManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Expands the refresh item into its action view when the menu exists. Otherwise it records the
     * request, so onCreateOptionsMenu expands the item later.
     */
    void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view when the item exists, and always clears the pending flag, so a
     * recreated menu will not show the refresh action again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Syncs seek bar, times, title and buttons with the service. If there is no service, or it
     * plays another list, everything resets to 0:00 and no_track and the blink stops. Otherwise
     * the bar takes the duration and position, the title is filled when none is showing, and the
     * one-second tick starts while playing. A position or duration of -1 shows 0:00.
     */
    private void updateControls()
    {
        // The seek bar is looked up on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null ||
                    !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTrackTimeBlink();

                // Rows redraw, so none of them still shows a playing state from another list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // A title that is already set, such as an error message, is kept unless none
                    // is showing or it is the no_track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second refresh, which progressRunnable keeps reposting
                        // while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek, and only while
                // this list is playing, but the time text follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            }
        }
    }

    /**
     * Hands the playlist to the manager as its current list and asks it to save to the JSON file;
     * the answer arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562228.PlaylistManager.action.SAVE", null, this, Audio562228_PlaylistManager.class);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562228_playlist.json");
        Audio562228_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * On connect it selects the shared cache file, asks for this screen's cache file to be loaded
     * if it is missing, and starts a sync pass. On disconnect it clears the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected before the load request and the sync pass, so both
            // work on it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoadIfMissing("Audio562228_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingConnection = null;
        }
    };

    /**
     * Stops the blink and leaves the time visible, since the blink may have stopped on an
     * invisible phase. It acts only after currentTimeView has been looked up.
     */
    void stopTrackTimeBlink()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time view between visible and invisible. It is started when the
     * service reports Paused and stopped by stopTrackTimeBlink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates bar and time from the service and reposts itself after 1000 ms while the service
     * plays, so the loop ends by itself once playback stops. A position of -1 is passed to the
     * bar, which clamps it to its minimum, and the time shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called on a row tap; negative indexes are ignored, and any other index goes to playTrackAt.
     */
    @Override
    public void onTrackSelected(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Builds the row menu with the track index as every item id and the action as the group id,
     * which onContextItemSelected switches on. An invalid index or a missing playlist leaves the
     * menu empty. An item without a title gets the generic header and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is left out on devices without phone service, matching the
            // refusal in setSelectedAsSound.
            if (showRingtoneItem && hasPhoneService())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19 are the offline-cache and playback actions of onContextItemSelected.
            if (item != null && item.isCacheable() && !item.trackType.isLiveStream())
            {
                // Each entry only where it acts, by the state that the row shows.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Download entries appear only when the item is neither cached nor queued or
                // downloading. Cancel needs the bound service, and delete appears only for a
                // cached item.
                boolean downloaded = cache != null && cache.isCached(item.uri);
                CacheItem.CacheState state = cache != null ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
                boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
                if (!downloaded && !downloading)
                {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
                if (audioCacheService != null && downloading)
                {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                if (downloaded)
                {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                }
            }
            // Pause and stop are offered only for the row the service is currently playing from
            // this list; every other row gets play.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) && audioService.isPlaying())
            {
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            else
            {
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            }
            // Restart is offered only when the cache service is bound and the row is the service's
            // current row in this list.
            if (audioCacheService != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
            }

        }
    }

    /**
     * Handles playback broadcasts from the service, but only while the service plays this screen's
     * list. Events for other lists are dropped before the action is looked at.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.dalvodex.mdee.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dalvodex.mdee.extra.STATE");
                intent.getIntExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state name.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    }

                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);

                        stopTrackTimeBlink();
                        break;
                    }

                    // Preparing already shows the pause button and a zeroed time, with the
                    // service's now-playing title, before audio starts.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTrackTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // Stopped resets bar, time and buttons. A real title is cleared to empty,
                    // while no_track is left in place.
                    case Stopped:

                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTrackTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    default:

                        break;
                }

                // Rows redraw after each state change, so the playing row's look follows it.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvodex.mdee.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position extra defaults to 0.
                    int newPosition = intent.getIntExtra("com.dalvodex.mdee.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormat.format(newPosition));
                }
            }
            else if ("com.dalvodex.mdee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.dalvodex.mdee.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track instead of a blank title.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // A new text arriving while stopped is blanked when a real title is already
                    // showing, matching the Stopped handling.
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.dalvodex.mdee.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvodex.mdee.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title, where updateControls keeps it until
                // the title is reset.
                String errorMessage = intent.getStringExtra("com.dalvodex.mdee.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache's loaded, status-change, downloaded, deleted and error
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A loaded cache is brought in line with the files first; any other change only redraws.
            if ("com.dalvodex.mdee.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                startCacheSync();
            }
            else if (playlistView != null && playlistView.getAdapter() != null)
            {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Restarts the cache sync. A running pass is cancelled, and its loop stops at the next
     * isCancelled check; then a new task bound to this activity starts.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvodex.mdee.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
                if ("com.dalvodex.mdee.SetRingtoneService.ERROR".equals(action))
                {
                }
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded list replaces the screen's
     * list, gets the stored modes and is merged with the service. A missing saved list triggers an
     * expansion, and an expanding error hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvodex.mdee.Audio562228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the list is replaced. The service follows the new list only if it
                // had none or was playing the old one, so playback of an unrelated list is not
                // taken over.
                final boolean serviceFollowsList = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio562228_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    // The manager's list replaces the screen's list, and the modes from
                    // preferences are applied over whatever it was saved with.
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // The merge runs before the view refresh, so rows show the service's index and
                    // state.
                    mergePlaybackState(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved straight back, while the expanded path relies on the
                    // manager's own save, requested by SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (serviceFollowsList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlayerState state = audioService.getPlayerState();

                        if (state == AudioService.PlayerState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else
                if ("com.dalvodex.mdee.Audio562228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // No saved list exists, so it is built from the resource arrays through an
                    // expansion.
                    expandPlaylist();
                }
                else
                    if ("com.dalvodex.mdee.Audio562228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        // Same follow rule as for a loaded list, decided before the replacement.
                        final boolean serviceFollowsList = (audioService != null) &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                        final Playlist.RepeatMode repeatMode = getRepeatMode();
                        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        Playlist managerPlaylist = Audio562228_PlaylistManager.getCurrentPlaylist();
                        if (managerPlaylist != null)
                        {
                            playlist = managerPlaylist;

                            playlist.repeatMode = repeatMode;

                            playlist.shuffleMode = shuffleMode;

                            mergePlaybackState(playlist);

                            refreshPlaylistView();

                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (serviceFollowsList)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        // The refresh action is hidden even when the manager returned no list.
                        hideRefreshAction();

                    }
                    else
                        if ("com.dalvodex.mdee.Audio562228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                        }
                        else
                            if ("com.dalvodex.mdee.Audio562228.PlaylistManager.broadcast.ERROR".equals(action))
                            {
                                final String status = intent.getStringExtra("com.dalvodex.mdee.PlaylistManager.extra.STATUS");
                                if (status != null)
                                {
                                    // valueOf throws on an unknown status name; only an expanding
                                    // error changes the screen.
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                                    switch (playlistStatus)
                                    {
                                        case ERROR_LOADING:
                                        case ERROR_SAVING:

                                            break;

                                        case ERROR_EXPANDING:
                                            hideRefreshAction();
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the files and with
     * playback. Downloaded flags are cleared when caching is off or the file is gone, and set when
     * a DOWNLOADED file exists. With a service, queued items are queued again under auto download,
     * stale PLAYING or STREAMING states become STOPPED, and the playing item gets STREAMING,
     * PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute.
         */
        Audio562228 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean stateChanged = false;

            // Nothing is reconciled before a playlist exists and the cache service is bound; false
            // is returned, so no redraw follows.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                return new Boolean(stateChanged);
            }

            final boolean useCache = CachePrefs.isCacheEnabled();
            final boolean autoCache = CachePrefs.isAutoDownloadEnabled();

            AudioItem playingItem;
            boolean isPlayingPlaylist;

            if (activity.audioService != null)
            {
                isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                if (isPlayingPlaylist)
                {
                    playingItem = activity.audioService.getCurrentItem();
                }
                else
                {
                    // With another list playing, each item is matched against AudioItem.empty()
                    // and isPlayingPlaylist is false, so the playback-state updates below are
                    // skipped for every row.
                    playingItem = AudioItem.empty();
                }

                int count = activity.playlist.size();

                for (int i = 0; i < count; i++)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String fromUri = item.uri;

                        boolean match = item.matches(playingItem);

                        if (activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // Flagged as downloaded but unusable, because caching is off or the
                            // file is missing: the flag is cleared.
                            if (cacheItem.downloaded)
                            {
                                if (!(useCache && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    stateChanged = true;
                                }
                            }
                            else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (useCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    stateChanged = true;
                                }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto download on, a QUEUED item that is cacheable and not live
                            // is queued again.
                            if (autoCache &&
                                    cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable())
                                {
                                    if (!item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                            }
                            else
                                if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !match))
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);

                                    stateChanged = true;
                                }

                        }

                        // Only the service's current item of this list goes on to the
                        // playback-state update.
                        if (!isPlayingPlaylist || !match)
                        {
                            continue;
                        }

                        // While playing, the state records whether the service streams the track
                        // or plays it; a paused service gives PAUSED, and a stopped one leaves the
                        // state unchanged.
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                            }

                            stateChanged = true;
                        }
                        else
                            if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);

                                stateChanged = true;
                            }
                    }
                }
            }
            else
            {
                int count = activity.playlist.size();

                for (int i = 0; i < count; i++)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String fromUri = item.uri;

                        if (activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.downloaded)
                            {
                                if (!(useCache && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    stateChanged = true;
                                }
                            }
                            else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (useCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    stateChanged = true;
                                }

                        }
                    }
                }
            }

            // The flag returned tells onPostExecute whether a single redraw of the whole list is
            // needed.
            return new Boolean(stateChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean stateChanged = (Boolean) result;

            // Redraws only when the pass changed something and the list still exists.
            if (!isCancelled() && stateChanged && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Sets up the toolbar, inflates the music controls stub, wires the buttons and creates the
     * list. It restores dialog, title and refresh state from the bundle and reads AutoPlayTrack
     * from the intent. An expandable track list is loaded through the manager, and a fixed one is
     * built from the resource arrays at once. If the manager is already busy, only the refresh
     * flags are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio562228_activity_title);

        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null)
        {
            // With View.NO_ID the inflated layout keeps the id given in its own layout file.
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            // If the stub yields no view it is hidden.
            if (musicControlsView.inflate() == null)
            {
                musicControlsView.setVisibility(View.GONE);
            }

        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses playlistView without null checks.
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Looked up only once, while the field still holds -1.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringDialog;

        if (savedInstanceState != null)
        {
            // A pending info lookup also counts as a dialog to restore, which makes loadPlaylist
            // below pass a max age of 0.
            restoringDialog = savedInstanceState.getBoolean(SHOWING_TRACK_DIALOG);
            showingTrackInfo = restoringDialog;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);

            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_DIALOG);
            if (gettingTrackItem != null)
            {
                restoringDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // A restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringDialog = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // Only when the manager is idle does this screen start a load or build the list; otherwise
        // the manager's pending result arrives by broadcast to PlaylistManagerReceiver.
        if (!Audio562228_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio562228_track_types, R.array.Audio562228_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // The max age is one day normally, and 0 when a track info dialog is being
                // restored.
                loadPlaylist((!showingTrackInfo && !restoringDialog) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Fixed list: it is built synchronously from the four resource arrays, with the
                // modes from preferences, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio562228/playlist_1003241_702461_562228";

                Playlist.PlaylistExpander trackExpander = expander.loadResources(this, R.array.Audio562228_track_files, R.array.Audio562228_track_titles, R.array.Audio562228_track_descriptions, R.array.Audio562228_track_types);

                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();

                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is computed here, since no
            // saved flags exist.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio562228_track_types, R.array.Audio562228_track_files);
                needRefresh = playlistExpandable;
            }

            // During an expansion the refresh action is shown, or recorded until the menu exists.
            if (Audio562228_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's color; onToolbarSwatchReady calls this again with the
        // swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio562228_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Play hands this list to the service and plays its current
     * index, or 0 with no list. Prev and next go to the service only while it plays this list;
     * otherwise they move the list's own index and redraw. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // The current index goes to the service as is, including -1 when nothing is
                // selected.
                startIntent.putExtra("com.dalvodex.mdee.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            }
            else
                if (id == R.id.stop)
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                }
                else
                    if (id == R.id.prev)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        }
                        else
                        {
                            // Without this list playing, prev and next only move the selection,
                            // which the next play button press uses.
                            if (playlist != null)
                            {
                                playlist.previous();

                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                    else
                        if (id == R.id.next)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                            }
                            else
                            {
                                if (playlist != null)
                                {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                        else
                            if (id == R.id.indicator_shuffle)
                            {
                                // The toggle reads the stored mode, so it stays correct after
                                // recreation even before the service connects.
                                Playlist.ShuffleMode mode = getShuffleMode();

                                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                {
                                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                }
                                else
                                {
                                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }

                            }
                            else
                                if (id == R.id.indicator_repeat)
                                {
                                    Playlist.RepeatMode mode = getRepeatMode();

                                    switch (mode)
                                    {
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

    /**
     * Inflates the menu and keeps or removes the share action. The refresh item is kept only when
     * needRefresh is true, and it is expanded at once if a refresh started before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The refresh item is found and possibly expanded before the base class handles the
        // inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the service reference; bindings and receivers are
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (loadingTask != null)
        {
            loadingTask.cancel(true);
            loadingTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text and URL when the service has a
     * track, otherwise from the list's current item, with the app name as the last fallback. The
     * shuffle items return false after acting, so the base class also sees them. The repeat items
     * act only with a playlist. Refresh saves the scroll state and expands the list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;

        switch (item.getItemId())
        {
            case R.id.share:

                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The service's text is used only when it is a real title, not the no_track
                    // placeholder.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                else
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }

                // Nothing to share: the text names the app instead.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                consumed = true;
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                consumed = true;
                break;

            case R.id.shuffle_mode_on:

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;

                break;

            case R.id.shuffle_mode_off:

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;

                break;

            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                else
                {
                    consumed = false;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                else
                {
                    consumed = false;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                else
                {
                    consumed = false;
                }

                break;

            case R.id.refresh:

                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can scroll back to it.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            default:

                consumed = false;
                break;
        }

        if (!consumed)
        {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem shuffleModeSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeSubmenu != null)
        {
            SubMenu subMenu = shuffleModeSubmenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem modeMenuItem = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    modeMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    modeMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeSubmenu != null)
        {
            SubMenu subMenu = repeatModeSubmenu.getSubMenu();
            if (subMenu != null)
            {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                MenuItem modeMenuItem = null;
                switch (repeatMode)
                {
                    case OFF:
                        modeMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        modeMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        modeMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        modeMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the track index and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1 is not a track item and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Every track entry carries its index as the item id, so -1 can only be an entry not built
        // by onCreateItemContextMenu.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();

        switch (type)
        {
            // The sound entries 1 to 3 share one path. If system settings can already be written,
            // they go on to the storage permission step; otherwise write-settings is asked for
            // first and onActivityResult resumes. The show switch is checked again first.
            case 1:
                if (!showRingtoneItem)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    setSoundWithPermission(type, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(type, trackIndex);
                }

                return true;

            case 2:
                if (!showNotificationItem)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    setSoundWithPermission(type, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(type, trackIndex);
                }

                return true;

            case 3:
                if (!showAlarmItem)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    setSoundWithPermission(type, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(type, trackIndex);
                }

                return true;

            // Share builds the text for this row's item. Without a playlist or an item only a
            // toast appears, and the case ends by falling to the final return.
            case 4:
                if (!showShareItem)
                {
                    break;
                }

                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null)
                    {
                        String shareText = getNowPlayingText(shareItem);

                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }

                break;

            // Track info remembers the item and opens the progress dialog; onPrepareDialog then
            // starts the lookup that matches the item's type.
            case 6:
                if (playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null)
                    {
                        infoItem.trackType.isLiveStream();
                        gettingTrackItem = infoItem;
                        showDialog(3);
                    }
                }

                break;

            // Download and play builds a pending play intent for this track and list, with a
            // pending intent attached that loads this playlist from its JSON file. That play
            // intent is given to the download request, through the bound cache service or, when it
            // is not bound, a started DOWNLOAD intent with autoplay on.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        // Separate request codes from RequestIdGenerator keep the two pending
                        // intents apart, since PendingIntents that differ only in their extras are
                        // matched by request code.
                        int playRequestCode = RequestIdGenerator.next();

                        final Playlist currentPlaylist = playlist;

                        final String titleString = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.dalvodex.mdee.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.dalvodex.mdee.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            autoPlayIntent.putExtra("com.dalvodex.mdee.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.dalvodex.mdee.extra.PLAYLIST_MANAGER_PREFIX", Audio562228_PlaylistManager.getActionPrefix());

                        if (titleString != null && !titleString.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.dalvodex.mdee.extra.TITLE", titleString);
                        }

                        Intent loadIntent = Audio562228_PlaylistManager.createLoadIntent(this, "Audio562228_playlist.json");
                        int loadCode = RequestIdGenerator.next();


                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
                        autoPlayIntent.putExtra("com.dalvodex.mdee.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, autoPlayIntent, 0);

                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadCacheItemIntent = new Intent("com.dalvodex.mdee.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadCacheItemIntent.putExtra("com.dalvodex.mdee.extra.FROM_URI", audioItem.uri);
                                downloadCacheItemIntent.putExtra("com.dalvodex.mdee.extra.AUTOPLAY", true);

                                downloadCacheItemIntent.putExtra("com.dalvodex.mdee.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadCacheItemIntent);

                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }

                    }
                }

                break;

            // Download only: the item is queued through the bound service, or sent as a DOWNLOAD
            // intent with autoplay off.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        final String audioUri = audioItem.uri;
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioUri);
                        }
                        else
                        {
                            Intent downloadCacheItemIntent = new Intent("com.dalvodex.mdee.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadCacheItemIntent.putExtra("com.dalvodex.mdee.extra.FROM_URI", audioItem.uri);
                            downloadCacheItemIntent.putExtra("com.dalvodex.mdee.extra.AUTOPLAY", false);

                            startService(downloadCacheItemIntent);

                        }

                        return true;
                    }
                }

                break;

            // Cancel needs the bound service; without it the case breaks to the final return.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                break;

            // Play entries take the same path as a row tap.
            case 14:
            case 15:
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause and stop act only on the row the service is currently playing from this list,
            // and turn resume off first.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentList && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);

                        return true;
                    }
                }

                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentList && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }

                break;

            // Restart: for the service's current row it seeks to 0 and also zeroes the cached
            // progress when the cache is bound. For any other row only the cached progress is
            // zeroed, which needs the cache service. Rows redraw afterwards so the progress shows.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean rebind = false;

                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentList && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getCacheKey(trackIndex), 0);
                        }

                        rebind = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getCacheKey(trackIndex), 0);
                        rebind = true;
                    }

                    if (rebind)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            // Delete removes the cached file through the bound service, or with a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent deleteCacheItemIntent = new Intent("com.dalvodex.mdee.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteCacheItemIntent.putExtra("com.dalvodex.mdee.extra.FROM_URI", audioItem.uri);
                            startService(deleteCacheItemIntent);

                            return true;
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every case that breaks, including ones that did nothing, reports the entry as handled.
        return true;
    }

    /**
     * The request code is the sound type from setSoundWithPermission. A grant sets that sound for
     * the track in requestArg, a denial does nothing, and in every case the pending request is
     * cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSelectedAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSelectedAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSelectedAsSound(requestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.requestCode = -1;
        this.requestArg = -1;
    }

    /**
     * For expandable lists, returning to the screen re-syncs with the manager: after an expansion
     * it expands again, and after a save it reloads with a one-day max age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resetAds();

            PlaylistStatus status = Audio562228_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the info dialog state with its current scroll offset, the pending lookup item, the
     * refresh flags and the title text, for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_DIALOG, gettingTrackItem);
        }

        outState.putString(LAST_BAD_URL, lastBadUrl);


        outState.putBoolean(SHOWING_TRACK_DIALOG, showingTrackInfo);

        // The scroll is read from the live view only while the dialog is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service once, registers the playback, ringtone, playlist and cache
     * receivers, starts and binds the cache service, and refreshes the controls. The receivers use
     * LocalBroadcastManager, so only broadcasts sent within this process reach them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.dalvodex.mdee.audio.action.START", null, Audio562228.this, AudioService.class);
            intent.putExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvodex.mdee.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvodex.mdee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvodex.mdee.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvodex.mdee.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvodex.mdee.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvodex.mdee.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvodex.mdee.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvodex.mdee.Audio562228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvodex.mdee.Audio562228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvodex.mdee.Audio562228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvodex.mdee.Audio562228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvodex.mdee.Audio562228.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Started as well as bound, so a running download goes on after this screen unbinds.
        if (!cacheServiceBound)
        {
            Intent cacheIntent = new Intent("com.dalvodex.mdee.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.dalvodex.mdee.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Before the connection arrives audioService may be null, which shows the reset state; the
        // connection callback refreshes again.
        updateControls();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Colors the controls bar with the header color unless that color is -1, and reapplies the
     * control tints from the body text color.
     */
    @Override
    protected void onToolbarSwatchReady(int headerBgColor, int bodyTextColor)
    {
        if (headerBgColor != -1)
        {
            toolbarColor = headerBgColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * Request 50 is the write-settings screen. If the permission is now granted, the stored
     * request goes on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (this.requestCode != -1 && this.requestArg != -1)
                {
                    setSoundWithPermission(this.requestCode, this.requestArg);
                }
            }
            else
            {
                this.requestCode = -1;
                this.requestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Mirrors onStart. It saves an expandable list unless the manager is busy saving or expanding,
     * cancels the sync task, unbinds both services, unregisters all four receivers, drops the
     * cached views and hides the refresh action.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio562228_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a binding that is active or still pending; both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // The cache service was also started in onStart, so unbinding here does not by itself stop
        // a running download.
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cleared views are looked up again on next use; a null trackTitleView also makes
        // updateControls refresh the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Dialog 2 is the track info dialog, and both its OK button and cancel clear showingTrackInfo.
     * Dialog 3 is the indeterminate progress shown while info loads; cancelling it stops the task
     * and removes the dialog, so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        switch (id)
        {
            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;

                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only when a task is running is the lookup state cleared and the dialog
                        // removed.
                        if (loadingTask != null)
                        {
                            loadingTask.cancel(true);

                            loadingTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it fills the info view from the trackInfo fields, showing each section only
     * when its text is non-empty. For dialog 3 it starts the matching lookup: Shoutcast metadata
     * for live streams, asset file info for bundled assets, or a download info task for other
     * sources.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Skipped when the dialog is no longer meant to show or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                String title;

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title = trackInfoTitle;
                    }
                    else
                    {
                        // An empty title shows the track_has_no_title string, so the title line is
                        // never blank.
                        title = getString(R.string.track_has_no_title);
                    }

                    titleTextView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                // With no pending item, a runnable posted on the handler shows that track info is
                // unavailable.
                if (gettingTrackItem != null)
                {
                    final AudioItem audioItem = gettingTrackItem;

                    if (audioItem.trackType.isLiveStream())
                    {
                        final String trackSource = audioItem.uri;

                        // A live stream whose source equals lastBadUrl skips the request and
                        // shows the plain info.
                        if (isDifferentFromLastBadUrl(trackSource))
                        {
                            // The task is stored in loadingTask before it runs, so cancelling the
                            // progress dialog can stop it.
                            gettingTrackItem = audioItem;

                            MetadataTask metadataTask = new MetadataTask(new Audio562228ShoutcastInfoListener(this, audioItem));
                            loadingTask = metadataTask;
                            metadataTask.execute(trackSource);
                        }
                        else
                        {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = audioItem;

                        ResultCallback callback = new Audio562228TrackInfoCallback(this, audioItem);

                        // Asset paths are prefixed with the playlist folder when one is set. For
                        // example, folder audio and uri a.mp3 open audio/a.mp3.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            loadingTask = assetInfoTask;
                            try
                            {
                                String path = audioItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }

                                assetInfoTask.execute(getAssets().openFd(path));

                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // basic info is posted on the handler instead.
                                e.printStackTrace();

                                loadingTask = null;
                                gettingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio562228ShowBasicTrackInfo(this, audioItem));
                                }

                            }
                        }
                        else
                        {
                            // Sources that are neither live streams nor assets are read through a
                            // download info task on the item's URI.
                            DownloadInfoTask downloadInfoTask = new DownloadInfoTask(callback);
                            loadingTask = downloadInfoTask;
                            downloadInfoTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Audio562228TrackInfoUnavailable(this));
                    }
                }

                break;

            default:
                break;
        }
    }
}
