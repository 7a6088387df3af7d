/*
 * Runs feed syncs one at a time on a single background thread. syncModule and syncAll only queue a
 * task. Each task picks module ids, syncs every stored feed of those modules, and for each feed
 * parses it, prepares and inserts its items and saves the feed. Every task, failed or not, ends by
 * broadcasting refreshAction.
 */
package com.appyet.manager;

import android.content.Intent;
import android.text.Html;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.feed.parser.formats.AtomParser;
import app.feed.parser.formats.FeedParser;
import app.feed.parser.formats.ParseResult;
import app.feed.parser.formats.RdfParser;
import app.feed.parser.formats.RssParser;
import app.feed.util.Logger;

/** Fetches feeds on a background thread, stores their new items and broadcasts refreshAction when a sync ends. */
public class SyncManager {
    private final ApplicationContext appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger syncCount = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Above zero while any sync waits or runs: the count rises before the task is queued and falls
     * in its finally block.
     */
    public int getSyncCount() {
        return syncCount.get();
    }

    /**
     * The summary is the description as plain text with whitespace runs collapsed, trimmed and cut
     * to 300 characters, so "<p>Hi<img src=x>  there</p>" becomes "Hi there". The thumbnail is the
     * enclosure link for an image/ enclosure, else the first image, else null. A missing date
     * becomes the sync time and a missing guid the link.
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getDescription() != null) {
            // fromHtml turns images into U+FFFC
            String text = Html.fromHtml(item.getDescription()).toString().replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
            item.setSummary(text.length() > 300 ? text.substring(0, 300) : text);
        }
        if (item.getEnclosureType() != null && item.getEnclosureType().startsWith("image/")) {
            item.setThumbnail(item.getEnclosureLink());
        } else {
            List<String> images = item.getImages();
            item.setThumbnail(images == null || images.isEmpty() ? null : images.get(0));
        }
        if (item.getPubDate() == null) {
            item.setPubDate(new Date());
        }
        if (item.getGuid() == null) {
            item.setGuid(item.getLink());
        }
    }

    /**
     * Inserts items one at a time in list order; with store false nothing happens.
     */
    public void processFeedItems(List<FeedItem> items, boolean store) {
        if (store) {
            for (FeedItem item : items) {
                appContext.dbManager.insertFeedItem(item);
            }
        }
    }

    public void syncModule(Long moduleId, boolean manual) {
        queue(moduleId);
    }

    public void syncAll(boolean manual) {
        queue(null);
    }

    /** Queues a sync of one module's feeds, or of every subscribed module's when moduleId is null. */
    private void queue(Long moduleId) {
        syncCount.incrementAndGet();
        executor.execute(() -> {
            try {
                // The set is built when the task runs, so subscription changes made after queueing
                // still count, and an explicit moduleId is synced even if unsubscribed.
                Set<Long> moduleIds = new HashSet<>();
                if (moduleId != null) {
                    moduleIds.add(moduleId);
                } else {
                    for (Module module : appContext.dbManager.getModules()) {
                        if (module.getIsSubscribed()) {
                            moduleIds.add(module.getModuleId());
                        }
                    }
                }
                for (Feed feed : appContext.dbManager.getFeeds()) {
                    if (moduleIds.contains(feed.getModuleId())) {
                        syncFeed(feed);
                    }
                }
            } catch (Exception ex) {
                // A failure while listing modules or feeds ends this task early; syncFeed catches
                // its own errors, so one bad feed never stops the rest.
                Logger.error(ex);
            } finally {
                syncCount.decrementAndGet();
                // Sent after the count drops, so a receiver that checks getSyncCount sees this
                // task as finished.
                appContext.sendBroadcast(new Intent(appContext.refreshAction));
            }
        });
    }

    private void syncFeed(Feed feed) {
        try {
            // an unknown type tries RSS, then Atom, then RDF, each only after the one before Failed
            Feed.FeedTypeEnum[] types = feed.getFeedType() == null ? Feed.FeedTypeEnum.values() : new Feed.FeedTypeEnum[]{feed.getFeedType()};
            ParseResult result = null;
            Feed.FeedTypeEnum type = null;
            // ATOM and RDF get their own parsers and any other type gets RSS; type keeps the type
            // of the parser whose result ended the loop.
            for (Feed.FeedTypeEnum t : types) {
                type = t;
                FeedParser parser = t == Feed.FeedTypeEnum.ATOM ? new AtomParser(appContext) : t == Feed.FeedTypeEnum.RDF ? new RdfParser(appContext) : new RssParser(appContext);
                result = parser.parse(feed);
                if (result.getStatus() != ParseResult.Status.Failed) {
                    break;
                }
            }
            // Only Success is stored; any other status, including the last parser's Failed, leaves
            // the feed and its items untouched.
            if (result.getStatus() != ParseResult.Status.Success) {
                return;
            }
            Feed parsed = result.getFeed();
            for (FeedItem item : parsed.getFeedItems()) {
                // Items are tied to the stored feed, not the parsed copy, and prepared before
                // insertion so their derived fields are saved.
                prepareFeedItem(feed, item);
            }
            processFeedItems(parsed.getFeedItems(), true);
            // A parse without a title or image keeps the stored values, but the ETag is always
            // replaced, even by null.
            if (parsed.getTitle() != null) {
                feed.setTitle(parsed.getTitle());
            }
            if (parsed.getImageLink() != null) {
                feed.setImageLink(parsed.getImageLink());
            }
            // Saving the working type makes later syncs of this feed try only that parser.
            feed.setFeedType(type);
            feed.setETag(parsed.getETag());
            appContext.dbManager.updateFeed(feed);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
}
