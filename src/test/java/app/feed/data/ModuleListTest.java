/*
 * Tests module lists, mark all read and the DatabaseManager query rules. open() starts
 * MainActivity on one display type and module. titles() flattens items into a comma-ended string,
 * skipping null placeholders. read() lists the read items among up to 99 items. By the assertions,
 * module 1 is News (feeds 1 and 2), 2 is Podcasts, 3 is the Starred query and 4 is the Top stories
 * group.
 */
package app.feed.data;

import static app.feed.Screen.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.appyet.data.FeedItem;
import com.appyet.manager.DatabaseManager;
import com.living.tarot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.feed.Screen;
import app.feed.model.FeedGroup;

/** Module lists, mark all read and the database rules the lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModuleListTest {
    private final DatabaseManager db = Screen.app().dbManager;

    private static Screen open(String type, long id, String term) {
        Bundle b = new Bundle();
        b.putString("DisplayType", type);
        b.putLong("ModuleId", id);
        b.putString("SearchTerm", term);
        return Screen.start(b);
    }

    /** Titles, comma ended; read items only when readOnly. */
    private static String titles(List<FeedItem> items, boolean readOnly) {
        StringBuilder b = new StringBuilder();
        for (FeedItem i : items)
            if (i != null && (i.getIsRead() || !readOnly))
                b.append(i.getTitle()).append(',');
        return b.toString();
    }

    private void assertScreen(Screen s, String title, String rows) {
        // In these tests all four seeded items are unread when the screen opens.
        assertEquals(title + " | 4 unread", s.title());
        assertEquals(rows, titles(s.adapter().getItems(), false));
    }

    private String read() {
        return titles(db.getAllFeedItems(99, 0), true);
    }

    @Test
    public void moduleListsShowTheirItems() {
        seed(1, "World", 1);
        seed(2, "Tech", 2);
        seed(3, "Episode", 3);
        db.updateStar(seed(3, "Starred episode", 4).getFeedItemId(), true);
        assertScreen(open("Module", 1, null), "News", "World,Tech,");
        assertScreen(open("Media", 2, null), "Podcasts", "Episode,Starred episode,");
        assertScreen(open("FeedQuery", 3, null), "Starred", "Starred episode,");
        assertScreen(open("FeedGroup", 4, null), "Top stories", "World,Tech,");
        assertScreen(open("Search", 0, "episode"), "episode", "Episode,Starred episode,");
    }

    private void markAllRead(Screen s, String before) {
        shadowOf(s.activity).clickMenuItem(R.id.menu_mark_all_read);
        Screen.settle();
        // The menu click alone marks nothing: before must still match until the positive button is
        // pressed.
        assertEquals(before, read());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
    }

    @Test
    public void markAllReadAsksThenMarksTheModulesItems() {
        FeedItem w = seed(1, "World", 1), t = seed(2, "Tech", 2);
        seed(3, "Episode", 3);
        db.updateStar(seed(3, "Starred episode", 4).getFeedItemId(), true);
        // An empty before means nothing has been read yet.
        markAllRead(open("Module", 1, null), "");
        assertEquals("World,Tech,", read());
        // Makes both News items unread again so the group test starts from the same state.
        db.updateRead(w, false);
        db.updateRead(t, false);
        markAllRead(open("FeedGroup", 4, null), "");
        assertEquals("World,Tech,", read());
        Screen s = open("FeedQuery", 3, null);
        // The Starred query marks only its starred item, leaving Episode as the one unread item.
        markAllRead(s, "World,Tech,");
        assertEquals("World,Tech,Starred episode,", read());
        assertEquals("Starred | 1 unread", s.title());
        // With no module, mark all read covers every item.
        markAllRead(Screen.start(null), "World,Tech,Starred episode,");
        assertEquals("World,Tech,Episode,Starred episode,", read());
    }

    @Test
    public void listRules() {
        // Items: B feed 2 at 2 h, D feed 1 at 4 h, A feed 1 at 1 h, C feed 3 at 3 h starred, E
        // feed 2 at 5 h. B is then marked read and D deleted, so the newest-first list is A,B,C,E.
        FeedItem b = seed(2, "B", 2), d = seed(1, "D", 4);
        seed(1, "A", 1);
        db.updateStar(seed(3, "C", 3).getFeedItemId(), true);
        seed(2, "E", 5);
        seed(3, "A", 0); // its link is stored already: not inserted twice
        db.updateRead(b, true);
        db.updateDeleted(d, true);
        List<FeedItem> all = db.getAllFeedItems(9, 0);
        assertEquals("A,B,C,E,", titles(all, false));
        // all.get(1) is B, whose feed 2 is titled Tech News.
        assertEquals("Tech News", all.get(1).getFeed().getTitle());
        // Limit 2 at offset 1 skips A and gives B,C.
        assertEquals("B,C,", titles(db.getAllFeedItems(2, 1), false));
        assertEquals("A,B,E,", titles(db.getFeedItemsByModule(1L, 9, 0), false));
        // Module 3 is a query on starred items, so only C matches.
        assertEquals("C,", titles(Screen.app().feedRepository.queryFeedItems(db.getModule(3L), 9, 0), false));
        FeedGroup g = new FeedGroup();
        g.feeds = Arrays.asList("feed-news-tech", "feed-podcast");
        // The group's feed keys cover feeds 2 and 3, so B, C and E match.
        assertEquals("B,C,E,", titles(db.getFeedItemsByFeedGroup(g, 9, 0), false));
        Screen.app().preferences.setHideRead(true);
        // Hiding read items drops B.
        assertEquals("A,C,E,", titles(db.getAllFeedItems(9, 0), false));
        Screen.app().preferences.setSortOrder(1);
        // Sort order 1 gives oldest first: E at 5 h, C at 3 h, A at 1 h.
        assertEquals("E,C,A,", titles(db.getAllFeedItems(9, 0), false));
        db.setModuleSubscribed(1L, false);
        // An unsubscribed module hides the items of feeds 1 and 2.
        assertEquals("C,", titles(db.getAllFeedItems(9, 0), false));
        // Items are still missing after resubscribing, so the cleanup removed the unsubscribed
        // module's items.
        db.cleanupFeedItems();
        db.setModuleSubscribed(1L, true);
        assertEquals("C,", titles(db.getAllFeedItems(9, 0), false));
    }

    @Test
    public void deletedRowsComeBackOnUndo() {
        FeedItem a = seed(1, "A", 1), b = seed(3, "B", 2);
        seed(2, "C", 3);
        // The null entry stands for a placeholder row. The count of 2 shows it is skipped.
        List<FeedItem> rows = Arrays.asList(null, a, b);
        assertEquals(2, db.updateDeletedItems(rows, true));
        assertEquals("C,", titles(db.getAllFeedItems(9, 0), false));
        assertFalse(db.insertFeedItem(a)); // a deleted item's link is not stored again
        assertEquals(2, db.updateDeletedItems(rows, false));
        assertEquals("A,B,C,", titles(db.getAllFeedItems(9, 0), false));
    }
}
