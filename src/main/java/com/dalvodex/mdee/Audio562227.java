/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a separate AudioCacheService handling offline downloads of tracks. onCreate either builds the
 * playlist directly from resource arrays or asks Audio562227_PlaylistManager to load or expand a
 * JSON playlist file, and the result comes back as a local broadcast to PlaylistManagerReceiver.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them. Player broadcasts keep the seek bar, time labels, title
 * and play/pause buttons current, while shuffle and repeat modes are persisted in a private
 * SharedPreferences file and pushed to both the local playlist and the service's copy. A per-track
 * context menu offers track info, ringtone setting behind write-settings and storage permissions,
 * sharing, cache downloads and per-track play, pause, stop and restart.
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
import android.graphics.drawable.Drawable;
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
 * The activity is the click listener for the player control buttons and the item-click listener
 * and context-menu creator for the PlaylistAdapter rows, so each of those callbacks lands in a
 * method of this class.
 */
public class Audio562227 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuCreator {

    private static boolean sharedFlag = true;
    /**
     * Static, so every instance of this activity shares one helper; in this class it is read only
     * by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Found in onCreate from R.id.recycler and used without a null check by playTrack, the
     * receivers and refreshPlaybackUi, so those paths rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when cacheServiceConnection connects; while it is null the context-menu cache actions
     * fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * True between cacheServiceConnection connecting and onStop unbinding; onStart binds the cache
     * service again only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheConnectionState;

    /**
     * Blink phase for the paused time label: on each blinker tick the label is shown when this is
     * true, hidden when false, and the flag is then flipped.
     */
    private boolean blinkVisible = false;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path checks it for null because commands can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * True only after onServiceConnected; bindRequested is set as soon as bindService is called,
     * so the two together stop onStart and playTrack from binding twice while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Saved scroll offset of the description ScrollView inside the track info dialog, restored by
     * a posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is showing; it is saved in the instance bundle, and
     * onCreate uses it to pick a zero maximum age when loading the playlist file.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the dialog's contents, kept as fields so onPrepareDialog can fill
     * a freshly created dialog and so they survive recreation through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Track whose information is being fetched for the loading dialog; it is stored as a
     * Parcelable in the bundle, so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so cancelling the loading dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * -1 until onCreate reads the app name resource id from AppInfo.
     */
    int appNameResId = -1;
    private String statusText; // Last text shown in the now-playing title.

    /**
     * Stream URL whose status request failed; dialog preparation skips the stream-info request for
     * a URL equal to this one, and the value round-trips through the instance bundle.
     */
    volatile String lastBadUrl;

