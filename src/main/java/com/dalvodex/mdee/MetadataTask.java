package com.dalvodex.mdee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's SHOUTcast v1 status page (/7.html on the stream URL's host) and parses its
 * "current,status,peak,max,unique,bitrate,songtitle" line. The listener is called on the main
 * thread; on failure onError(streamUrl, code) comes first, then onShoutcastInfo(ShoutcastInfo.empty()),
 * so the screen's progress dialog always closes.
 */
final class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

	interface DownloadListener {
		void onShoutcastInfo(ShoutcastInfo info);

		/** url is the stream URL that was given to execute(). */
		void onError(String url, int errorCode);
	}

	private static final int ERROR_REQUEST_FAILED = -1;
	private static final int ERROR_NOT_A_STATS_PAGE = -3;
	private static final int TIMEOUT_MILLIS = 10000;
	// The page is a single short line; a stream answering in its place must not be read on and on.
	private static final int MAX_PAGE_BYTES = 16 * 1024;

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final DownloadListener listener;
	private String streamUrl;
	private int errorCode;

	MetadataTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		streamUrl = urls[0];
		String page;
		try {
			page = fetch(statusPageUrl(streamUrl));
		} catch (IOException | RuntimeException e) {
			errorCode = ERROR_REQUEST_FAILED;
			return null;
		}
		ShoutcastInfo info = parse(page);
		if (info == null) {
			errorCode = ERROR_NOT_A_STATS_PAGE;
		}
		return info;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onError(streamUrl, errorCode);
			info = ShoutcastInfo.empty();
		}
		listener.onShoutcastInfo(info);
	}

	/** A SHOUTcast v1 server serves its status page at its root, whatever path the stream has. */
	private static String statusPageUrl(String streamUrl) throws IOException {
		return new URL(new URL(streamUrl), "/7.html").toString();
	}

	private static String fetch(String pageUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A SHOUTcast v1 server sends the stream itself, not the page, to clients other than browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
					page.write(buffer, 0, n);
				}
				return page.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads the CSV line in the page's body; the song title is everything after the sixth comma.
	 * Null when the page holds no such line.
	 */
	private static ShoutcastInfo parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		String[] fields = body.group(1).trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				fields[6].trim());
	}
}
