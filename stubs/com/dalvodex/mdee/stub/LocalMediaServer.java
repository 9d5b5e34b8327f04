// Stand-in for the podcast host and the radio station that the sample playlists' remote tracks
// name (neither can be had here). A small HTTP server on 127.0.0.1 (port 8765 unless given) that
//  - serves the files under a folder (default src/main/assets): GET /Audio562205/tone_a.wav;
//  - builds a podcast feed (RSS 2.0, one <enclosure> per audio file) from a folder's files:
//    GET /Audio562227/feed.xml;
//  - plays a live stream at GET /stream: every WAV under the folder (those in the first one's
//    format) looped as one endless WAV, sent in real time, all listeners at the same point;
//  - answers the SHOUTcast v1 status page GET /7.html from its own state: current listeners,
//    status (1 while it has a stream to serve, 0 with no WAV), peak, max, unique listener
//    addresses, bitrate, song title.
// Usage: java -cp target/classes com.dalvodex.mdee.stub.LocalMediaServer [port] [folder] [max listeners]
package com.dalvodex.mdee.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class LocalMediaServer {

    private final File root;
    private final int maxListeners;
    private final long startMillis = System.currentTimeMillis();

    /** The stream's sound: the PCM data of its files one after another, with their names. */
    private byte[] fmt;
    private byte[] pcm = new byte[0];
    private final List<String> songNames = new ArrayList<>();
    private final List<Integer> songEnds = new ArrayList<>();
    private int byteRate, blockAlign;

    private int listeners, peak;
    /** Open stream connections per client address. */
    private final Map<String, Integer> listenerAddresses = new HashMap<>();

    private LocalMediaServer(File root, int maxListeners) throws IOException {
        this.root = root.getCanonicalFile();
        this.maxListeners = maxListeners;
        List<File> wavs = new ArrayList<>();
        collectWavs(this.root, wavs);
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (File wav : wavs) {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            byte[] format = null, data = null;
            for (int at = 12; at + 8 <= b.limit(); ) {
                String id = new String(b.array(), at, 4, StandardCharsets.US_ASCII);
                int size = Math.max(0, Math.min(b.getInt(at + 4), b.limit() - at - 8));
                byte[] body = Arrays.copyOfRange(b.array(), at + 8, at + 8 + size);
                if (id.equals("fmt ")) format = body;
                if (id.equals("data")) data = body;
                at += 8 + size + (size & 1);
            }
            if (format == null || data == null || (fmt != null && !Arrays.equals(fmt, format))) continue;
            fmt = format;
            all.write(data);
            songNames.add(wav.getName());
            songEnds.add(all.size());
        }
        if (fmt != null) {
            ByteBuffer f = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
            byteRate = f.getInt(8);
            blockAlign = f.getShort(12);
            pcm = all.toByteArray();
        }
    }

    private static void collectWavs(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) collectWavs(f, out);
            else if (f.getName().toLowerCase(Locale.US).endsWith(".wav")) out.add(f);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "src/main/assets");
        int max = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        LocalMediaServer media = new LocalMediaServer(folder, max);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                media.handle(exchange);
            } catch (IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("LocalMediaServer: http://localhost:" + port + "/ serving " + media.root
                + " (stream: " + media.songNames.size() + " files, " + media.byteRate * 8 / 1000 + " kbps)");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            send(ex, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stream")) {
            stream(ex);
        } else if (path.endsWith("/feed.xml") && !new File(root, path).isFile()) {
            File dir = inRoot(path.substring(0, path.length() - "/feed.xml".length()));
            if (dir == null || !dir.isDirectory()) send(ex, 404, "text/plain", "no such folder\n".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/rss+xml", feed(ex, dir).getBytes(StandardCharsets.UTF_8));
        } else {
            File file = inRoot(path);
            if (file == null || !file.isFile()) send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    /** The file or folder at a request path, or null outside the root. */
    private File inRoot(String path) throws IOException {
        File f = new File(root, path).getCanonicalFile();
        return f.toPath().startsWith(root.toPath()) ? f : null;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".m4a") || n.endsWith(".aac")) return "audio/mp4";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".xml")) return "application/rss+xml";
        return "application/octet-stream";
    }

    /** RSS 2.0 with iTunes tags: one item per audio file of the folder, the first image as artwork. */
    private String feed(HttpExchange ex, File dir) {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort())
                + "/" + root.toPath().relativize(dir.toPath()).toString().replace(File.separatorChar, '/');
        String name = dir.getName();
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n");
        rss.append("<title>").append(xml(name)).append("</title>\n<link>").append(xml(base)).append("/</link>\n")
                .append("<description>Episodes made from the files of ").append(xml(name)).append("</description>\n")
                .append("<itunes:subtitle>").append(xml(name)).append(" on the local media server</itunes:subtitle>\n")
                .append("<category>Local</category>\n");
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            String type = contentType(f.getName());
            if (type.startsWith("image/")) {
                rss.append("<itunes:image href=\"").append(xml(base + "/" + f.getName())).append("\"/>\n");
                break;
            }
        }
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        for (File f : files) {
            String type = contentType(f.getName());
            if (!f.isFile() || !type.startsWith("audio/")) continue;
            String url = base + "/" + f.getName();
            String title = f.getName().replaceFirst("\\.[^.]*$", "");
            rss.append("<item>\n<title>").append(xml(title)).append("</title>\n<description>")
                    .append(xml(f.getName() + ", " + f.length() + " bytes")).append("</description>\n")
                    .append("<enclosure url=\"").append(xml(url)).append("\" length=\"").append(f.length())
                    .append("\" type=\"").append(type).append("\"/>\n<guid>").append(xml(url)).append("</guid>\n")
                    .append("<pubDate>").append(rfc822.format(new Date(f.lastModified()))).append("</pubDate>\n</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Where the station is now in its loop, in bytes (all listeners hear the same point). */
    private long onAir() {
        long pos = (System.currentTimeMillis() - startMillis) * byteRate / 1000 % pcm.length;
        return pos - pos % blockAlign;
    }

    private synchronized String statusPage() {
        String song = "";
        if (pcm.length > 0) {
            long pos = onAir();
            int i = 0;
            while (songEnds.get(i) <= pos) i++;
            song = songNames.get(i);
        }
        // current,status,peak,max,unique,bitrate,songtitle
        return "<html><body>" + listeners + "," + (pcm.length > 0 ? 1 : 0) + "," + peak + "," + maxListeners + "," + listenerAddresses.size()
                + "," + byteRate * 8 / 1000 + "," + song.replace(",", " ") + "</body></html>";
    }

    private void stream(HttpExchange ex) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (pcm.length == 0 || listeners >= maxListeners) {
                send(ex, 503, "text/plain", "stream not available\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners++;
            peak = Math.max(peak, listeners);
            listenerAddresses.merge(address, 1, Integer::sum);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", "LocalMediaServer");
            ex.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
            // With HttpServer, a length of 0 sends the body chunked, here as a plain HTTP 200
            // carrying WAV. A SHOUTcast v1 server instead answers a stream request with an "ICY
            // 200 OK" status line and sends MP3 or AAC audio without chunking.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // A WAV header whose sizes say "very long", then the loop for as long as the client reads.
            int endless = 0x7ffff000;
            ByteBuffer header = ByteBuffer.allocate(20 + fmt.length + 8).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(endless + 12 + fmt.length + 8)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(fmt.length).put(fmt)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(endless);
            out.write(header.array());
            int chunk = Math.max(blockAlign, byteRate / 10 - byteRate / 10 % blockAlign);
            long pos = onAir();
            long start = System.currentTimeMillis(), sent = 0;
            while (true) {
                for (int n = 0; n < chunk; ) {
                    int len = (int) Math.min(chunk - n, pcm.length - pos);
                    out.write(pcm, (int) pos, len);
                    n += len;
                    pos = (pos + len) % pcm.length;
                }
                out.flush();
                sent += chunk;
                long wait = start + sent * 1000 / byteRate - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners--;
                listenerAddresses.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
        }
    }
}