    /**
     * The playlist shown by the list; it is replaced whenever the playlist manager reports a load
     * or expand, and may be the very instance the service holds after onServiceConnected adopts
     * it.
     */
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that needs expansion; it decides whether
     * onCreate loads through the playlist manager, and whether onRestart and onStop talk to it.
     */
    private boolean playlistExpandable;
    /**
     * Only one cache sync is kept; startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * All five receiver kinds in this class are registered with this local manager, so they only
     * see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever the menu
     * removes it; startRefreshAnimation uses this to decide between expanding now and deferring.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show the refresh spinner, set when startRefreshAnimation runs before the
     * menu exists; onCreateOptionsMenu honours it and it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The four menu flags gate both adding the context-menu items and acting on them in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three constants listed.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * -1 in both fields means no ringtone request is pending; the pair carries the request across
     * the confirm dialog, the system settings screen and the permission prompt, and every exit
     * path resets it.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Sets a ringtone, notification or alarm sound once storage permission is available.
     *
     * @param type request code: 1 ringtone, 2 notification sound, 3 alarm sound
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        // Stored before any dialog so onActivityResult and onRequestPermissionsResult can resume
        // the request after the activity has been away.
        pendingRingtoneType = type;
        pendingTrackIndex = itemIndex;
        // WRITE_EXTERNAL_STORAGE is checked after canWriteSettings has already passed in the
        // caller, making this the second of two permission gates.
        int permissionCheck = ContextCompat.checkSelfPermission(Audio562227.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the confirm dialog explains the
            // need first and only OK goes on to the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio562227.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the ringtone type itself, 1, 2 or 3,
                                        // which onRequestPermissionsResult maps back to a
                                        // RingtoneManager type; for example, type 2 comes back as
                                        // TYPE_NOTIFICATION.
                                        ActivityCompat.requestPermissions(Audio562227.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the rationale drops the pending
                                        // request so a later settings return does not act on it.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the permission is requested at once; the result arrives
                // in onRequestPermissionsResult with this same code.
                ActivityCompat.requestPermissions(Audio562227.this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type /* request code */);
            }
        } else { // permission already exists, so carry on.
            // Permission is already held, so the request code is translated straight to a
            // RingtoneManager type; values other than 1 to 3 start nothing.
            switch (type) {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished synchronously here, so the pending pair is cleared to keep a
            // later permission callback from repeating it.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file; the outcome arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562227.PlaylistManager.action.LOAD",
                null, this, Audio562227_PlaylistManager.class);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562227_playlist.json");
        // onCreate passes 0 while a track info dialog or fetch is being restored and 86400000 ms,
        // one day, otherwise; onRestart also passes one day.
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows the track info dialog for the given item and optional stream info.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // Clearing these first means onSaveInstanceState stops saving a fetch in progress and the
        // loading dialog's cancel listener finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler created on the activity's thread, so the
            // dialog calls run there whatever thread delivers the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 dismisses the loading dialog and discards it, so the next
                    // showDialog(3) builds a new one.
                    removeDialog(3);
                    String trackTitle;
                    String shoutcastInfo;
                    final String lineSeparator = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by identity as the "no stream info"
                    // sentinel.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        // With a stream name the title gains two blank lines and the name; for
                        // example item "Song" and stream "Radio One" give "Song", an empty line,
                        // then "Radio One".
                        trackTitle = result.getStreamName().length() > 0
                                ? item.title + lineSeparator
                                + lineSeparator + result.getStreamName() : item.title;
                        // A nonzero serverStatus reads as online; the remaining lines list current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfo = (getString(result.serverStatus != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }
                    // These fields must be set before showDialog(2), because onPrepareDialog reads
                    // them to fill the dialog; artist, album and year are emptied so their
                    // sections are hidden.
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio562227.this.showDialog(2);

                    isDifferentFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * If the menu is not built yet, the spinner start is deferred and onCreateOptionsMenu starts
     * it when the refresh item appears.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared too, so a menu rebuilt later does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looked up lazily and cached; updatePlayPauseButtons and onCreate both fill it if it is still
     * null.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Color of the main player controls.
     */
    private int primaryColor = -536870913;

    /**
     * Color of inactive mode indicators.
     */
    private int secondaryColor = -536870913;

    /**
     * Updates shuffle mode indicator.
     *
     * @param mode manager's shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps whatever drawable the button has and tints it with primaryColor;
        // SEQUENTIAL and any other mode reset the shuffle drawable and tint it with the dimmer
        // secondaryColor.
        int col;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    col = secondaryColor;
                    break;
                case SHUFFLE:
                    col = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    col = secondaryColor;
                    break;
            }
            shuffleIndicator.setColorFilter(col, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets shuffle mode.
     * Sets shuffle indicator state to given shuffle mode.
     *
     * @param mode manager's shuffle mode
     * @param message String containing optional toast message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is shuffled first. The service's playlist is shuffled only when
        // hasSameShuffleOrder says it does not hold the same items as the local list that was just
        // shuffled.
        if (playlist != null) {
            // The mode is stored on the playlist even when it is SEQUENTIAL; only SHUFFLE reorders
            // the list.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // With no local playlist the service's list is shuffled unconditionally; with one, it
            // is shuffled only when hasSameShuffleOrder reports a difference from the list just
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioPlaylist.hasSameShuffleOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        // The mode is saved under PLAYLIST_MODE with a synchronous commit, so getSavedShuffleMode,
        // which the shuffle button toggles from, sees it on the next click.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and primaryColor; ALL_TRACKS gets the plain repeat
     * drawable and primaryColor; OFF and any other value get the plain drawable and
     * secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int col;
        Drawable icon;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    col = primaryColor;
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    col = primaryColor;
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    break;
                case OFF:
                    col = secondaryColor;
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    break;
                default:
                    col = secondaryColor;
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    break;
            }
            // The drawable and the SRC_IN tint are applied last, after the switch has chosen both.
            repeatIndicator.setImageDrawable(icon);
            repeatIndicator.setColorFilter(col, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets repeat mode.
     * Sets repeat indicator state to given repeat mode.
     *
     * @param mode manager's repeat mode
     * @param message String containing optional toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service takes the mode through its setter while the local playlist field is set
        // directly, so both copies agree before the icon and preference are updated.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Saved under REPEAT_MODE, the key getSavedRepeatMode reads when the repeat button
                // cycles to the next mode.
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Shows the Play or Pause button.
     *
     * @param playing Use Pause if true, otherwise use Play
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and it is this activity's
        // playlist; a service playing some other list leaves the play button here.
        boolean usePause = playing && isActivePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of play and pause is visible after this runs, as long as both views exist in
        // the layout.
        if (playButton != null) {
            if (usePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tests whether the given URL is different from the last one whose status page failed.
     *
     * @param url stream URL
     * @return boolean True if the URL is different from the last one whose status page failed.
     */
    private boolean isDifferentFromLastBadUrl(String url) {
        // A null URL counts as not different, so it never triggers a stream-info request; for
        // example lastBadUrl "a" and url "b" returns true, url "a" returns false.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * One Toast is reused and its text replaced, so quick messages overwrite each other rather
     * than queue up one after another.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult checks that code and resumes the request from the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Apply theme colors to the player controls.
     * @param contrastColor Control color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int contrastColor) {
        // -1 takes the base color of the theme's toolbar theme; when the theme has none,
        // primaryColor keeps its previous value.
        if (contrastColor == -1) {
            int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (id != 0) { // if theme has a toolbar color
                primaryColor = ThemeUtils.getThemeBaseColor(ThemeUtils.obtainThemeColors(this, id));
            }
        } else {
            primaryColor = contrastColor;
        }
        // The secondary color defaults to the primary and is replaced by a color derived from the
        // toolbar theme and the primary color when such a theme exists.
        secondaryColor = primaryColor;
        int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (id != 0) { // if theme has a toolbar color
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeColors(this, id), primaryColor);
        }
        // Each control is tinted only if the inflated music-controls layout contains it; play,
        // pause, prev, next, title and times get the primary color, the two mode indicators the
        // secondary one.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Registered in onStart for the cache service's LOADED, STATUS_CHANGE, DOWNLOADED, DELETED and
     * ERROR broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache is brought in line with the files first; any other change only redraws.
            if ("com.dalvodex.mdee.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * The previous task is cancelled first; its loop checks isCancelled between items and its
     * onPostExecute skips the redraw once cancelled, so only the newest run refreshes the list.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads playlist and service fields through this reference from its background
        // thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Remember which track to auto-play when service connects.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Rebuilds the list for the current playlist, restores the saved scroll position and then runs
     * any auto-play that is still waiting.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Initialize the recycler view
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls swap its playlist so the RecyclerView keeps
            // the same adapter object.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio562227));
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on a different playlist;
            // for example with autoPlayTrack 3 and the service paused on this same list nothing
            // starts, and the request is cleared either way.
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Handles player state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about some other playlist are ignored, so this screen's controls only
            // track playback of its own list.
            if (!isActivePlaylist()) {
                return;
            }
            if ("com.dalvodex.mdee.broadcast.STATE_CHANGED".equals(action)) {
                // Update the current state
                String stateName = intent.getStringExtra("com.dalvodex.mdee.extra.STATE");
                intent.getIntExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant, since
                // Enum.valueOf throws for null or any other string.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the pause button at once and zeroes the position so the
                        // new track starts from a clean display.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is cleared unless it already shows the no-track text,
                        // so that placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws everything from the service, which also sets the seek
                        // bar maximum and starts the once-a-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused blinks the time label; every other state calls stopTimeBlink so
                        // the label ends up visible.
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows draw their play state, so the whole list is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvodex.mdee.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time label are both driven from the same SEEK_POSITION
                    // value, defaulting to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dalvodex.mdee.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Show current position.
                    String timeString = TimeFormat.format(position);
                    setCurrentTime(timeString);
                }
            } else if ("com.dalvodex.mdee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvodex.mdee.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track placeholder; non-empty text is blanked
                // while the service is stopped unless the title already shows the placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // do not change title if player is stopped.
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvodex.mdee.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.dalvodex.mdee.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dalvodex.mdee.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Waits for the audio service to begin.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes from the binder's serviceRef; if that yields null,
            // refreshPlaybackUi shows the disabled state and the playlist steps below are skipped.
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Reconnecting to a paused service resumes the blinking time label that the Paused
            // broadcast would otherwise have started.
            if (audioService != null && isActivePlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            // Make sure playlist is set in AudioService.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so both share one current index and shuffle order; a
                    // different non-empty playlist in the service is left alone.
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given the local list with
                    // start position 0 and resume turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // Start selected or first track in playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons come from the saved preferences rather than from the service, so they show the
            // user's last choice.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Waits for the cache service to begin.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoadIfMissing("Audio562227_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and connection state are cleared; audioCacheService keeps its last
            // value.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * Current playback position.
     */
    private TextView currentTimeView;

    /**
     * Current track's duration.
     */
    private TextView totalTimeView;
    /**
     * Looked up again in refreshPlaybackUi and resetSeekBar and set to null in onStop, so it
     * always refers to the current layout's view.
     */
    private SeekBar seekBar;

    /**
     * Cached by setTrackTitle and deliberately reset in playTrack and onStop so the next title
     * update looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * Created when the activity is constructed, so posted runnables run on the activity's thread;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Looks the view up on first use and skips silently when the layout has no total-time label.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Selects the index in the local playlist, then hands the whole playlist to the service and
     * asks it to play that index through a started-service intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track is read through the adapter; if it returns null, nothing is sent to the
        // service, but the local current index has already changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dalvodex.mdee.extra.TRACK_INDEX", index);
            // Sending the play action through startService keeps the service running by start, not
            // only by binding, so playback outlives this screen's unbind in onStop.
            startService(serviceIntent);
            trackTitleView = null;

            // Bind so we can receive stop notification.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks the view up on first use; later calls reuse the cached label.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service plays, so one call from refreshPlaybackUi
     * keeps the seek bar moving until playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position, so the label shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeString = TimeFormat.format(position);
                    setCurrentTime(timeString);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Keep updating while the player is playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Used on stop to put the bar and label back to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the time label to have been found; it stops the timer and forces the label visible,
     * whatever phase the blink was in.
     */
    void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates seek bar, times, title and buttons from the audio service state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isActivePlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is only zeroed, and the times and title are left
                // as they were.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is set or
                    // the placeholder is showing, so a title already set from a broadcast or error
                    // stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the once-a-second updater only while playing; a paused track shows a
                    // fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh; it seeks only on user drags and
                // only when this playlist is still active, though the time label follows the drag
                // in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isActivePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Reached only in the active case, where audioService is known to be non-null.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Disabled state for no service or another playlist: controls reset to zero, play
            // button shown, blinking stopped and the rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onTrackSelected(final int index) {
        // A negative index from the adapter means no row, so nothing is played.
        if (index < 0) {
            return;
        }

        playTrack(index);
        Audio562227.getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles context menu item selections.
     *
     * @param item indicates which context menu option was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action.
        // onCreateItemContextMenu adds items as add(action, index, ...), and the two must stay in step.
        // An id of -1 goes to the superclass.
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean actionHandled = true;
        switch (item.getGroupId()) {
            // Track info: remembers the item and shows the loading dialog, whose onPrepareDialog
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 set a ringtone, notification or alarm sound; write-settings access is
            // checked first and the storage permission inside setRingtoneWithPermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // Shares plain text built from the item's title, artist, album, year and URL; toasts
            // report a missing item or playlist and no share is started.
            case 4:
                if (shareMenuEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Download and play: only for cacheable, non-live items; the cache service gets a
            // PendingIntent it can fire to start playback of this index once the download ends.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestIdGenerator, so
                        // Android does not treat the play and reload intents as the same
                        // PendingIntent.
                        int requestCode = RequestIdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.dalvodex.mdee.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvodex.mdee.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvodex.mdee.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvodex.mdee.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio562227_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvodex.mdee.extra.TITLE", trackTitle);
                        }

                        // Create playlist intent.
                        Intent loadIntent = Audio562227_PlaylistManager.createLoadIntent(this,
                                "Audio562227_playlist.json");
                        // A nested PendingIntent to reload the playlist file is packed in, for the
                        // player to use when this activity is not around.
                        playIntent.putExtra("com.dalvodex.mdee.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0); // flags
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same URI and auto-play intent are sent as extras to a
                            // newly started service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvodex.mdee.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvodex.mdee.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dalvodex.mdee.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvodex.mdee.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            Audio562227.getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: queues the item without auto-play, again for cacheable, non-live
            // items only.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvodex.mdee.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvodex.mdee.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dalvodex.mdee.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancel works only through the bound cache service; without it the selection does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play groups simply play the row; the context menu adds group 14.
            case 14:
            case 15:
                playTrack(itemIndex);
                Audio562227.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the service's current track in the same
            // playlist, so selecting them on another row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean canPauseTrack = (playlist.isSameAs(audioPlaylist) &&
                            playlist.isCurrentIndex(itemIndex));
                    if (canPauseTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean canStopTrack = (playlist.isSameAs(audioPlaylist) &&
                            playlist.isCurrentIndex(itemIndex));
                    if (canStopTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restart seeks the current track to 0 and clears its cached progress; for any other
            // row only the cached progress is cleared, and that requires the bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean canResetTrack = (playlist.isSameAs(audioPlaylist) &&
                            playlist.isCurrentIndex(itemIndex));
                    if (canResetTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getCacheKey(itemIndex), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getCacheKey(itemIndex), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded file through the bound service, or by starting the service
            // with a DELETE action when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvodex.mdee.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvodex.mdee.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Unknown groups, including the superclass's own menu items, fall through to the
            // superclass.
            default:
                actionHandled = false;
                break;
        }
        if (actionHandled) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Fills in the context menu content for a selected track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null) {
            return;
        }
        // An invalid index leaves the menu empty rather than offering actions for a missing row.
        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);

            // Display track info
            contextMenu.add(6,
                    index, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that report telephony; notification and
        // alarm entries need only their flags.
        if (ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Groups 11-19 are the offline-cache and playback actions of onContextItemSelected.
        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
            // Each entry only where it acts, by the state that the row shows.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // The cache map is read through a static call rather than the bound audioCacheService
            // field, so this lookup does not depend on cacheBound.
            boolean downloaded = cache != null && cache.isCached(audioItem.uri);
            CacheItem.CacheState state = cache != null ? cache.getState(audioItem.uri) : CacheItem.CacheState.NONE;
            boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
            // An item not downloaded and not queued or downloading gets both download entries; an
            // item in progress gets cancel, which also needs the bound service; a downloaded one
            // gets delete.
            if (!downloaded && !downloading) {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null && downloading) {
                contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            if (downloaded) {
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
        // A row that is the service's current, playing track gets pause and stop; any other row
        // gets play.
        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) && audioService.isPlaying()) {
            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
        } else {
            contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        // Restart is offered for the service's current track when both services are bound, whether
        // it is playing or paused.
        if (audioCacheService != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            contextMenu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Returns the analytics event name.
     */
    private static String getAnalyticsEventName() {
        return "audio_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio562227_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the string argument shown.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; access is
        // checked again instead of trusting the result code, and a granted request moves on to the
        // storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Write access still refused, so the pending request is dropped.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player control buttons.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this playlist and its current index, or 0 when there is
                // no playlist, and starts from position 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.dalvodex.mdee.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                Audio562227.getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            // isActivePlaylist guarantees audioService is non-null here, so the service action can
            // be built safely.
            if (isActivePlaylist()) {
                Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev);
            } else if (playlist != null) {
                // Without active playback the local index moves and the rows are redrawn, with no
                // audio started.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio562227.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isActivePlaylist()) {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio562227.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles from the saved mode: SEQUENTIAL turns shuffle on, and any other mode
            // turns it off.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            switch (mode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The order matters: controls and list are set up before the playlist is built, because
     * refreshPlaylistView and the theme colors look those views up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Customize toolbar components
        setToolbarTitle(R.string.Audio562227_activity_title);

        // Inflate music controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the player controls layout into the stub; a failed inflate hides the stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Configure the music control buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once and kept; share texts use it to fall back to the app name.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean handlePendingTrackItem = false;

        // Get track info bundle if it exists
        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState and must stay in step with it; a saved pending
            // item means a track info fetch was interrupted.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                handlePendingTrackItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once so the panel does not flash empty before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // The playlist manager is asked to load only when it is not already loading or expanding;
        // if it is busy, its broadcast will deliver the playlist later.
        if (!Audio562227_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio562227_track_types, R.array.Audio562227_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring a track info dialog or fetch passes a maximum age of 0; otherwise
                // 86400000 ms, one day, is passed.
                loadPlaylist(!showingTrackInfo && !handlePendingTrackItem ?
                        86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with saved modes and this class as owner, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio562227/playlist_1003241_702461_562227";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.loadResources(this,
                        R.array.Audio562227_track_files,
                        R.array.Audio562227_track_titles,
                        R.array.Audio562227_track_descriptions,
                        R.array.Audio562227_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else { // Playlist file manager busy.
            // On a fresh start the refresh action follows expandability; after recreation the
            // restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio562227_track_types, R.array.Audio562227_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand in progress shows the spinner, not a plain load.
            if (Audio562227_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream type to match what is used in playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the content ad container of this layout.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display device rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored only; it stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }
        // Called last so the inflated controls exist to be tinted.
        applyThemeColors(-1);
    }


    @Override
    protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
        // -1 means no swatch color. tintColor is passed through as is, so -1 there also falls back
        // to the theme.
        if (primaryColor != -1) {
            // Stored and painted onto the music controls panel, if the layout has one.
            toolbarColor = primaryColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the loading spinner; other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 2: // track info dialog
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running only closes the spinner; with a task it
                        // is cancelled and the dialog removed so it is rebuilt fresh next time.
                        if (trackInfoTask != null) {
                            // Cancel the task if it is still running when the dialog is canceled.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return loadingDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the toolbar when showShareAction is set; the refresh item is
     * kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure share option.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Configure refresh option.
        if (needRefreshAction) {
            // Capturing the item here lets a spinner requested before the menu existed start now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes later startRefreshAnimation calls defer instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch so its result cannot reach a destroyed activity, and
        // drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu: share, refresh, stop, repeat and shuffle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(Audio562227.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before the expand because the new playlist's
            // refreshPlaylistView scrolls back to it.
            saveListPosition();
            expandPlaylist();
            Audio562227.getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
            handled = true;
        } else if (id == R.id.share) {
            String trackName = "";

            // If track is playing, share its name.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    trackName = getString(R.string.listening_to, nowPlaying);
                }
                // Append playing track URL.
                AudioItem streamedTrack = audioService.getCurrentItem();
                if (streamedTrack != null && streamedTrack.isUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += streamedTrack.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackName = buildListeningText(playlist.getCurrentItem());
            }

            // With nothing to describe, the share text names the app instead.
            if (trackName.length() == 0) {
                trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(share);
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_all) {
            // Repeat items act only when a playlist exists; otherwise they stay unhandled and go
            // to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }

        // pass action to Andromo code
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position, player state and current track even if the
        // process is ended later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Prepare track info dialog boxes.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textControl = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textControl != null) {
                // An empty or missing title shows the track_has_no_title text instead.
                String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                textControl.setText(text);
            }

            // artist
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream info and description each have a heading, a divider line
            // and a text view; all three show only when the text is non-empty and are hidden
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // album
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // year
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // shoutcast
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // description
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Set the scrollview scroll position to the same as last time.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the ScrollView has laid out the
                        // new text, otherwise scrollTo would clamp against the old content.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Start track info task here.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams try the stream status request; anything else reads tags from an
                // asset or downloads them.
                if (item.trackType.isLiveStream()) {
                    // When isDifferentFromLastBadUrl rejects the uri (null, or equal to
                    // lastBadUrl), no request is made and the dialog shows the item without
                    // stream info.
                    if (isDifferentFromLastBadUrl(item.uri)) {
                        // The request's listener receives the result and hands it on;
                        // showTrackInfo clears the pending item when it runs.
                        pendingTrackItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio562227ShoutcastInfoListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }
                    // A URL equal to the last failed one, or null, goes straight to the dialog
                    // with the empty stream info.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackItem = item;
                ResultCallback listener = new Audio562227TrackInfoCallback(this, item);

                // If the file is asset based, read the local asset instead.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        // Assets are looked up under the playlist folder when one is set; for
                        // example folder music and uri a.mp3 read music/a.mp3, and an empty folder
                        // reads a.mp3.
                        String prefix = playlist.folder;
                        String assetPath = prefix != null && !"".equals(prefix) ? prefix + "/" + path : path;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio562227ShowBasicTrackInfo(this, item));
                        }
                        return;
                    }
                }
                DownloadInfoTask downloadTask = new DownloadInfoTask(listener);
                trackInfoTask = downloadTask;
                downloadTask.execute(item.uri);
                return;
            }
            // No pending item after recreation or cancel, so the unavailable message is posted
            // instead of a fetch.
            if (handler != null) {
                handler.post(new Audio562227TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Marks the checked shuffle and repeat entries from the saved preferences each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Select the correct shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu modeMenu = shuffleMenu.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int checkedId = R.id.shuffle_mode_on;
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = modeMenu.findItem(checkedId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Select the correct repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu modeMenu = repeatMenu.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Repeat OFF, or any unlisted mode, checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = modeMenu.findItem(checkedId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes by setRingtoneWithPermission;
        // each starts the matching RingtoneManager type for the pending track index.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is reset after every result, granted or not, including codes handled by
        // the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks playlist refresh status.
     * Refreshes the playlist file if it has expired.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: a saved status reloads the file with
        // a one-day maximum age, an expanded status expands again, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resetAds();
            PlaylistStatus status = Audio562227_PlaylistManager.readStatus(Audio562227.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean configChanging;
    private int toolbarColor;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that the configuration is changing
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores current list position and player state.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no completely visible row, for example on an empty list, row 0 is saved.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // Player state and current track are saved only when a playlist exists.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved so onCreate can tell an info fetch was under way.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already requested by playTrack, but not yet connected,
        // is not repeated.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.dalvodex.mdee.audio.action.START",
                        null, this, AudioService.class);
                serviceIntent.putExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Receivers are null after onStop, so each start registers a fresh one and each stop
        // removes it, keeping registration and removal paired.
        if (audioServiceReceiver == null) {
            IntentFilter stateChangeFilter = new IntentFilter("com.dalvodex.mdee.broadcast.STATE_CHANGED");
            stateChangeFilter.addAction("com.dalvodex.mdee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangeFilter.addAction("com.dalvodex.mdee.broadcast.POSITION_CHANGED");
            stateChangeFilter.addAction("com.dalvodex.mdee.broadcast.TRACK_CHANGED");
            stateChangeFilter.addAction("com.dalvodex.mdee.broadcast.ERROR");
            stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateChangeFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvodex.mdee.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvodex.mdee.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvodex.mdee.Audio562227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvodex.mdee.Audio562227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvodex.mdee.Audio562227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvodex.mdee.Audio562227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvodex.mdee.Audio562227.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Started as well as bound, so a running download goes on after this screen unbinds.
        if (!cacheBound) {
            // Starting the cache service as well as binding it keeps it alive after onStop
            // unbinds.
            Intent cacheIntent = new Intent("com.dalvodex.mdee.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dalvodex.mdee.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Runs before the service connects, so the first draw is the disabled state, and
        // onServiceConnected redraws it.
        refreshPlaybackUi();
    }

    /**
     * Unregisters broadcast receivers and unbinds service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio562227_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear cached views.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows media title in the now-playing panel.
     */
    private void setTrackTitle(String title) {
        // The text is stored even when no title view exists, so it is saved in the bundle and
        // compared by the receivers.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the set-ringtone service.
     * @param itemIndex The zero-based index of the track in the current playlist to set.
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        // Needs mounted external storage; without it a toast names the ringtone type and nothing
        // else happens.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, which ends in the could-not-get-item toast.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                // Live streams cannot be set, and a device without telephony refuses the ringtone
                // type but still accepts notification and alarm sounds.
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Start the set ringtone service.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.dalvodex.mdee.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.dalvodex.mdee.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.dalvodex.mdee.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the two set-ringtone results; neither leads to any action in this
     * activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.mdee.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.dalvodex.mdee.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Moves the audio service to the given playlist, keeping its current track and state.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Both the service and the new playlist must exist; if the service has no playlist, the
        // new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.resetShuffleSeed();
                // Called after the playlist field already points at the new list, so this compares
                // the service's list with the new one; when they are equal no index work is
                // needed.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left untouched.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int audioServiceIndex = audioPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the new list has the item the
                    // service reports as current there. A -1 index, or a mismatch, forces a lookup in
                    // the new list.
                    if (audioServiceIndex == -1
                            || !AudioItem.isSameTrack(newPlaylist.getItem(audioServiceIndex), audioService.getCurrentItem())) {
                        // Select service's current track.
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            // The track is found by item, then by URI; for example if the service
                            // is on index 4 and the new list has a track inserted before it, the
                            // lookup returns 5.
                            audioServiceIndex = newPlaylist.indexOf(serviceTrack);
                            if (audioServiceIndex == -1) {
                                // use path to find index
                                audioServiceIndex = newPlaylist.indexOf(serviceTrack.uri);
                            }
                        } else {
                            audioServiceIndex = -1;
                        }
                    }

                    // Change track without changing player state.
                    if (newPlaylist.isValidIndex(audioServiceIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceIndex);
                    }
                }
                // Copy player state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles playlist retrieval and saving.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.mdee.Audio562227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playlistPlaying = true;
                // playlistPlaying is taken before the swap: true when the service exists and
                // either has no playlist or holds the same one as the old local list.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistPlaying = false;
                }

                // Read preferences
                Playlist.RepeatMode activeRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode activeShuffleMode = getSavedShuffleMode();

                // The loaded playlist is read from the manager's static holder, not from the
                // intent.
                Playlist currentPlaylist = Audio562227_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // Keep current state while swapping playlists.
                    playlist.repeatMode = activeRepeatMode;
                    playlist.shuffleMode = activeShuffleMode;

                    syncPlaylistWithService(playlist);

                    // Refresh views
                    refreshPlaylistView();

                    // Display active shuffle and repeat modes.
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Saved at once so the manager's file holds the modes and state just applied.
                    savePlaylist();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refresh player buttons and seek bar.
                    refreshPlaybackUi();
                    if (audioService != null && isActivePlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.dalvodex.mdee.Audio562227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file is rebuilt by expanding from the track resources.
                expandPlaylist();
            } else if ("com.dalvodex.mdee.Audio562227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistPlaying = false;
                }

                // Read preferences
                Playlist.RepeatMode activeRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode activeShuffleMode = getSavedShuffleMode();

                Playlist currentPlaylist = Audio562227_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // Keep current state while swapping playlists.
                    playlist.repeatMode = activeRepeatMode;
                    playlist.shuffleMode = activeShuffleMode;

                    syncPlaylistWithService(playlist);

                    // Refresh views
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Unlike the load case, no save is started here, because the expand request
                    // already asked the manager to save after expanding.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hide refresh indicator.
                stopRefreshAnimation();
            } else if (!"com.dalvodex.mdee.Audio562227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvodex.mdee.Audio562227.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For ERROR broadcasts, only a failed expand affects the screen by stopping the
                // spinner; load and save errors are ignored.
                String status = intent.getStringExtra("com.dalvodex.mdee.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gets the current repeat mode.
     *
     * @return RepeatMode Repeat mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf requires the stored string to be a RepeatMode constant name, as
            // setRepeatMode writes it.
            mode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (mode == null) {
            if (playlist != null) { // try local field
                return playlist.repeatMode;
            } // try field in service
            else if (audioService != null) {
                return audioService.getRepeatMode();
            } else { // just return the default
                return Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the current shuffle mode.
     *
     * @return ShuffleMode Shuffle mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same order as the repeat lookup, defaulting to SEQUENTIAL; the stored string must be a
        // ShuffleMode name.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String playlistModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistModeStr);
        }
        if (mode == null) {
            if (playlist != null) { // try local field
                return playlist.shuffleMode;
            } else if (audioService != null) { // try field in service
                return audioService.getShuffleMode();
            } else { // just return the default
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A named preferences file for modes, separate from the activity preferences that hold the
     * list position.
     */
    private SharedPreferences getAudioPreferences() {
        final String filename = "com.dalvodex.mdee.AudioActivity";
        return this.getSharedPreferences(filename, Context.MODE_PRIVATE);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562227.PlaylistManager.action.SAVE",
                null, this, Audio562227_PlaylistManager.class);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562227_playlist.json");
        // The playlist is handed to the manager's static holder before the SAVE request is sent,
        // so the service has it when the intent is handled.
        Audio562227_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562227.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio562227_PlaylistManager.class);
        // An empty expander with the saved modes becomes the manager's current playlist, and the
        // resource array ids in the intent tell the manager what to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio562227/playlist_1003241_702461_562227";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio562227_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio562227_track_files);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio562227_track_titles);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio562227_track_descriptions);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio562227_track_types);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME",
                "Audio562227_playlist.json");
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The request is sent before the spinner starts; PLAYLIST_EXPANDED or an expand error
        // stops the spinner again.
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Check whether device has telephony capability.
     */
    private boolean hasTelephony() {
        // A missing telephony service counts as having telephony; otherwise any phone type but
        // PHONE_TYPE_NONE does.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 there is no separate write-settings permission, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isActivePlaylist() {
        // True only when the service exists and plays a playlist that isSameAs this activity's
        // list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio562227 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheListUpdated = false;
            // Nothing is checked without a playlist and a bound cache service; the result is then
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CachePrefs.isCacheEnabled();
                boolean isQueueingEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem streamedTrack;
                    // For another playlist the streamed track is AudioItem.empty(), so no row
                    // counts as streaming.
                    if (isSamePlaylist) {
                        streamedTrack = activity.audioService.getCurrentItem();
                    } else {
                        streamedTrack = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;

                            // For another playlist the item is compared with AudioItem.empty(), so
                            // no entry counts as streaming.
                            boolean streaming = playlistItem.matches(streamedTrack);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // A downloaded flag is kept only if the cache is enabled and the
                                // file exists; for example a flagged item whose file was removed
                                // has its flag cleared.
                                if (item.downloaded) {
                                    boolean isDownloaded = (isCacheEnabled &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cacheListUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Repair state to NONE if the downloaded file is missing.
                                    boolean isDownloaded = (isCacheEnabled &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheListUpdated = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued items are queued again with the
                                // service, so a queue interrupted earlier resumes.
                                if (isQueueingEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !streaming)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    cacheListUpdated = true;
                                }
                            }
                            // Add state flags for selected item.
                            if (isSamePlaylist && streaming) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // The current track in a state that is neither playing nor
                                    // paused keeps its cache state and the loop moves on.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, playState);
                                cacheListUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no play states are
                    // changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    boolean isDownloaded = (isCacheEnabled &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cacheListUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Repair state to NONE if the downloaded file is missing.
                                    boolean isDownloaded = (isCacheEnabled &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheListUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            return cacheListUpdated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for a task that was not cancelled and that changed
            // something.
            Boolean cacheListUpdated = (Boolean) result;
            if (!isCancelled() && cacheListUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds text string associated with audio item.
     *
     * @return String with title and optional artist, album and year info.
     */
    private String buildListeningText(AudioItem item) {
        String audioItemName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // After the title, add artist, album and year if available.
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistName;
                        if (hasAlbum) {
                            title += ", " + albumName;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += albumName;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isUrl()) {
                    audioItemName = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    audioItemName = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                audioItemName = item.uri;
            }
        }
        return getString(R.string.listening_to, audioItemName);
    }
}
