/*
 * Tests search, row taps, the per-module layout menu, unsubscribing and scroll-driven hiding of
 * the toolbar and media bar in MainActivity. The Searchable shadow gives SearchManager a
 * SearchableInfo built from res/xml/searchable.xml, so the toolbar SearchView can offer saved
 * suggestions. search() expands the toolbar search item and returns its view. drag() sends a
 * synthetic vertical swipe to a view.
 */
package app.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.util.*;
import android.view.*;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.*;
import androidx.recyclerview.widget.GridLayoutManager;

import com.living.tarot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListNavigationTest.Searchable.class)
public class ListNavigationTest {
    /** Robolectric's SearchManager knows no searchable activity; this reads res/xml/searchable.xml as a device does. */
    @Implements(SearchManager.class)
    public static class Searchable {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            // Advances the parser to the root element's start tag, so the attribute set built from
            // it reads that element's attributes.
            XmlPullParser p = Screen.app().getResources().getXml(R.xml.searchable);
            while (p.next() != XmlPullParser.START_TAG) ;
            // The constructor is not public, so it is reached by reflection.
            Constructor<SearchableInfo> c = SearchableInfo.class.getDeclaredConstructor(Context.class, AttributeSet.class, ComponentName.class);
            c.setAccessible(true);
            return c.newInstance(Screen.app(), Xml.asAttributeSet(p), name);
        }
    }

    private static SearchView search(Screen s) {
        MenuItem item = ((Toolbar) s.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // Expands the action view so the SearchView exists and is attached before it is returned.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    @Test
    public void searchShowsMatchesSavesSuggestionAndSuggestionClickSearches() throws Exception {
        Screen.seed(1, "Tarot cards", 1);
        Screen.seed(2, "Weather", 2);
        // A deleted item that matches the query must not show up in the results.
        Screen.app().dbManager.updateDeleted(Screen.seed(2, "Tarot deleted", 3), true);
        Screen s = Screen.start(null);
        search(s).setQuery("tarot", true);
        Screen.settle();
        assertEquals(List.of("Tarot cards", "[ad]"), s.rows());
        // Delivers a second query the way the system delivers search intents to a running
        // activity.
        s.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "weath"));
        Screen.settle();
        assertEquals(List.of("Weather", "[ad]"), s.rows());
        List<String> saved = new ArrayList<>();
        // Reads the saved suggestion queries in date order, which shows both searches were stored
        // in the order they ran.
        try (Cursor c = Screen.app().getContentResolver().query(Uri.parse("content://com.living.tarot.suggestion.provider/suggestions"),
                new String[]{"query"}, null, null, "date")) {
            while (c.moveToNext())
                saved.add(c.getString(0));
        }
        assertEquals(List.of("tarot", "weath"), saved);

        SearchView sv = search(s);
        // The suggestions query runs only in a shown window; Robolectric leaves the window GONE.
        Field f = View.class.getDeclaredField("mAttachInfo");
        f.setAccessible(true);
        Object info = f.get(sv);
        f = info.getClass().getDeclaredField("mWindowVisibility");
        f.setAccessible(true);
        f.set(info, View.VISIBLE);
        // false types the text without submitting it, which starts only the suggestions query.
        sv.setQuery("tar", false);
        Screen.settle();
        ((AutoCompleteTextView) sv.findViewById(R.id.search_src_text)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        Screen.settle();
        assertEquals(List.of("Tarot cards", "[ad]"), s.rows());
    }

    @Test
    public void tappingARowOpensItsLinkAndAPlaceholderNothing() {
        Screen.seed(1, "Tarot cards", 1);
        Screen.seed(1, "Weather", 2);
        Screen s = Screen.start(null);
        // Rows are Tarot cards, placeholder, Weather, so adapter position 2 is the placeholder and
        // opens no activity.
        s.recycler().findViewHolderForAdapterPosition(2).itemView.performClick();
        assertNull(shadowOf(Screen.app()).getNextStartedActivity());
        s.recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent i = shadowOf(Screen.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The link is the one seed() built from the title.
        assertEquals("https://example.com/Tarot-cards", i.getDataString());
    }

    private static int span(Screen s) {
        return ((GridLayoutManager) s.recycler().getLayoutManager()).getSpanCount();
    }

    @Test
    public void chosenLayoutIsUsedAndKeptForItsModule() {
        Screen.seed(1, "Tarot cards", 1);
        Bundle b = new Bundle();
        b.putString("DisplayType", "Feed");
        b.putLong("ModuleId", 1);
        Screen s = Screen.start(b);
        // A module with no stored layout starts with one span.
        assertEquals(1, span(s));
        assertTrue(((Toolbar) s.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_layout).isVisible());
        shadowOf(s.activity).clickMenuItem(R.id.menu_layout);
        Screen.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Screen.settle();
        assertEquals(3, span(s));
        assertEquals(List.of("Tarot cards"), s.rows());
        s.fragment().onRefresh();
        Screen.settle();
        assertEquals(3, span(s));
        // The layout is kept for module 1: a refresh and a fresh start both keep three spans,
        // while module 2's layout stays empty.
        assertEquals(3, span(Screen.start(b)));
        assertEquals("", Screen.app().dbManager.getModule(2L).getLayout());
        // search results of no module offer no layout
        s.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tarot"));
        Screen.settle();
        assertFalse(((Toolbar) s.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_layout).isVisible());
    }

    @Test
    public void unsubscribingGoesBackAndDropsTheModulesItemsCancelKeepsThem() {
        var news = Screen.seed(1, "Tarot cards", 1);
        var pod = Screen.seed(3, "Podcast", 2);
        Screen s = Screen.start(null);
        var first = s.fragment();
        // Opens module 1's Feed list on top of the start list.
        s.activity.openModule("Feed", 1L, "module-news", true, true);
        Screen.settle();
        // The first pass presses cancel and the second presses confirm. The row check before each
        // pass shows that cancel kept the items.
        for (int id : new int[]{R.id.cancel_button, R.id.confirm_button}) {
            assertEquals(List.of("Tarot cards", "[ad]"), s.rows());
            s.fragment().showUnsubscribeDialog();
            ShadowDialog.getLatestDialog().findViewById(id).performClick();
            Screen.settle();
        }
        // After confirming, the start list's fragment is shown again.
        assertSame(first, s.fragment());
        // Reloading both seeded items returns only the Podcast one: unsubscribing dropped the News
        // module's item.
        assertEquals(List.of("Podcast"), Screen.app().dbManager.reloadFeedItems(List.of(news, pod)).stream().map(i -> i.getTitle()).toList());
        assertEquals(List.of("Podcast", "[ad]"), Screen.start(null).rows());
    }

    /**
     * DOWN at x=100, then ten MOVE events 20 ms apart, each a tenth of the way from from to to,
     * then UP at 220 ms. For 400 to 50, y falls by 35 per step.
     */
    private static void drag(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, to, 0));
        Screen.settle();
    }

    @Test
    public void scrollingUpHidesToolbarAndMediaBarDownShowsThemATapNeither() {
        for (int i = 0; i < 30; i++)
            Screen.seed(1, "Item " + i, i + 1);
        Screen s = Screen.start(null);
        View bar = s.activity.findViewById(R.id.bottom_sheet_frame);
        View appBar = s.activity.findViewById(R.id.appBarLayout);
        // y=400 drags up from 400 to 50 and must hide the toolbar and slide the bar down by its
        // height. y=50 drags down from 50 to 400 and must show both. The tap after each drag must
        // leave that state unchanged.
        for (int y : new int[]{400, 50}) {
            drag(s.recycler(), y, 450 - y);
            drag(s.recycler(), 200, 200);
            assertEquals(y < 200, s.activity.isToolbarShown());
            assertEquals(y < 200, appBar.getTop() == 0);
            assertEquals(y < 200 ? 0 : bar.getHeight(), bar.getTranslationY(), 0);
        }
    }
}
