package com.dalvodex.mdee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist the screens hand it, one MediaPlayer per track. The screens bind it for its
 * state and drive it with the intents of getPlayAction() and the other action getters; it answers
 * with local broadcasts and keeps itself in the foreground while a track plays.
 */
public class AudioService extends Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.dalvodex.mdee.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.dalvodex.mdee.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.dalvodex.mdee.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.dalvodex.mdee.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.dalvodex.mdee.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.dalvodex.mdee.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.dalvodex.mdee.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvodex.mdee.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.dalvodex.mdee.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.dalvodex.mdee.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalvodex.mdee.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.dalvodex.mdee.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.dalvodex.mdee.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.dalvodex.mdee.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.dalvodex.mdee.extra.ERROR_MESSAGE";
	private static final String EXTRA_MANAGER_STATUS = "com.dalvodex.mdee.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_STATE_CHANGED = "com.dalvodex.mdee.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.dalvodex.mdee.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalvodex.mdee.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.dalvodex.mdee.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.dalvodex.mdee.broadcast.ERROR";

	private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
	private static final long POSITION_INTERVAL_MILLIS = 1000;

	/** The running instance, for the playlist managers' static calls. Main thread only. */
	private static WeakReference<AudioService> running = new WeakReference<>(null);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Where the next track that is prepared starts, in ms. Used once, then back to 0; the screens
	 * reset it before each command.
	 */
	public int startPosition;
	/** When set, a stopped track played again continues where STOP left it. Used once. */
	private boolean resumeEnabled;
	private int stoppedPosition;

	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private MediaPlayer player;
	private boolean prepared;
	private boolean startWhenPrepared;
	private int seekWhenPrepared;
	private boolean streaming;
	private PlayerState playerState = PlayerState.Stopped;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private AudioItem currentItem;
	private String nowPlayingText;

	/** A PLAY for a playlist that the manager of pendingPrefix is loading; null when none waits. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private String pendingTitle;
	private BroadcastReceiver managerReceiver;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerState == PlayerState.Playing && prepared) {
				broadcastPosition(player.getCurrentPosition());
				mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	// ================================================================================
	// Playlist managers
	// ================================================================================

	/**
	 * A playlist manager loaded this playlist from its file (called on the manager's thread). If
	 * it is the one playing, the service takes the loaded copy, keeping its current track; if a
	 * PLAY waits for it, that track plays now.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running.get();
				if (service != null && loaded != null) {
					if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
						int index = service.pendingTrackIndex;
						service.clearPendingPlay();
						service.setPlaylist(loaded);
						service.play(index);
					} else {
						service.adoptPlaylist(loaded);
					}
				}
			}
		});
	}

	/**
	 * A playlist manager re-expanded a playlist; if it is the one playing, the service takes the
	 * expanded list, keeping its current track, whether or not a screen is there to hand it on.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running.get();
				if (service != null && expanded != null) {
					service.adoptPlaylist(expanded);
				}
			}
		});
	}

	/** Takes another copy of the playlist that plays, pointing it at the track that plays. */
	private void adoptPlaylist(Playlist other) {
		if (playlist == null || playlist == other || !playlist.isSameAs(other)) {
			return;
		}
		if (currentItem != null) {
			int index = other.indexOf(currentItem);
			if (index == -1) {
				index = other.indexOf(currentItem.uri);
			}
			if (other.isValidIndex(index)) {
				other.setCurrentIndex(index);
			}
		}
		other.repeatMode = playlist.repeatMode;
		other.shuffleMode = playlist.shuffleMode;
		setPlaylist(other);
	}

	// ================================================================================
	// Service
	// ================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		running = new WeakReference<>(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playIndex(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			playNext();
		}
		// START only creates the service for its binding. Nothing is replayed after a kill.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		clearPendingPlay();
		releasePlayer();
		mainHandler.removeCallbacks(positionUpdater);
		notificationManager.cancel(R.id.audio_player_notification);
		if (running.get() == this) {
			running = new WeakReference<>(null);
		}
		super.onDestroy();
	}

	// ================================================================================
	// Commands
	// ================================================================================

	/**
	 * A PLAY naming a playlist that is not the one here comes from a finished download: the
	 * manager is asked to load that playlist, and the track plays when onPlaylistLoaded brings it.
	 */
	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
			clearPendingPlay();
			play(index);
			return;
		}
		clearPendingPlay();
		String title = intent.getStringExtra(EXTRA_TITLE);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (loadIntent == null) {
			broadcastError(getString(R.string.unable_to_play, title != null ? title : ""));
			return;
		}
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingTitle = title != null ? title : "";
		if (prefix != null) {
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			failPendingPlay();
		}
	}

	/** Plays track index of the playlist; -1 plays its current track, or the first in play order. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		playlist.setCurrentIndex(index);
		if (!playlist.isValidIndex(index)) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		AudioItem item = playlist.getItem(index);
		if (player != null && AudioItem.isSameTrack(item, currentItem)) {
			// The track that is loaded: a paused one resumes, a playing one goes on.
			if (playerState == PlayerState.Paused) {
				if (prepared) {
					player.start();
					setState(PlayerState.Playing);
				} else {
					startWhenPrepared = true;
					setState(PlayerState.Preparing);
				}
			}
			return;
		}
		prepare(item);
	}

	/** Prepares the track at index even when it is the one loaded (repeat of a one-track list). */
	private void playIndex(int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			prepare(playlist.getItem(index));
		} else {
			stop();
		}
	}

	/** The next track by the repeat and shuffle modes; past the end of the list, a stop. */
	private void playNext() {
		if (playlist == null) {
			stop();
			return;
		}
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		playIndex(playlist.getCurrentIndex());
	}

	private void pause() {
		if (playerState == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		} else if (playerState == PlayerState.Preparing) {
			startWhenPrepared = false;
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		stoppedPosition = prepared ? player.getCurrentPosition() : 0;
		releasePlayer();
		if (playerState != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
		stopSelf();
	}

	// ================================================================================
	// Player
	// ================================================================================

	private void prepare(AudioItem item) {
		int start = startPosition;
		if (start <= 0 && resumeEnabled && AudioItem.isSameTrack(item, currentItem)) {
			start = stoppedPosition;
		}
		startPosition = 0;
		resumeEnabled = false;
		releasePlayer();
		currentItem = item;
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		broadcastManager.sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
		Intent text = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcastManager.sendBroadcast(text);

		MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mp.setOnPreparedListener(playerListener);
		mp.setOnCompletionListener(playerListener);
		mp.setOnErrorListener(playerListener);
		try {
			streaming = setDataSource(mp, item);
		} catch (IOException | RuntimeException e) {
			mp.release();
			fail();
			return;
		}
		player = mp;
		seekWhenPrepared = start;
		startWhenPrepared = true;
		setState(PlayerState.Preparing);
		mp.prepareAsync();
	}

	/**
	 * Assets come from the APK under the playlist's folder, url tracks from the offline cache when
	 * it holds them. Returns true when the track comes over the network.
	 */
	private boolean setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
		if (item.isAsset()) {
			String folder = playlist != null ? playlist.folder : null;
			AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mp.setDataSource(afd);
				} else {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} finally {
				afd.close();
			}
			return false;
		}
		String cached = item.isCacheable() ? cachedPath(item.uri) : null;
		if (cached != null) {
			mp.setDataSource(cached);
			return false;
		}
		mp.setDataSource(item.uri);
		return true;
	}

	/** The downloaded file of a url track in the offline cache, or null. */
	private static String cachedPath(String uri) {
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		return cache != null && cache.isCached(uri) ? cache.getItemPath(uri) : null;
	}

	/** Events of the current player; a released player's late events are dropped. */
	private final PlayerListener playerListener = new PlayerListener();

	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mp != player) {
				return;
			}
			prepared = true;
			if (seekWhenPrepared > 0) {
				mp.seekTo(seekWhenPrepared);
			}
			if (startWhenPrepared) {
				mp.start();
				setState(PlayerState.Playing);
			}
		}

		/** ONE_TRACK plays the track again; otherwise the playlist moves on (a stop past its end). */
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != player) {
				return;
			}
			if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
				mp.seekTo(0);
				mp.start();
				broadcastPosition(0);
				return;
			}
			playNext();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp == player) {
				fail();
			}
			return true;
		}
	}

	/** The current track can't be played: Stopped, then ERROR (the screens clear the title on Stopped). */
	private void fail() {
		releasePlayer();
		setState(PlayerState.Stopped);
		broadcastError(getString(R.string.unable_to_play, nowPlayingText != null ? nowPlayingText : ""));
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	// ================================================================================
	// State, broadcasts and notification
	// ================================================================================

	private void setState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcastManager.sendBroadcast(intent);

		mainHandler.removeCallbacks(positionUpdater);
		switch (state) {
			case Playing:
				mainHandler.post(positionUpdater);
				startForeground(R.id.audio_player_notification, buildNotification());
				break;
			case Preparing:
				startForeground(R.id.audio_player_notification, buildNotification());
				break;
			case Paused:
				// The notification stays, no longer ongoing, to lead back to the paused list.
				stopForeground(false);
				notificationManager.notify(R.id.audio_player_notification, buildNotification());
				break;
			default:
				stopForeground(true);
				// A paused track's notification is no longer the foreground one.
				notificationManager.cancel(R.id.audio_player_notification);
				break;
		}
	}

	/**
	 * A tap opens the playlist's screen with the current track as "AutoPlayTrack" while one plays;
	 * while paused it passes -1, so opening the screen does not resume playback.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(playerState == PlayerState.Paused ? R.drawable.ic_pause : R.drawable.ic_play)
				.setContentTitle(nowPlayingText)
				.setOnlyAlertOnce(true)
				.setOngoing(playerState != PlayerState.Paused);
		if (playlist != null) {
			builder.setContentText(playlist.title);
			String owner = playlist.ownerClassName;
			if (owner == null && playlist.folder != null) {
				owner = "com.dalvodex.mdee." + playlist.folder;
			}
			if (owner != null) {
				Intent open = new Intent();
				open.setClassName(this, owner);
				open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				open.putExtra("AutoPlayTrack", playerState == PlayerState.Paused ? -1 : playlist.getCurrentIndex());
				open.putExtra("fromNotification", true);
				int flags = PendingIntent.FLAG_UPDATE_CURRENT;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					flags |= PendingIntent.FLAG_IMMUTABLE;
				}
				builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
			}
		}
		return builder.build();
	}

	private Intent broadcastIntent(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcastPosition(int position) {
		Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = broadcastIntent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private void clearPendingPlay() {
		pendingPlaylistId = null;
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void failPendingPlay() {
		String title = pendingTitle;
		clearPendingPlay();
		broadcastError(getString(R.string.unable_to_play, title));
	}

	/** Ends a waiting PLAY when the manager can't load its playlist. */
	private class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (pendingPlaylistId == null) {
				return;
			}
			String status = intent.getStringExtra(EXTRA_MANAGER_STATUS);
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")
					|| PlaylistStatus.ERROR_LOADING.name().equals(status)
					|| PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
				failPendingPlay();
			}
		}
	}

	// ================================================================================
	// For the screens
	// ================================================================================

	public void setResumeEnabled(boolean enabled) {
		resumeEnabled = enabled;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public boolean hasTrack() {
		return prepared;
	}

	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	/** Preparing counts as playing: the track starts as soon as it is loaded. */
	public boolean isPlaying() {
		return playerState == PlayerState.Playing || playerState == PlayerState.Preparing;
	}

	/** The loaded track comes over the network, not from the APK or the offline cache. */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			broadcastPosition(ms);
		} else if (player != null) {
			seekWhenPrepared = ms;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = playerState;
		}
	}

	/** The track loaded or last played; null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
