/*
 * Tests launching with no extras: all items appear newest first, a placeholder follows the first
 * row, the title shows the unread count, and an empty database shows the empty view.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsAllItemsNewestFirstWithPlaceholderRows() {
        // Seeding out of publication order makes the assertion check the sorting: 1 hour ago is
        // newest and 3 hours ago is oldest.
        Screen.seed(1, "Middle", 2);
        Screen.seed(3, "Newest", 1);
        Screen.seed(2, "Oldest", 3);

        Screen screen = Screen.start(null);

        assertEquals(Arrays.asList("Newest", "[ad]", "Middle", "Oldest"), screen.rows());
        assertEquals("Tarot Reader | 3 unread", screen.title());
    }

    @Test
    public void startWithNoItemsShowsTheEmptyView() {
        assertTrue(Screen.start(null).emptyShown());
    }
}
