/*
 * Robolectric tests of the download entries in the item menu on a Media list. open() gives the app
 * a validated network, points one seeded item's enclosure at a local HTTP server and shows the
 * list; open() must run first because it sets screen and item. menu() long-presses that item's row
 * and collects the media entries of the bottom sheet. choose() clicks one entry and runs the main
 * looper until a condition on the item's DownloadState holds. The tests then check the row's state
 * label and the separate Download list.
 */
package app.feed;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static com.google.android.exoplayer2.offline.Download.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.data.FeedItem;
import com.living.tarot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Screen screen;
    private FeedItem item;

    /** Validated network; one Media-module item whose enclosure is served by body; the Media list shown. */
    private void open(Supplier<byte[]> body) throws Exception {
        // The connectivity shadow reports the active network with internet and validated
        // capabilities, so the app sees a working, validated connection.
        ConnectivityManager cm = (ConnectivityManager) Screen.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        String url = Screen.serve("/e.mp3", "audio/mpeg", body);
        // Seeds an item of feed 3 published one hour ago, then stores the server URL as that
        // item's EnclosureLink, so downloads are served by body.
        Screen.app().dbManager.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = ? WHERE FeedItemId = ?",
                new Object[]{url, Screen.seed(3, "Episode", 1).getFeedItemId()});
        screen = Screen.start(list("Media"));
        // Position 0 is the leading spacer row, so the seeded item is at adapter position 1.
        item = screen.adapter().getItem(1);
    }

    private static Bundle list(String type) {
        Bundle b = new Bundle();
        b.putString("DisplayType", type);
        // The Media and Download lists are both opened on module 2.
        b.putLong("ModuleId", 2);
        return b;
    }

    /** Long-presses the row: the media rows of the item menu (after star, read, played, delete). */
    private List<TextView> menu() {
        screen.recycler().getLayoutManager().findViewByPosition(1).performLongClick();
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet);
        ViewGroup rows = (ViewGroup) sheet.getChildAt(0);
        List<TextView> media = new ArrayList<>();
        // Indexes 0 to 3 are the star, read, played and delete entries, so collecting starts at 4
        // and keeps only the media entries.
        for (int i = 4; i < rows.getChildCount(); i++)
            media.add((TextView) rows.getChildAt(i));
        return media;
    }

    private String offered() {
        StringBuilder s = new StringBuilder();
        for (TextView row : menu())
            s.append(row.getText()).append(';');
        // Closes the sheet so the next menu() long-presses the list again and reads a freshly
        // built sheet.
        ShadowDialog.getLatestDialog().dismiss();
        return s.toString();
    }

    private void choose(String title, BooleanSupplier until) throws InterruptedException {
        // Clicks every entry whose text equals title. If none matches, nothing is clicked and the
        // assertion below fails once the wait runs out.
        for (TextView row : menu())
            if (row.getText().toString().equals(title))
                row.performClick();
        // Up to 300 rounds of 250 ms looper time plus a 50 ms real sleep, about 15 s of real time,
        // so the download threads can make progress between looper runs.
        for (int i = 0; i < 300 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        // title is the failure message, so a timeout names the menu entry that did not reach its
        // state.
        assertTrue(title, until.getAsBoolean());
    }

    private TextView state() {
        return screen.recycler().getLayoutManager().findViewByPosition(1).findViewById(R.id.feeditem_download_state);
    }

    @Test
    public void downloadFromTheItemMenuCompletesShowsOnTheRowAndInTheDownloadList() throws Exception {
        // Serves 40,000 zero bytes as the enclosure.
        open(() -> new byte[40_000]);
        choose("Download", () -> item.DownloadState == STATE_COMPLETED);
        assertEquals("Downloaded", state().getText().toString());
        // The Download list shows the downloaded item followed by a placeholder row.
        assertEquals(List.of("Episode", "[ad]"), Screen.start(list("Download")).rows());
    }

    @Test
    public void pauseResumeAndDeleteAreOfferedByStateAndChangeIt() throws Exception {
        // The latch holds the first enclosure request open. Only the first call flips the flag, so
        // later requests answer at once.
        CountDownLatch go = new CountDownLatch(1);
        AtomicBoolean first = new AtomicBoolean(true);
        open(() -> {
            try {
                // the first request waits until the test lets it go
                if (first.getAndSet(false))
                    go.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return new byte[40_000];
        });
        // Before any download, only Download is offered.
        assertEquals("Download;", offered());
        // Because the first request is held, the download stays in the downloading state long
        // enough to be paused.
        choose("Download", () -> item.DownloadState == STATE_DOWNLOADING);
        assertEquals("Pause;Delete download;", offered());
        choose("Pause", () -> item.DownloadState == STATE_STOPPED);
        assertEquals("Paused", state().getText().toString());
        assertEquals("Resume;Delete download;", offered());
        // Releases the held request before resuming, so the resumed download can complete.
        go.countDown();
        choose("Resume", () -> item.DownloadState == STATE_COMPLETED);
        assertEquals("Delete download;", offered());
        // The test expects a deleted download to leave DownloadState at -1.
        choose("Delete download", () -> item.DownloadState == -1);
        assertEquals(View.GONE, state().getVisibility());
        assertTrue(Screen.start(list("Download")).emptyShown());
    }
}
