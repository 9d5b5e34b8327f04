package com.dalvodex.mdee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Runs the section screens as the app joins them under Robolectric: bindService connects the
 * screens to one real AudioService and one real AudioCacheService, which also get every intent
 * the screens start for them; the playlist
 * managers and SetRingtoneService handle each started intent on a fresh instance. Every track
 * plays for five seconds.
 */
final class Screens {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    private final ServiceController<AudioService> audioController;
    private final ServiceController<AudioCacheService> cacheController;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private int startId;

    Screens() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dalvodex.mdee.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        settle();
        return controller;
    }

    /** Ends the screens still open and the service, so that no receiver outlives the test. */
    void close() {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        audioController.destroy();
        cacheController.destroy();
        idle(0);
    }

    /** Runs the main looper and every service the screens started, until nothing is left. */
    void settle() {
        idle(0);
        while (runNextService()) {
            idle(0);
        }
    }

    /** Runs the next started service, if any. */
    @SuppressWarnings("unchecked")
    boolean runNextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (cls == AudioService.class) {
            audio.onStartCommand(intent, 0, ++startId);
        } else if (cls == AudioCacheService.class) {
            cache.onStartCommand(intent, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
        } else {
            Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, ++startId);
        }
        return true;
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The titles of the list's rows, in order. */
    static String rows(Activity screen) {
        PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; list != null && i < list.getItemCount(); i++) {
            s.append(i > 0 ? "|" : "").append(list.getItem(i).title);
        }
        return s.toString();
    }

    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The toolbar's menu item id, null when the screen removed it. */
    static MenuItem menuItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses a row and gives the labels of the context menu that opens. */
    List<String> contextMenu(Activity screen, int position) {
        row(screen, position).performLongClick();
        idle(0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            labels.add(String.valueOf(items.getAdapter().getItem(i)));
        }
        return labels;
    }

    /** Picks an item of the context menu that is open. */
    void pick(String label) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + label);
    }

    /** Picks an item of the context menu that is open, leaving the services it starts to the test. */
    void choose(String label) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
            i++;
        }
        items.performItemClick(null, i, i);
        idle(0);
    }

    /**
     * Waits, ten seconds at most, until a track-info task has closed the progress dialog and the
     * info dialog shows; gives the info dialog's visible texts, "|"-joined.
     */
    String trackInfo() throws InterruptedException {
        int[] texts = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            idle(0);
            Dialog info = null;
            boolean progress = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    progress |= dialog instanceof ProgressDialog;
                    info = dialog.findViewById(R.id.title_text) != null ? dialog : info;
                }
            }
            if (info != null && !progress) {
                StringBuilder s = new StringBuilder();
                for (int id : texts) {
                    TextView text = info.findViewById(id);
                    if (text.getVisibility() == View.VISIBLE) {
                        s.append(s.length() > 0 ? "|" : "").append(text.getText());
                    }
                }
                return s.toString();
            }
        }
        throw new AssertionError("no track info dialog");
    }

    /**
     * Serves the podcast feed that the expandable sections name (http://localhost:8765/.../feed.xml):
     * one item per title in episodes, read at each request.
     */
    static HttpServer serveFeed(List<String> episodes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Feed</title>");
            for (String title : episodes) {
                rss.append("<item><title>").append(title).append("</title><enclosure url=\"http://localhost:8765/")
                        .append(title.replace(' ', '_')).append(".wav\" type=\"audio/wav\"/></item>");
            }
            byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Activity's own managed dialogs (set for every test in robolectric.properties): Robolectric's
     * ShadowActivity keeps them in a map of its own that prepares a dialog only once, doesn't dismiss
     * a removed one and isn't saved across a recreate.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Reflector.reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /** Sends every HTTP request, such as the sample data's http://localhost:8765/..., to server. */
    static void proxyTo(HttpServer server) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
