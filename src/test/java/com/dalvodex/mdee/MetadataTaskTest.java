/*
 * Checks how MetadataTask turns a stream URL into listener numbers and a song title. A local
 * HttpServer on an ephemeral port serves a status page only at /7.html and a plain page at every
 * other path. Each fetch runs the task to completion, then drains the main looper so the listener
 * calls are recorded in order. A page without the stats line, or a server that refuses the
 * connection, gives an error code followed by the shared empty ShoutcastInfo.
 */
package com.dalvodex.mdee;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status-page rules of MetadataTask, run the way a screen's track-info flow runs it. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private HttpServer server;
    private String base;
    private final List<String> events = new ArrayList<>();
    private ShoutcastInfo info;
    /**
     * Six numbers, then the title. The expected split is 3 current, 1 status, 7 peak, 100 max, 2
     * unique and 128 bitrate, and everything after the sixth comma ("Band, The - Song") is kept
     * whole as the title.
     */
    private String statusPage = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,7,100,2,128,Band, The - Song</body></html>";

    @Before
    public void serveStatusPages() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only a request for /7.html at the server root gets the status page. The first test
            // asks for "/;stream.mp3", so the task must derive that root path itself.
            String page = path.equals("/7.html") ? statusPage : "<html><body>No such page</body></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch(String streamUrl) throws Exception {
        MetadataTask task = new MetadataTask(new MetadataTask.DownloadListener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo result) {
                events.add("info");
                info = result;
            }

            @Override
            public void onError(String url, int errorCode) {
                events.add("error " + url + " " + errorCode);
            }
        });
        task.execute(new String[] { streamUrl });
        // get waits for the background part; idling the main looper then delivers the listener
        // callbacks.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void statsPageAtTheServersRootGivesNumbersAndSongTitle() throws Exception {
        fetch(base + "/;stream.mp3");

        // Exactly one event: a success reports no error first.
        assertEquals(List.of("info"), events);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band, The - Song", info.getStreamName());
    }

    @Test
    public void pageThatIsNotAStatsPageReportsMinus3ThenEmpty() throws Exception {
        // /7.html still answers with 200, but the body has no comma-separated stats, which yields
        // code -3.
        statusPage = "<html><body>It works!</body></html>";
        String url = base + "/live";
        fetch(url);

        // The error carries the URL as given, not the /7.html address, and is followed by one info
        // call.
        assertEquals(List.of("error " + url + " -3", "info"), events);
        // assertSame: the task hands over the single shared empty instance, not a new blank one.
        assertSame(ShoutcastInfo.empty(), info);
    }

    @Test
    public void unreachableServerReportsMinus1ThenEmpty() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket right away leaves a port that was just free and
        // now has no listener, so connecting to it is refused and gives code -1.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort + "/live";
        fetch(url);

        assertEquals(List.of("error " + url + " -1", "info"), events);
        assertSame(ShoutcastInfo.empty(), info);
    }
}
