/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and drives three services:
 * AudioService plays tracks, AudioCacheService downloads them for offline use, and
 * Audio562244_PlaylistManager loads, expands and saves the playlist as Audio562244_playlist.json.
 * onCreate builds the playlist from resource arrays or asks the manager for it, and onStart binds
 * both services and registers local broadcast receivers. The service connections and receivers
 * then keep the transport controls, list rows and cache states in step with playback. Shuffle and
 * repeat modes live in SharedPreferences and are copied into both this screen's playlist and the
 * service's one. Row context menus chain runtime permissions to set ringtones, share, show track
 * info dialogs and manage downloads, and onStop saves an expandable playlist, unbinds and
 * unregisters.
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
import android.content.res.AssetFileDescriptor;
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

public class Audio562244 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * -1 until onCreate resolves it through AppInfo; the resolved id puts the app name into the
     * fallback share text.
     */
    int appNameResId = -1;
    /**
     * Ringtone request waiting on a permission: 1, 2 or 3 as in checkStoragePermission, or -1 when
     * none is pending. It is set before any dialog or system prompt appears, so onActivityResult
     * and onRequestPermissionsResult can resume the request, and every path that ends the request
     * puts it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row that the pending ringtone request applies to, kept and reset together with
     * permissionRequestCode; -1 fails isValidIndex in setRingtone, which then shows an error
     * toast.
     */
    private int permissionTrackIndex = -1;
    /**
     * Foreground color from the toolbar swatch, painted as the background of the music controls
     * bar.
     */
    private int toolbarColor;

    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast kept for reuse, so quick taps on shuffle or repeat replace the shown message
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white and applyToolbarColors replaces them.
     * activeColor tints the transport controls and the indicators that are on, inactiveColor the
     * indicators that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is issued; onStart and playTrack test them to avoid a second bind, and onStop
     * unbinds when either is set so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * Next visibility of the current time text; blinkHelper flips it on each tick while playback
     * is paused.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private View trackInfoView;
    TrackInfoTask infoTask;
    /**
     * URL that isDifferentFromLastBadUrl compares against; a live stream with this URL gets an
     * empty info dialog without a metadata fetch. Saved and restored with the instance state, and
     * volatile so a write from any thread is seen by the main thread.
     */
    volatile String lastBadUrl;
    /**
     * When true, track 0 is played once both the playlist and the bound service are ready;
     * onCreate sets it false, and refreshList and onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * True when the track arrays need expanding, in which case the playlist comes from the
     * playlist manager service by load, expand and save instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is up; restored after recreation and set false when
     * that dialog is dismissed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Records a refresh-animation request made before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it finds this set.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Row to auto-play taken from the AutoPlayTrack extra, -1 for none; one attempt in refreshList
     * or onServiceConnected consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the activity retains a non-configuration instance, cleared on every onPause.
     */
    private boolean retainingConfig;
    /**
     * Vertical scroll of the track info dialog, saved with the instance state and reapplied by a
     * posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; compared against the no_track string to decide when to replace the
     * title.
     */
    private String statusText;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Text shown by the track info dialog; a null or empty field hides its section in
     * onPrepareDialog. All of these are saved and restored across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3); non-null means a fetch
     * is pending, which onCreate treats as a dialog to restore.
     */
    AudioItem trackInfoItem;

    /**
     * Bound cache service and its state: cacheBound guards unbinding in onStop, and cacheTask is
     * the single running CacheSyncTask.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi serviceHandle;
    private CacheSyncTask cacheTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread; track info results use it to reach the UI.
     */
    private final Handler handler =  new Handler();

    /**
     * Picks the control colors and tints the music controls. A dominantColor of -1 means none was
     * found, so activeColor falls back to the base color of the toolbar_theme attribute, and stays
     * as it was if that theme id resolves to 0. inactiveColor is then derived from activeColor
     * through the same theme. Each view lookup may return null when the controls layout lacks that
     * view, so each one is checked.
     */
    private void applyToolbarColors(int dominantColor) {
        if (dominantColor != -1) {
            activeColor = dominantColor;
        } else {
            int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getThemeBaseColor(ThemeUtils.obtainThemeColors(this, resId));
            }
        }
        // Without a toolbar theme the indicators that are off share activeColor, so off and on
        // look alike.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeColors(this, resId), activeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in inactiveColor here; updateShuffleIndicator and
        // updateRepeatIndicator later recolor them by mode.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * A foregroundColor of -1 means the swatch has none, so the controls bar keeps its layout
     * background. The swatch background color becomes the control tint, so the controls stand out
     * against a bar painted in the foreground color.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(backgroundColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio562244_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; canWriteSettings reads the
     * grant directly. If it was granted and a ringtone request is still pending, the storage check
     * continues with the same code and row; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    checkStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the bound service holds a playlist that isSameAs this screen's one; false
     * while unbound or before a playlist exists. Most controls and broadcasts act only when this
     * holds.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts; any other type throws
     * IllegalArgumentException, and callers here pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:  {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * Reports false only when a telephony manager exists and returns PHONE_TYPE_NONE; a missing
     * telephony manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * First step of a ringtone request when the app may not write system settings. The pending
     * code and row are stored before the dialog so onActivityResult can resume; OK opens the
     * system write-settings screen for this package under request code 50, while Cancel, any other
     * button or cancelling the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvodex.mdee"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so only newer
     * releases ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void checkStoragePermission(final int requestCode, final int position) {
        // Stored before any prompt, since the grant arrives later in onRequestPermissionsResult,
        // which reads the row from here. Three outcomes follow: not granted with a rationale due
        // shows an explanation and asks from its OK button; not granted without a rationale asks
        // the system at once; already granted sets the sound now and clears the pending request.
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Asks with the stored code, so the result routes to the
                                        // matching case of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio562244.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // An unknown code sets nothing but still clears the pending request.
            switch (requestCode) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                }
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Validates in order before handing off: external storage mounted, a playlist, a valid row
     * with an item, not a live stream, and phone service when the type is the ringtone. Each
     * failure shows a toast and stops. On success the item, the playlist folder and the type go to
     * SetRingtoneService, whose outcome comes back as a local broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // can still be set without it.
                    if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvodex.mdee.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvodex.mdee.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvodex.mdee.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One click handler serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back or an outside tap, where no button fires.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 are this screen's storage requests; on a grant the sound is set for the stored
     * row. An empty grantResults array, as delivered when the request is interrupted, or a denial
     * sets nothing. Other codes go to the superclass, and the pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the shuffle mode on its button: SEQUENTIAL sets the shuffle icon in inactiveColor,
     * SHUFFLE keeps the icon and tints it activeColor, and any other mode sets the icon in
     * inactiveColor and returns early. A missing button leaves nothing to update.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    shuffleColor = activeColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat mode: OFF is the repeat icon in inactiveColor, ONE_TRACK the repeat-one
     * icon and ALL_TRACKS the repeat icon, both ending in activeColor because the SRC_IN filter
     * after the switch replaces any earlier filter. Other modes fall back to the repeat icon in
     * inactiveColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator  = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist, the service's playlist, the button and the
     * PLAYLIST_MODE preference, then optionally shows a toast. Choosing SHUFFLE reshuffles the
     * screen's playlist on each call.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skipped when the service's list already has the same shuffle order as the
                // screen's, so a shared order is not replaced; with no screen playlist the
                // service's list is reshuffled.
                if (playlist == null || !servicePlaylist.hasSameShuffleOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit stores the name synchronously; getShuffleMode returns this stored name
                // from now on.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Options menu calls pass null, so only button taps show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same flow as setShuffleMode for the repeat mode: the service first, then the screen's
     * playlist, the indicator and the REPEAT_MODE preference.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One private file holds the shuffle and repeat modes. List position and player state go to
     * getPreferences instead, a separate file for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvodex.mdee.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Null or empty messages show nothing; otherwise the kept toast gets the new text and is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Handles the buttons that onCreate registers on the controls bar, dispatching on view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service and starts at the playlist's
                // current row, or row 0 without a playlist. Nothing happens before the service is
                // bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvodex.mdee.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track itself. Otherwise only
                // the screen's cursor moves and the rows redraw so the highlight follows; nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                }
            }
        }
    }

    /**
     * Reads the persisted mode first, defaulting to OFF when nothing is stored. valueOf returns a
     * constant or throws IllegalArgumentException for a stored name that is not one, so the
     * playlist and service fallbacks run only when getPrefs returns null. The preference therefore
     * wins over the mode the playlist or service holds.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL,
     * decides, and the fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String pref = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(pref);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Cancels any running track info fetch so its result does not reach a destroyed screen, and
     * drops the service reference; the binding itself is released earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the screen: inflates the controls into their stub, wires the buttons and the list,
     * restores instance state, reads the auto-play extra, then obtains the playlist either from
     * the manager service or by building it from resource arrays. Colors start from the theme
     * until the toolbar swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showingDialog = false;
        setToolbarTitle(R.string.Audio562244_activity_title);
        // The stub is inflated once with the music_controls layout; with an inflated id of NO_ID
        // the inflated view keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Looked up after the stub is inflated, so buttons from the inflated layout can be found.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's own size, which lets RecyclerView skip a full
        // relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // Restores what onSaveInstanceState wrote under the same keys. A saved trackInfoItem means
        // the progress dialog was showing, which showingDialog records for the playlist load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingDialog = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view shows the restored status text at once instead of waiting for the
            // service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a row to start once the service is ready; a missing extra
            // gives -1, meaning none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not already loading or expanding, the track arrays decide: an
        // expandable list is loaded from Audio562244_playlist.json through the manager, otherwise
        // the list is built here and shown at once. When the manager is busy, its result arrives
        // later as a broadcast to playlistReceiver.
        if (! Audio562244_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio562244_track_types, R.array.Audio562244_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // milliSecs is the maximum age passed to the playlist manager. It is 0 when a
                // track-info view or dialog is being restored, and otherwise one day.
                long milliSecs = showingTrackInfo || showingDialog ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(milliSecs);
            } else {
                // Builds the playlist inline from the four track arrays, with the persisted
                // shuffle and repeat modes and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio562244/playlist_1003241_702461_562244";
                Playlist.PlaylistExpander trackExpander = expander.loadResources(this, R.array.Audio562244_track_files,
                        R.array.Audio562244_track_titles,
                        R.array.Audio562244_track_descriptions,
                        R.array.Audio562244_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // A restored instance already carries playlistExpandable and refreshNeeded, so they
            // are recomputed only on a first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio562244_track_types, R.array.Audio562244_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the refresh animation, or marks it pending if the menu does not exist yet.
            if (Audio562244_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display =  ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the theme-based colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Loads an ad into the same container when the ad load was deferred.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager to load Audio562244_playlist.json with the given maximum age. The
     * manager answers by broadcast: PLAYLIST_LOADED adopts the result, and PLAYLIST_NOT_LOADED
     * makes the receiver expand the playlist from the resource arrays instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562244.PlaylistManager.action.LOAD", null, this, Audio562244_PlaylistManager.class);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562244_playlist.json");
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the current playlist, restores the list scroll and may start playback. The adapter is
     * created on first use and afterwards only given the new playlist. The first visible row comes
     * from the listIndex that savePlaybackState stores.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562244));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
        // Auto-play needs both the playlist and the service; without the service,
        // onServiceConnected makes the attempt instead. An explicit autoPlayTrack wins over
        // autoPlayFirst. Playback starts only when the service is stopped, or paused on another
        // playlist, so a session paused on this list is not interrupted. Example: autoPlayTrack 3
        // with the service paused on this same playlist plays nothing, and autoPlayTrack still
        // becomes -1.
        if (playlist != null && audioService != null) {
            boolean isSame = false;
            if (autoPlayTrack >= 0) {
                isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isSame)) {
                    playTrack(0);
                }
            } else {
                // No auto-play requested, so autoPlayFirst is left as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Moves the playlist cursor to the row and, with a bound service, tells it to play that row
     * from the start with resume off. The row must resolve through the adapter, else nothing
     * happens. titleView is cleared so the next update looks the title up again and replaces it.
     * Without a service, only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvodex.mdee.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            // The play intent doubles as the bind intent, and bindRequested stops onStart from
            // binding a second time. When already bound the controls refresh at once; otherwise
            // onServiceConnected refreshes them.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the row position and the group id the action, which
        // onContextItemSelected reads back. Nothing is added for an invalid row or a missing
        // playlist.
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without phone service the ringtone entry is left out, matching the check in setRingtone.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Groups 11-19 are the offline-cache and playback actions of onContextItemSelected.
        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
            // Each entry only where it acts, by the state that the row shows.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // The downloaded flag and the state come from the same cache; a missing cache counts
            // as state NONE. Example: state QUEUED makes downloading true, so the download entries
            // are hidden and only cancel is offered, and only when the cache service is bound to
            // carry it out.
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
        // Pause and Stop appear only for the row the service is currently playing from this
        // playlist; every other row gets Play.
        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Restart needs the cache service because it resets the stored play position of the row.
        if (cacheService != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id set in
     * onCreateItemContextMenu. An item id of -1 carries no row and goes to the superclass, as do
     * unknown groups; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        switch (groupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 starts
            // the actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        info.trackType.isLiveStream();
                        trackInfoItem = info;
                        showDialog(3);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm requests share one chain: write-settings permission
            // first where needed, then storage permission, then setRingtone. The request code
            // equals the group id, 1 to 3.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares the row's formatted text as a plain-text ACTION_SEND intent, with the app
            // name as fallback when the text is empty. A missing playlist or item shows an error
            // toast and starts nothing.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String nowPlaying = formatNowPlaying(shareItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Audio562244.this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download-and-play builds a PendingIntent that later tells AudioService to play this
            // row, carrying the playlist id, the manager's action prefix, the title and a second
            // PendingIntent that reloads Audio562244_playlist.json. The cache service receives it
            // directly when bound, otherwise through a DOWNLOAD intent with AUTOPLAY set.
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestIdGenerator,
                        // because PendingIntents for the same component that differ only in extras
                        // would otherwise match and share one token.
                        int requestId = RequestIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalvodex.mdee.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvodex.mdee.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvodex.mdee.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvodex.mdee.extra.PLAYLIST_MANAGER_PREFIX", Audio562244_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvodex.mdee.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio562244_PlaylistManager.buildLoadIntent(this, "Audio562244_playlist.json");
                        playIntent.putExtra("com.dalvodex.mdee.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent is reported as a failure to start the audio
                        // service.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvodex.mdee.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvodex.mdee.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvodex.mdee.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvodex.mdee.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: queued through the bound cache service, or started as a DOWNLOAD
            // intent with AUTOPLAY false when unbound. Live streams and items that are not
            // cacheable are skipped, as in the menu.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvodex.mdee.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvodex.mdee.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvodex.mdee.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound service, which is also the only case in which the menu
            // offers it.
            case 13: {
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the row is the current track of the service's playlist, with
            // the start position and resume reset first; Stop below follows the same rule.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Restart: for the service's current track it seeks to 0 and clears the stored
            // progress; for any other row it clears only the stored progress, which needs the
            // cache service. The rows redraw only when something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getCacheKey(position), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getCacheKey(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the downloaded file through the bound service, or by a DELETE intent when
            // unbound.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvodex.mdee.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvodex.mdee.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is retaining an instance across a configuration change; onPause
     * clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the services and registers the receivers for the visible period; onStop undoes each
     * step. Each receiver field is null-checked so a repeated onStart does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType =  PodcastPreferences.getPlayerType(this);
        // Binds with a START intent and player type 0; bindRequested stays set until onStop, so
        // playTrack does not bind again while the connection is pending.
        if (! serviceBound) {
            if (! bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.dalvodex.mdee.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, seek position, track change and error broadcasts
            // from the audio service.
            IntentFilter filter = new IntentFilter("com.dalvodex.mdee.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvodex.mdee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvodex.mdee.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvodex.mdee.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvodex.mdee.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Outcome broadcasts of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dalvodex.mdee.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvodex.mdee.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Every outcome of a load, save or expand by the playlist manager.
            IntentFilter filter = new IntentFilter("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Started as well as bound, so a running download goes on after this screen unbinds.
        if (!cacheBound) {
            // cacheBound becomes true only in onServiceConnected, so the start and bind here are
            // issued whenever the cache service is not yet connected.
            Intent cacheIntent = new Intent("com.dalvodex.mdee.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // A cache load triggers a sync; status changes, downloads, deletions and errors only
            // redraw the rows.
            IntentFilter cacheFilter = new IntentFilter("com.dalvodex.mdee.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvodex.mdee.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Before the service connects this shows the idle state; onServiceConnected refreshes the
        // controls again.
        updatePlayerControls();
    }

    /**
     * Releases what onStart set up. An expandable playlist is saved first, unless the manager is
     * already saving or expanding, so no second save overlaps one in progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio562244_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Stops the cache sync; a cancelled AsyncTask gets onCancelled instead of onPostExecute,
        // so it no longer redraws the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind was issued, even one that has not connected, and resets both flags
        // so the next onStart binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views are looked up again on the next update; a null seekBar also makes a pending
        // progressUpdater tick do nothing.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The playlist object is handed to the manager through its static setter before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562244.PlaylistManager.action.SAVE", null, this, Audio562244_PlaylistManager.class);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562244_playlist.json");
        Audio562244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Writes the state onCreate reads back under the same keys. The dialog scroll is read from the
     * live view only while the track info dialog shows; otherwise no scroll is written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returning to an expandable playlist after a stop checks the manager: status EXPANDED expands
     * again, SAVED reloads the JSON with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetAds();
            PlaylistStatus status = Audio562244_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The list position, player state and current row are stored on every pause, so refreshList
     * can restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Checks the radio entries that match the persisted modes each time the menu opens, so the
     * menu follows changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                    }
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return  super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu and trims it: share is shown as an action with its icon or removed, and
     * refresh is kept only when refreshNeeded is set. A refresh animation requested before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // refreshItem is kept so startRefreshAnimation and stopRefreshAnimation can expand and
            // collapse its action view.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            // Without the refresh item, animation requests only set progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh stores the list position and asks the manager to expand again. Shuffle entries leave
     * handled false, so they also reach the superclass and its answer is returned; repeat entries
     * count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This entry only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            // Stop from the menu reaches the service whatever playlist it plays, and counts as
            // handled even without a service.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {
            // Builds the share text from what the service plays: its now-playing text wrapped in
            // listening_to unless it equals the no_track string. Example: text T for a URL item
            // with URI U gives the listening_to text for T, a space, then U.
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null) {
                    if (nowPlaying.length() > 0) {
                        if (! nowPlaying.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, nowPlaying);
                        } else {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = "";
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null) {
                // Without a service track, the screen's current row is formatted, if one is set.
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentItem);
                }
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Audio562244.this, appNameResId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Formats an item as its title followed by album, artist and year in parentheses,
     * comma-separated and skipping empty parts, then appends the URI for URL items. Without a
     * title the URI alone is used. Example: title T, no album, artist B and year Y give T (B, Y).
     * The result is wrapped in the listening_to string, also for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String trackInfo = title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", ";
                            trackInfo += artist;
                        }
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                title = trackInfo;
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                title = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
            nowPlaying = title;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into saved state
     * and later comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the current time view up once and caches it; blinkHelper and stopBlinking use the same
     * cached view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Dialog 2 shows the track info, dialog 3 is shown while the track info is being read.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates the info layout into trackInfoView so onPrepareDialog can fill it, and
        // dismissing it by button or cancel clears showingTrackInfo.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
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
                break;
            }
            case 3: {
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds and prepares a fresh one; with no fetch running, cancelling
                // changes nothing else.
                ProgressDialog loadingInfo = new ProgressDialog(this);
                loadingInfo.setMessage(getString(R.string.getting_track_info));
                loadingInfo.setIndeterminate(true);
                loadingInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = loadingInfo;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the track fields, or starts the fetch behind the progress dialog.
     * For dialog 2, each optional section (artist, album, year, stream details, description) shows
     * its heading, rule and text only when its text is non-empty, and an empty title shows
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = null;
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        text.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }

                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            // Set the scroll for the description field.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content; scrollTo clamps to the content height, which is zero
                                // before layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Starts fetching info for trackInfoItem. Without an item an unavailable notice is
                // posted to the main thread and the fetch ends. Live streams use the metadata
                // task, asset files an AssetInfoTask on their file descriptor, and other items a
                // DownloadInfoTask on the URI; each result reaches the screen through its
                // listener.
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio562244TrackInfoUnavailable(this));
                    }
                    return;
                }
                if (item.trackType.isLiveStream()) {
                    // Stream metadata is fetched only when the URL differs from lastBadUrl.
                    // Otherwise an empty info object is shown straight away.
                    if (isDifferentFromLastBadUrl(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio562244ShoutcastInfoListener(this, item));
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final ResultCallback listener = new Audio562244TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the URI prefixed by the playlist folder unless the
                            // folder is null or empty. Example: folder audio and URI a.mp3 open
                            // audio/a.mp3.
                            if (folder != null) {
                                if (! "".equals(folder)) {
                                    fileName = folder + "/" + item.uri;
                                }
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending fetch is cleared so
                            // saved state records none, and basic info built from the item is
                            // shown instead.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio562244ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        DownloadInfoTask downloadTask = new DownloadInfoTask(listener);
                        infoTask = downloadTask;
                        downloadTask.execute(item.uri);
                    }
                }
                break;
            }
            default:
        }
    }

    /**
     * False for a null URL, and for the URL last recorded in lastBadUrl.
     */
    private boolean isDifferentFromLastBadUrl(String url) {
        return (url != null) && ! url.equals(lastBadUrl);
    }

    /**
     * Takes a stream metadata result and shows it in dialog 2 through the main-thread handler.
     * infoTask and trackInfoItem are cleared at once, so a later save records no pending fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is built afresh
                    // the next time.
                    removeDialog(3);
                    String trackText;
                    // Compared by reference with ShoutcastInfo.empty(), which the known-bad URL
                    // path passes; that case shows only the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String shoutCastTitle = info.getStreamName();
                        // A non-empty stream name goes under the item title after a blank line, so
                        // title A with stream name S reads A, an empty line, then S.
                        if (shoutCastTitle.length() > 0) {
                            trackTitle = item.title + lineSep + lineSep + shoutCastTitle;
                        } else {
                            trackTitle = item.title;
                        }
                        // A nonzero serverStatus counts as online.
                        trackText = info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // After the status line come current listeners with the unique count, then
                        // peak, maximum and bitrate, one per line.
                        trackText += lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackText += lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackText += lineSep + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackText += lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackText = "";
                    }
                    trackShoutcast = trackText;
                    // Stream info carries no artist, album or year, so those sections are hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu; before that the request is kept in
     * progressPending and started there.
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Stores the first completely visible row (0 when no row is complete), the player state name
     * and the current row in this activity's own preferences. refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to expand the track arrays into a playlist and save it as
     * Audio562244_playlist.json. An empty playlist carrying the id, modes and owner is placed with
     * the manager first. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvodex.mdee.Audio562244.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562244_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio562244/playlist_1003241_702461_562244";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio562244_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562244_track_files);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562244_track_titles);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562244_track_descriptions);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562244_track_types);
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.FILENAME", "Audio562244_playlist.json");
        intent.putExtra("com.dalvodex.mdee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. While the service
     * plays this playlist, the bar spans the track duration and shows the position, and a playing
     * track schedules progressUpdater one second out; otherwise everything shows the idle state. A
     * value of -1 from the service for position or duration shows 0:00.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    String timeString = null;
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title when the view has not been looked up
                    // since playTrack or onStop cleared it, or when no real title is shown yet.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormat.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is false for setProgress calls made by this screen, so only
                        // drags seek; the time text follows a drag even when the service plays
                        // another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // audioService is non-null here, as checked at the start of this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ticks once a second while the service is playing, rescheduling itself after each update. It
     * stops once playback stops, and does nothing once onStop clears seekBar or the service
     * reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String timeString = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        // setProgress clamps -1 to the bar's minimum of 0.
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, takes the service from the binder, refreshes the controls and starts blinking
     * when the service is paused on this playlist. It then reconciles playlists: a service with no
     * or an empty playlist gets this screen's one, a service already on the same playlist has its
     * instance adopted here, and a service on another playlist is left alone. Pending auto-play
     * runs last, followed by the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // A service paused on this playlist starts the blink, as a Paused broadcast
                    // would.
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's instance makes cursor moves here act on the list that
                    // is playing, and the adapter is repointed to it.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    // Adapter may be pointing to a different playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter  != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit row wins over autoPlayFirst; both are cleared after one attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection to the service is lost; bindRequested stays set, so onStop
        // still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Stops the blink and leaves the time visible; skipped when the time view was never looked up.
     */
    void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time between visible and invisible; started on pause and stopped
     * by stopBlinking.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?  View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service's
     * playlist is this screen's one. Buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean audioPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (audioPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect, points the service at audio_cache.dat, the same cache the context menu reads
     * through getCache, passes Audio562244_cache.dat to requestLoadIfMissing, then reconciles
     * cache records with a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoadIfMissing("Audio562244_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.dalvodex.mdee.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvodex.mdee.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                // Ignore broadcasts that are not about this activity's playlist.
                return;
            }
            if ("com.dalvodex.mdee.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.dalvodex.mdee.extra.STATE");
                intent.getIntExtra("com.dalvodex.mdee.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                // Preparing shows pause, resets progress and takes the title from the service;
                // Paused shows play and blinks the time; Playing refreshes all controls; Stopped
                // resets progress and blanks the title unless it already reads no_track. The rows
                // redraw after each state so the playing row updates.
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default:
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvodex.mdee.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position broadcasts move the bar and the time text; they are skipped until
                // the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvodex.mdee.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.dalvodex.mdee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes no_track.
                String nowPlaying = intent.getStringExtra("com.dalvodex.mdee.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        // Don't change the text from a plain "No Track" to a blank title.
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dalvodex.mdee.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; a null message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.dalvodex.mdee.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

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
     * Keeps a single sync running: the previous task is cancelled before a new one starts with
     * this screen attached.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles the cache service's records for each playlist row with the files on disk and with
     * playback, on a background thread. A downloaded record whose file is missing, or with caching
     * disabled, loses its downloaded flag; a DOWNLOADED state without the flag gains it when the
     * file exists and falls back to NONE when not. With the audio service bound it also re-queues
     * queued items when auto-downloads are on and marks the current track PLAYING, STREAMING or
     * PAUSED. The result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio562244 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean needsUpdate = false;
            if (list != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloads = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() stands in for the
                    // current item, and samePlaylist is false anyway, so no row is marked as
                    // playing.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int index = 0; index < itemCount && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: downloaded true but the file deleted gives hasFile
                                    // false, which clears the flag and requests a redraw.
                                    boolean hasFile = cachingEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (! hasFile) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = cachingEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (hasFile) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-downloads on, a QUEUED record is queued again;
                                // otherwise a PLAYING or STREAMING record becomes STOPPED when its
                                // row is not the service's current track or the service plays
                                // another playlist.
                                if (autoDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (! samePlaylist || ! isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current row's state is set again on every sync from the
                            // service's playing, streaming and paused flags; a stopped service
                            // leaves it as it is.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // With the audio service unbound, only flags and DOWNLOADED states are
                    // reconciled, and continue skips rows that need no change so needsUpdate stays
                    // false for them.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            // Runs on the main thread; a cancelled task redraws nothing, and rows redraw only
            // after a change.
            if (! isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into screen updates: a loaded or expanded playlist
     * replaces the screen's one and is handed to the service, a playlist that could not be loaded
     * triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this screen's list is decided before the list is
                // replaced; it holds when the service is bound and its playlist is null or the
                // same as the old one.
                boolean isSameList = audioService != null;
                if (isSameList) {
                    Playlist list = audioService.getPlaylist();
                    if (list != null && ! list.isSameAs(playlist)) {
                        isSameList = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio562244_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The persisted modes override whatever the loaded file holds.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the persisted modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else {
                // No saved playlist could be loaded, so it is rebuilt from the track arrays.
                if ("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same adoption as PLAYLIST_LOADED but without the save, since the expand
                        // intent already asks the manager to save, and without the control
                        // refresh; it ends the refresh animation.
                        boolean isSameList = audioService != null;
                        if (isSameList) {
                            Playlist list = audioService.getPlaylist();
                            if (list != null && !list.isSameAs(playlist)) {
                                isSameList = false;
                            }
                        }
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist loadedPlaylist = Audio562244_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            applyPlaylistToService(playlist);
                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (isSameList) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        stopRefreshAnimation();
                    } else {
                        if ("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            // Do nothing.
                        } else {
                            if ("com.dalvodex.mdee.Audio562244.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusName = intent.getStringExtra("com.dalvodex.mdee.PlaylistManager.extra.STATUS");
                                if (statusName != null) {
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                    switch (status) {
                                        case ERROR_SAVING: {
                                            // Do nothing.
                                            break;
                                        }
                                        // Only an expansion error gets a response: it stops the
                                        // refresh animation that expandPlaylist started.
                                        case ERROR_EXPANDING: {
                                            stopRefreshAnimation();
                                            break;
                                        }
                                        case ERROR_LOADING: {
                                            // Do nothing.
                                            break;
                                        }
                                        default:
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Hands a new playlist to the service while keeping playback where it is. The shuffle seed
         * is reset first. When the service's list is neither equal to the screen's nor the same
         * playlist as the new one, the service keeps its list and nothing changes. Otherwise the
         * new list takes over the service's current track and player state, then replaces the
         * service's list with start position 0. A service without a list just receives the new
         * one.
         */
        private void applyPlaylistToService(Playlist list) {
            if (audioService != null && list != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.resetShuffleSeed();
                    if (! serviceList.isEqualTo(playlist)) {
                        if (! serviceList.isSameAs(list)) {
                            return;
                        }
                        // Keep the service's own index if the new list has the playing track there.
                        // Otherwise search the new list by item, then by URL. itemIndex may end as
                        // -1, which isValidIndex rejects, so the cursor is left alone.
                        int itemIndex = serviceList.getCurrentIndex();
                        if (itemIndex == -1 || ! AudioItem.isSameTrack(list.getItem(itemIndex), audioService.getCurrentItem())) {
                            // The service's index is unset or holds another track in the new
                            // list, so look the playing track up in the new list.
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                itemIndex = list.indexOf(item);
                                if (itemIndex == -1) {
                                    itemIndex = list.indexOf(item.uri);
                                }
                            } else {
                                itemIndex = -1;
                            }
                        }
                        // Example: the service sits at row 4, but the playing track is at row 6 of
                        // the new list; indexOf finds 6 and the new list's cursor moves there.
                        if (list.isValidIndex(itemIndex)) {
                            list.setCurrentIndex(itemIndex);
                        }
                    }
                    // The new list takes the service's player state so the rows show the right
                    // playing state.
                    list.playerState = audioService.getPlayerState();
                }
                audioService.setPlaylist(list);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service reports for it. CacheSyncTask calls this from its background thread.
     */
    private static boolean isCachedFile(Audio562244 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getItemPath(fileName)).exists();
    }

}
