/*
 * Tests feed preview by URL, format detection and unchanged-feed handling in the parsers, and
 * pull-to-refresh sync. Every feed document comes from a local server through serve(). The server
 * calls the supplier on each request, so a test can swap the document or hold the answer back.
 * settleUntil() repeats Screen.settle() until the list shows the expected rows, and asserts them
 * at the end.
 */
package app.feed;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.os.Bundle;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import app.feed.parser.formats.AtomParser;
import app.feed.parser.formats.ParseResult;
import app.feed.parser.formats.ParseResult.Status;
import app.feed.parser.formats.RssParser;

/** Preview a feed by URL and pull to refresh, and the parsers and sync they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    static final String RSS = "<rss><channel><title>C</title><item><title>%s</title><link>http://x/%1$s</link>"
            + "<pubDate>Mon, 2 Jan 2023 10:00:00 +0000</pubDate></item></channel></rss>";
    static final String ATOM = "<feed xmlns='http://www.w3.org/2005/Atom'><entry><title>A</title><link href='http://x/A'/>"
            + "<updated>2023-01-02T10:00:00Z</updated></entry></feed>";
    static final String RDF = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:dc='http://purl.org/dc/elements/1.1/'>"
            + "<item><title>D</title><link>http://x/D</link><dc:date>2023-01-02T10:00:00Z</dc:date></item></rdf:RDF>";

    static String serve(Supplier<String> doc) throws Exception {
        // The document is read when a request arrives, not when serve() is called.
        return Screen.serve("/f.xml", "text/xml", () -> doc.get().getBytes());
    }

    /** Settles (bounded) until the list shows rows, then asserts it does. */
    static void settleUntil(Screen screen, String... rows) {
        // At most ten settles, each of 25 looper rounds, before the final assertion reports the
        // mismatch.
        for (int i = 0; i < 10 && !screen.rows().equals(Arrays.asList(rows)); i++)
            Screen.settle();
        assertEquals(Arrays.asList(rows), screen.rows());
    }

    @Test
    public void previewShowsTheServedFeedOfEachFormatAndStoresNothing() throws Exception {
        String[] docs = {String.format(RSS, "R"), ATOM, RDF};
        for (String doc : docs) {
            Bundle extras = new Bundle();
            extras.putString("DisplayType", "Preview");
            extras.putString("PreviewLink", serve(() -> doc));
            extras.putString("PreviewTitle", "Peek");
            Screen screen = Screen.start(extras);
            // The identity checks work because docs holds the very ATOM and RDF constants. The
            // formatted RSS string is neither, so it maps to "R".
            String t = doc == ATOM ? "A" : doc == RDF ? "D" : "R";
            settleUntil(screen, t, "[ad]");
            FeedItem item = screen.adapter().getItems().get(1);
            assertEquals("http://x/" + t + " 1672653600000", item.getLink() + " " + item.getPubDate().getTime());
            // Splits off the " | unread" subtitle part and keeps only the toolbar title.
            assertEquals("Peek", screen.title().split(" \\|")[0]);
        }
        // Preview parses and shows items but leaves the FeedItem table empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(Screen.app().dbManager.getReadableDatabase(), "FeedItem"));
    }

    @Test
    public void anotherFormatFailsAndAnUnchangedFeedIsNoChange() throws Exception {
        Feed feed = new Feed();
        feed.setLink(serve(() -> ATOM));
        // The RSS parser reports Failed on an Atom document.
        assertEquals(Status.Failed, new RssParser(Screen.app()).parse(feed).getStatus());
        ParseResult result = new AtomParser(Screen.app()).parse(feed);
        assertEquals(Status.Success, result.getStatus());
        // Passing back the ETag from the successful parse makes a second parse of the same
        // document report NoChange.
        feed.setETag(result.getFeed().getETag());
        assertEquals(Status.NoChange, new AtomParser(Screen.app()).parse(feed).getStatus());
    }

    @Test
    public void pullToRefreshSyncsTheModuleAndItsBroadcastShowsTheNewItemsOnce() throws Exception {
        AtomicReference<CompletableFuture<String>> doc = new AtomicReference<>();
        // Points every feed of module 1 at the server. Each request blocks on whatever future doc
        // holds until the test completes it.
        Screen.app().dbManager.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? WHERE ModuleId = ?", new Object[]{serve(() -> doc.get().join()), 1});
        Bundle extras = new Bundle();
        extras.putString("DisplayType", "Module");
        extras.putLong("ModuleId", 1);
        Screen screen = Screen.start(extras);
        // the feed answers when the test completes doc, after the refresh's own reload: the broadcast must reload the list
        doc.set(new CompletableFuture<>());
        screen.fragment().onRefresh();
        Screen.settle();
        // The feed has not answered yet, so the list is still empty.
        assertEquals(0, screen.rows().size());
        String old = String.format(RSS, "Old");
        doc.get().complete(old);
        settleUntil(screen, "Old", "[ad]");
        // both feeds of the module serve doc: each item is stored once
        doc.set(new CompletableFuture<>());
        screen.fragment().onRefresh();
        Screen.settle();
        doc.get().complete(old.replace("</channel>", "<item><title>New</title><link>http://x/New</link></item></channel>"));
        // Both feeds served the same document, yet each item appears once.
        settleUntil(screen, "New", "[ad]", "Old");
    }
}
