/*
 * Resolves a query-driven module's item list and carries feed collections shared with other code.
 * queryFeedItems links a stored Module to its configuration by equal Guid, links that entry's Id
 * to a stored SQL condition, and passes the query with limit and offset to the database manager.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Feeds shared between screens, and the FeedQuery module lists. */
public class FeedRepository {
    public List<Feed> feeds = new ArrayList<>();
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();
    private final ApplicationContext appContext;

    public FeedRepository(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Items matching the query of the metadata module whose Guid is module's Guid. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
            if (!metadataModule.Guid.equals(module.getGuid()))
                continue;
            for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                // Only the first SQL entry whose ModuleId equals the matched Id is used; later
                // entries for the same module are never reached.
                if (sql.ModuleId == metadataModule.Id)
                    return appContext.dbManager.getFeedItemsByQuery(sql.Query, limit, offset);
            }
        }
        // Reached when no configured module has this Guid or none has a query, so callers get an
        // empty list rather than null.
        return new ArrayList<>();
    }
}
