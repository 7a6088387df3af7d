/*
 * Test helper shared by the screen tests. start() builds MainActivity through Robolectric with the
 * given extras and then calls settle(). seed() inserts items through the app's DatabaseManager,
 * and serve() starts a local HTTP server. The accessors read the fragment in main_content_frame,
 * its recycler and its adapter. settle() mixes virtual looper time with real sleeps, so the app's
 * background threads get real time to finish while main-thread callbacks still run.
 */
package app.feed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.living.tarot.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import app.feed.articles.FeedArticleListFragment;
import app.feed.articles.adapter.FeedItemAdapter;

/** Test helper: starts MainActivity as the launcher does, lets background work settle and reads the screen. */
public final class Screen {
    /**
     * Kept so tests can deliver new intents to the running activity.
     */
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private Screen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** Stores an item of the feed (ids 1 and 2: News module, 3: Podcasts) published hoursAgo hours ago. */
    public static FeedItem seed(long feedId, String title, int hoursAgo) {
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        FeedItem item = new FeedItem();
        item.setFeed(feed);
        item.setTitle(title);
        item.setLink("https://example.com/" + title.replace(' ', '-'));
        // The long literal keeps the multiplication in long arithmetic; for example, 2 hours gives
        // 7,200,000 ms before now.
        item.setPubDate(new Date(System.currentTimeMillis() - hoursAgo * 3600_000L));
        app().dbManager.insertFeedItem(item);
        return item;
    }

    /** Serves what content gives at path from a server on 127.0.0.1 (port 0) and returns its URL; the server stops with the JVM. */
    public static String serve(String path, String contentType, Supplier<byte[]> content) throws IOException {
        // Port 0 lets the system pick a free port, so each call gets its own server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // content is called on the server's thread for every request, so a supplier may block
            // or change its answer between requests.
            byte[] body = content.get();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Builds the URL from the port actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static Screen start(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (extras != null)
            intent.putExtras(extras);
        // setup() drives the activity through create, start, resume and visible.
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class, intent).setup());
        settle();
        return screen;
    }

    /** Runs the main looper while background tasks finish (bounded). */
    public static void settle() {
        // 25 rounds of 200 ms looper time and a 40 ms sleep: 5 s of virtual time over about 1 s of
        // real time.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public FeedArticleListFragment fragment() {
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    public RecyclerView recycler() {
        return fragment().getView().findViewById(R.id.feeditem_recycler);
    }

    public FeedItemAdapter adapter() {
        return (FeedItemAdapter) recycler().getAdapter();
    }

    /** Row titles in list order; "[ad]" for a placeholder row (the leading spacer row is left out). */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Before the list has an adapter, the screen has no rows.
        if (adapter() == null)
            return rows;
        List<FeedItem> items = adapter().getItems();
        // Index 0 is the spacer row. Null entries are placeholder rows.
        for (int i = 1; i < items.size(); i++)
            rows.add(items.get(i) == null ? "[ad]" : items.get(i).getTitle());
        return rows;
    }

    public String title() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Adds the subtitle after " | " only when there is one, for example "Tarot Reader | 3
        // unread".
        return toolbar.getTitle() + (toolbar.getSubtitle() != null ? " | " + toolbar.getSubtitle() : "");
    }

    public boolean emptyShown() {
        TextView empty = fragment().getView().findViewById(R.id.empty);
        // isShown() is also false when an ancestor is hidden.
        return empty.isShown();
    }
}
