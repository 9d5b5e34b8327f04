package com.dalvodex.mdee;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.dalvodex.mdee.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A section's list of tracks with its current track, play modes and shuffle order. Built from the
 * section's resource arrays by {@link PlaylistExpander}, saved and read back by
 * {@link PlaylistLoader}.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	private static Random random = new Random();

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/** Asset sub-folder of the asset tracks: the part of the id before the first '/'. */
	public String folder;
	public String id;
	public String title;
	public String description, subtitle, category, artwork;
	/** The screen that shows this list (opened from the player's notification); may be null. */
	public String ownerClassName;

	private final List<AudioItem> items;
	/** Item indexes in shuffled play order; the list order until shuffle() runs. */
	private int[] order;
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		int slash = id == null ? -1 : id.indexOf('/');
		folder = slash < 0 ? null : id.substring(0, slash);
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** True when the section's arrays name a podcast feed, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (typeOf(types[i]) == TrackType.PODCAST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Starts the random sequence of later shuffles afresh. */
	public static void resetShuffleSeed() {
		random = new Random();
	}

	private static TrackType typeOf(String word) {
		return TrackType.valueOf(word.trim().toUpperCase(Locale.US));
	}

	/** Same playlist identity (id). */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same list: same id, the same tracks in the same order, the same shuffle order and current track. */
	public boolean isEqualTo(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) o;
		if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex || !hasSameShuffleOrder(other)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSameShuffleOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/** Makes a new random play order for SHUFFLE, with the current track (if any) first. */
	public void shuffle() {
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		int p = positionOf(currentIndex);
		if (p > 0) {
			order[p] = order[0];
			order[0] = currentIndex;
		}
	}

	public int size() {
		return items.size();
	}

	/** The item at index i, or null for a bad index. */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public boolean isCurrentIndex(int i) {
		return i != -1 && i == currentIndex;
	}

	/** The current track's index, -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Makes track i current; a bad index leaves no current track (-1). */
	public void setCurrentIndex(int i) {
		currentIndex = isValidIndex(i) ? i : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Index of the first item that is the same track, -1 if none. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first item with this uri, -1 if none. */
	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The offline-cache key (uri) of item i, null for a bad index. */
	public String getCacheKey(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	/**
	 * Moves to the next track in play order: list order, or under SHUFFLE the order made by
	 * shuffle(). With no current track it goes to the first. Past the last track, OFF leaves no
	 * current track (-1) and ALL_TRACKS wraps to the first. ONE_TRACK repeats a track only when it
	 * ends by itself (the player then replays it without calling this), so a MANUAL advance moves
	 * on and wraps as under ALL_TRACKS.
	 */
	public void advance(AdvanceReason reason) {
		int p = positionOf(currentIndex) + 1;
		if (p >= order.length) {
			p = repeatMode == RepeatMode.OFF ? -1 : 0;
		}
		currentIndex = p < 0 || order.length == 0 ? -1 : indexAt(p);
	}

	/**
	 * Moves to the previous track in play order (list order, or the shuffled order under SHUFFLE).
	 * With no current track it goes to the last. Before the first track, ALL_TRACKS and ONE_TRACK
	 * wrap to the last and OFF stays on the first.
	 */
	public void previous() {
		if (order.length == 0) {
			currentIndex = -1;
			return;
		}
		int p = positionOf(currentIndex);
		if (p < 0) {
			p = order.length - 1;
		} else if (p > 0) {
			p--;
		} else if (repeatMode != RepeatMode.OFF) {
			p = order.length - 1;
		}
		currentIndex = indexAt(p);
	}

	/** Position of item index i in play order, -1 if none. */
	private int positionOf(int i) {
		if (i < 0 || shuffleMode != ShuffleMode.SHUFFLE) {
			return i < 0 ? -1 : i;
		}
		for (int p = 0; p < order.length; p++) {
			if (order[p] == i) {
				return p;
			}
		}
		return -1;
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Builds a playlist: from a section's arrays (loadResources, no network) on the screens, or,
	 * on a playlist manager's worker thread, with its podcast feeds fetched and turned into
	 * tracks (expand).
	 */
	public static class PlaylistExpander {
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

		public String id;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		public String description, subtitle, category, artwork;

		private String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started, running, cancelled, failed;
		private volatile HttpURLConnection connection;

		/** A screen's expander; the list takes the screen's title. */
		public PlaylistExpander(Context context) {
			if (context instanceof Activity && ((Activity) context).getTitle() != null) {
				title = ((Activity) context).getTitle().toString();
			}
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds a track per entry of the four parallel arrays, without fetching anything. */
		public PlaylistExpander loadResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			add(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
					res.getStringArray(types), false);
			return this;
		}

		/**
		 * Adds the entries of the four parallel arrays, each podcast entry replaced by its feed's
		 * items (one {@code url} track per enclosure) and its channel's metadata. Blocks on the
		 * network; cancel() from another thread stops it. A feed that can't be read makes build()
		 * return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				add(files, titles, descriptions, types, true);
			} finally {
				running = false;
				connection = null;
			}
			return this;
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
			playlist.title = title;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.ownerClassName = ownerClassName;
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public boolean isRunning() {
			return running;
		}

		/** Not expanding yet. */
		public boolean isPending() {
			return !started;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Stops a running expand (from any thread); build() then returns null. */
		public void cancel() {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetch) {
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				TrackType type = typeOf(types[i]);
				if (fetch && type == TrackType.PODCAST) {
					try {
						readFeed(files[i]);
					} catch (IOException | XmlPullParserException e) {
						failed = true;
					}
				} else {
					items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
				}
			}
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			connection = c;
			try {
				if (cancelled) {
					throw new InterruptedIOException("cancelled");
				}
				c.setConnectTimeout(15000);
				c.setReadTimeout(30000);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(c.getInputStream(), null);
				readChannel(parser);
			} catch (RuntimeException e) {
				// the JDK's connection may fail this way when cancel() disconnects it from another thread
				if (!cancelled) {
					throw e;
				}
				throw new InterruptedIOException("cancelled");
			} finally {
				c.disconnect();
			}
		}

		/** RSS 2.0: rss/channel with its metadata, and item elements with enclosures. */
		private void readChannel(XmlPullParser p) throws IOException, XmlPullParserException {
			String desc = null, sub = null, cat = null, image = null, imageUrl = null;
			String itemTitle = null, itemDescription = null, enclosure = null;
			boolean inItem = false, inImage = false;
			for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
				if (cancelled) {
					throw new InterruptedIOException("cancelled");
				}
				boolean plain = "".equals(p.getNamespace());
				boolean itunes = ITUNES.equals(p.getNamespace());
				String name = p.getName();
				if (event == XmlPullParser.END_TAG && plain && "item".equals(name)) {
					if (enclosure != null) {
						items.add(new AudioItem(TrackType.URL, enclosure, itemTitle, itemDescription));
					}
					inItem = false;
				} else if (event == XmlPullParser.END_TAG && plain && "image".equals(name)) {
					inImage = false;
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				} else if (plain && "item".equals(name)) {
					inItem = true;
					itemTitle = itemDescription = enclosure = null;
				} else if (inItem) {
					if (plain && "title".equals(name)) {
						itemTitle = p.nextText();
					} else if (plain && "description".equals(name)) {
						itemDescription = p.nextText();
					} else if (plain && "enclosure".equals(name)) {
						enclosure = p.getAttributeValue(null, "url");
					}
				} else if (inImage) {
					if (plain && "url".equals(name)) {
						imageUrl = p.nextText();
					}
				} else if (p.getDepth() == 3) { // a child of rss/channel
					if (plain && "description".equals(name)) {
						desc = p.nextText();
					} else if (itunes && "subtitle".equals(name)) {
						sub = p.nextText();
					} else if (plain && "category".equals(name) && cat == null) {
						cat = p.nextText();
					} else if (itunes && "category".equals(name) && cat == null) {
						cat = p.getAttributeValue(null, "text");
					} else if (itunes && "image".equals(name)) {
						image = p.getAttributeValue(null, "href");
					} else if (plain && "image".equals(name)) {
						inImage = true;
					}
				}
			}
			if (desc != null) {
				description = desc;
			}
			if (sub != null) {
				subtitle = sub;
			}
			if (cat != null) {
				category = cat;
			}
			if (image != null || imageUrl != null) {
				artwork = image != null ? image : imageUrl;
			}
		}
	}

	/** Saves a playlist to, and reads one from, a JSON file in the app's private files. */
	public static class PlaylistLoader {
		public enum LoadState { CANCELLED }

		/** CANCELLED stops a load or save that has not read or written yet; null otherwise. */
		public volatile LoadState state;
		/** Save time of the file read by load, epoch ms. */
		public long timestamp;

		private Playlist playlist;
		private volatile boolean started, running, error;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none, IOException when it can't be read as a playlist. */
		public void load(Context context, String file) throws IOException {
			started = true;
			running = true;
			try {
				if (isCancelled()) {
					return;
				}
				File f = new File(context.getFilesDir(), file);
				InputStream in = new FileInputStream(f);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				timestamp = f.lastModified();
				if (!isCancelled()) {
					playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				}
			} catch (JSONException | IllegalArgumentException e) {
				error = true;
				throw new IOException("Not a playlist file: " + file, e);
			} catch (IOException e) {
				error = true;
				throw e;
			} finally {
				running = false;
			}
		}

		/** The playlist read by load. */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist (whole file or nothing); the file's time is the save time. */
		public void save(Context context, String file) throws IOException {
			started = true;
			running = true;
			try {
				if (isCancelled()) {
					throw new InterruptedIOException("Saving " + file + " cancelled");
				}
				File f = new File(context.getFilesDir(), file);
				File tmp = new File(f.getPath() + ".tmp");
				FileOutputStream out = new FileOutputStream(tmp);
				try {
					out.write(toJson(playlist).toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				if (!tmp.renameTo(f)) {
					throw new IOException("Can't write " + f);
				}
			} catch (JSONException e) {
				error = true;
				throw new IOException(e);
			} catch (IOException e) {
				error = true;
				throw e;
			} finally {
				running = false;
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasError() {
			return error;
		}

		public boolean isRunning() {
			return running;
		}

		/** Not loading or saving yet. */
		public boolean isPending() {
			return !started;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("type", item.trackType.name()).put("uri", item.uri)
						.put("title", item.title).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("description", item.description));
			}
			JSONArray order = new JSONArray();
			for (int i : p.order) {
				order.put(i);
			}
			return new JSONObject().put("id", p.id).put("title", p.title).put("description", p.description)
					.put("subtitle", p.subtitle).put("category", p.category).put("artwork", p.artwork)
					.put("ownerClassName", p.ownerClassName).put("shuffleMode", p.shuffleMode.name())
					.put("repeatMode", p.repeatMode.name()).put("playerState", p.playerState.name())
					.put("currentIndex", p.currentIndex).put("order", order).put("items", items);
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			JSONArray a = o.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject t = a.getJSONObject(i);
				AudioItem item = new AudioItem(typeOf(t.getString("type")), t.getString("uri"),
						t.optString("title", null), t.optString("description", null));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				items.add(item);
			}
			Playlist p = new Playlist(o.getString("id"), items);
			p.title = o.optString("title", null);
			p.description = o.optString("description", null);
			p.subtitle = o.optString("subtitle", null);
			p.category = o.optString("category", null);
			p.artwork = o.optString("artwork", null);
			p.ownerClassName = o.optString("ownerClassName", null);
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			p.playerState = AudioService.PlayerState.valueOf(o.getString("playerState"));
			p.setCurrentIndex(o.optInt("currentIndex", -1));
			JSONArray order = o.getJSONArray("order");
			int[] saved = new int[order.length()];
			for (int i = 0; i < saved.length; i++) {
				saved[i] = order.getInt(i);
			}
			int[] sorted = saved.clone();
			Arrays.sort(sorted);
			if (Arrays.equals(sorted, p.order)) { // a permutation of the items
				p.order = saved;
			}
			return p;
		}
	}
}
