/*
 * Robolectric tests that open the article list with DisplayType and ModuleId arguments, seed items
 * through Screen.seed, act on rows, menus and dialogs, and check both the shown titles and the
 * stored rows. Each action is followed by Screen.settle so queued main-thread work has run before
 * the asserts. db reloads an item so flags come from the database, not the seeded object, and sql
 * sets columns that seeding leaves alone.
 */
package app.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.data.FeedItem;
import com.living.tarot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The article list's item menu, paging, bulk delete, hide read, sort, resume and layouts. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListActionsTest {
    private Screen s;

    private void open(String type, long moduleId) {
        Bundle b = new Bundle();
        b.putString("DisplayType", type);
        b.putLong("ModuleId", moduleId);
        s = Screen.start(b);
    }

    /**
     * Works only for a bound position, since findViewHolderForAdapterPosition gives null
     * otherwise. Positions count non-article rows too, so in the first test A is at 1 and B at 3.
     */
    private View row(int pos) {
        return s.recycler().findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Long-presses row pos and returns the item menu's window. */
    private View menu(int pos) {
        row(pos).performLongClick();
        Screen.settle();
        // The latest dialog is the item menu the long-press just opened.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the view under v showing text, then settles; false when there is none. */
    private static boolean click(View v, String text) {
        // Depth-first in child order, so the first match wins; contentEquals also matches styled
        // text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            v.performClick();
            Screen.settle();
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (click(((ViewGroup) v).getChildAt(i), text))
                return true;
        return false;
    }

    private void option(int id) {
        shadowOf(s.activity).clickMenuItem(id);
        Screen.settle();
    }

    private void confirm() {
        // Confirmations here are SweetAlert dialogs, reached through that library's confirm button
        // id.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Screen.settle();
    }

    private void undo() {
        // Searches the whole window, where the snackbar's Undo action appears, and fails the test
        // if it is absent.
        assertTrue(click(s.activity.getWindow().getDecorView(), "Undo"));
    }

    private List<String> items() {
        List<String> rows = new ArrayList<>(s.rows());
        // Ad rows are dropped so lists compare article titles only.
        rows.removeIf("[ad]"::equals);
        return rows;
    }

    private static FeedItem db(FeedItem item) {
        return Screen.app().dbManager.reloadFeedItems(List.of(item)).get(0);
    }

    private static void sql(String sql, Object... args) {
        Screen.app().dbManager.getWritableDatabase().execSQL(sql, args);
    }

    @Test
    public void itemMenuTogglesPlayedStarReadAndDeletesWithUndo() {
        FeedItem a = Screen.seed(1, "A", 1), b = Screen.seed(2, "B", 2);
        // Gives A an enclosure with duration 100, which the played toggle uses.
        sql("UPDATE FeedItem SET EnclosureLink = ?, EnclosureDuration = 100 WHERE FeedItemId = ?", "http://127.0.0.1:9/a.mp3", a.getFeedItemId());
        open("Module", 1);

        View m = menu(1);
        // A module list has no channel entry, so click finds nothing and returns false.
        assertFalse(click(m, "Go to channel"));
        assertTrue(click(m, "Mark played / unplayed"));
        // Marking played moves the position to the full duration and marks the item read, which
        // dims its title to half opacity.
        assertEquals(Integer.valueOf(100), db(a).getEnclosureCurrentPosition());
        assertTrue(db(a).getIsRead());
        assertEquals(0.5f, row(1).findViewById(R.id.feeditem_title).getAlpha(), 0);

        // starring marks it unread (the default preference); unstarring keeps the read state
        click(menu(1), "Star / unstar");
        assertTrue(db(a).getIsStar());
        assertFalse(db(a).getIsRead());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.feeditem_star).getVisibility());
        assertEquals(1f, row(1).findViewById(R.id.feeditem_title).getAlpha(), 0);
        click(menu(1), "Mark read / unread");
        click(menu(1), "Star / unstar");
        assertFalse(db(a).getIsStar());
        assertTrue(db(a).getIsRead());
        assertEquals(View.GONE, row(1).findViewById(R.id.feeditem_star).getVisibility());

        // Toggling again resets the position to 0 and marks the item unread.
        click(menu(1), "Mark played / unplayed");
        assertEquals(Integer.valueOf(0), db(a).getEnclosureCurrentPosition());
        assertFalse(db(a).getIsRead());

        // Deletion only sets IsDeleted, so undo clears the flag and the row returns.
        assertTrue(click(menu(3), "Delete"));
        assertEquals(Arrays.asList("A"), items());
        assertTrue(db(b).getIsDeleted());
        undo();
        assertEquals(Arrays.asList("A", "B"), items());
        assertFalse(db(b).getIsDeleted());
    }

    @Test
    public void gotoChannelOpensTheOwningModuleAndTheAllListHasNoItemMenu() {
        Screen.seed(2, "B", 1);
        // Without arguments the all-items list opens, and there a long-press shows no menu.
        s = Screen.start(null);
        row(1).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());

        open("FeedGroup", 4);
        assertTrue(s.title().startsWith("Top stories"));

        // From the feed group, the channel entry switches to module 1, titled News, showing only
        // B.
        assertTrue(click(menu(1), "Go to channel"));
        assertTrue(s.title().startsWith("News"));
        assertEquals(1, s.fragment().getArguments().getLong("ModuleId"));
        assertEquals(Arrays.asList("B"), items());
    }

    @Test
    public void scrollingToTheEndLoadsPagesOfFifty() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 180; i++)
            titles.add(Screen.seed(1, "T" + i, i + 1).getTitle());
        open("Module", 1);
        // With 180 items each scroll to the end adds up to 50 rows: 50, 100, 150, 180, and a last
        // scroll adds nothing.
        for (int size : new int[]{50, 100, 150, 180, 180}) {
            assertEquals(titles.subList(0, size), items());
            // a new layout after two extra pages: paging goes on after the last row loaded
            if (size == 150)
                s.fragment().onLayoutSelected("LIST");
            // A million pixels always reaches the end of the loaded rows.
            s.recycler().scrollBy(0, 1_000_000);
            Screen.settle();
        }
    }

    @Test
    public void deleteAllReadThenDeleteAllSkipStarredAndUndeletableAndUndoRestoresTheirOwnRows() {
        // Turns off deletion for the second configured feed; delete all must then keep C along
        // with the starred B.
        Screen.app().metadata.MetadataModuleFeeds.get(1).IsAllowDelete = false;
        FeedItem a = Screen.seed(1, "A", 1), b = Screen.seed(1, "B", 2);
        Screen.seed(2, "C", 3);
        Screen.seed(1, "D", 4);
        Screen.app().dbManager.updateRead(a, true);
        Screen.app().dbManager.updateStar(b.getFeedItemId(), true);
        open("Module", 1);
        // click returns false: the item menu at position 4 has no Delete entry.
        assertFalse(click(menu(4), "Delete"));

        // Delete all read removes only the read A.
        option(R.id.menu_deleteallread);
        confirm();
        assertEquals(Arrays.asList("B", "C", "D"), items());
        assertTrue(db(a).getIsDeleted());

        // Delete all then removes D alone, skipping starred B and undeletable C.
        option(R.id.menu_delete_all);
        confirm();
        assertEquals(Arrays.asList("B", "C"), items());
        // Undo restores only D from the last bulk delete; A, deleted earlier, stays gone.
        undo();
        assertEquals(Arrays.asList("B", "C", "D"), items());
    }

    @Test
    public void hideReadLeavesReadRowsOutAndShowReadBringsThemBack() {
        Screen.app().dbManager.updateRead(Screen.seed(1, "A", 1), true);
        Screen.seed(1, "B", 2);
        open("Module", 1);

        // Hide read drops the read A at once, and show read brings it back.
        option(R.id.menu_hide_read);
        assertEquals(Arrays.asList("B"), items());
        option(R.id.menu_show_read);
        assertEquals(Arrays.asList("A", "B"), items());
    }

    @Test
    public void sortOldestFirstReversesTheList() {
        Screen.seed(1, "A", 1);
        Screen.seed(1, "B", 2);
        open("Module", 1);

        // Entry 1 of the sort dialog is oldest first, turning A, B into B, A.
        option(R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Screen.settle();
        assertEquals(Arrays.asList("B", "A"), items());
    }

    @Test
    public void resumeShowsItemsChangedWhilePaused() {
        FeedItem a = Screen.seed(1, "A", 1);
        sql("UPDATE FeedItem SET EnclosureLink = ? WHERE FeedItemId = ?", "http://127.0.0.1:9/a.mp3", a.getFeedItemId());
        open("Module", 1);

        s.controller.pause();
        // the poll of the shown rows' download state rests while paused and starts again on resume
        FeedItem shown = s.adapter().getItem(1);
        shown.DownloadState = 2;
        Screen.settle();
        assertEquals(2, shown.DownloadState);
        // Changed in the database behind the list; resume must reload it so the new title and the
        // star appear.
        sql("UPDATE FeedItem SET Title = ?, IsStar = 1 WHERE FeedItemId = ?", "A2", a.getFeedItemId());
        s.controller.resume();
        Screen.settle();
        assertEquals(Arrays.asList("A2"), items());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.feeditem_star).getVisibility());
        // Once resumed, the poll overwrites the hand-set value with the state it reads, -1 here.
        s.adapter().getItem(1).DownloadState = 2;
        Screen.settle();
        assertEquals(-1, s.adapter().getItem(1).DownloadState);
    }

    @Test
    public void everyLayoutAndARotationShowTheRows() {
        Screen.seed(1, "A", 1);
        Screen.seed(1, "B", 2);
        open("Module", 1);

        // Every name, OTHER included, must show A first and both rows.
        for (String layout : new String[]{"GRID", "GRID_COMPACT", "TILE", "LIST", "LIST_RICH", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
                "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT", "OTHER"}) {
            s.fragment().onLayoutSelected(layout);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(layout, "A", ((TextView) row(1).findViewById(R.id.feeditem_title)).getText().toString());
            assertEquals(layout, Arrays.asList("A", "B"), items());
        }

        List<String> rows = s.rows();
        // Switching to landscape and applying the change must keep the same rows, ads included, in
        // the same order.
        RuntimeEnvironment.setQualifiers("+land");
        s.controller.configurationChange();
        Screen.settle();
        assertEquals(rows, s.rows());
        assertEquals("A", ((TextView) row(1).findViewById(R.id.feeditem_title)).getText().toString());
    }
}
