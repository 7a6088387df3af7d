/*
 * Stores modules, feeds and feed items in one SQLite database and maps the rows to Module, Feed
 * and FeedItem. Every list query goes through list, which wraps the caller's condition with the
 * shared rules and paging and hands the SQL to read. read maps ITEM_SELECT columns by position and
 * attaches each item's Feed. Writes go through exec, which binds arguments in order and returns
 * the rows changed. Preferences set the sort order and read-item hiding each time a list query is
 * built.
 */
package com.appyet.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.model.FeedGroup;

/** SQLite store of modules, feeds and feed items; seeded from the metadata on first creation. */
public class DatabaseManager extends SQLiteOpenHelper {
    /**
     * The column order here is the index order that read uses, 0 to 17, so a new column must be
     * added to both.
     */
    private static final String ITEM_SELECT = "SELECT FeedItemId, FeedId, Guid, Title, Link, Description, Summary, Thumbnail, Author, PubDate, "
            + "EnclosureLink, EnclosureType, EnclosureLength, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted FROM FeedItem";
    /**
     * Its one ? is bound to 1 to keep items of subscribed modules, or to 0 to pick items of
     * unsubscribed ones. Feeds with no matching Module row meet neither condition.
     */
    private static final String SUBSCRIBED_FEEDS = "FeedId IN (SELECT FeedId FROM Feed JOIN Module USING (ModuleId) WHERE IsSubscribed = ?)";
    private final Metadata metadata;
    private final Preferences preferences;

    public DatabaseManager(Context context, Metadata metadata, Preferences preferences) {
        super(context, "feeds.db", null, 1);
        this.metadata = metadata;
        this.preferences = preferences;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, ETag TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, "
                + "Summary TEXT, Thumbnail TEXT, Author TEXT, PubDate INTEGER, EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, "
                + "EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER, IsStar INTEGER, IsDeleted INTEGER)");
        // The index on Link serves the duplicate check in insertFeedItem.
        db.execSQL("CREATE INDEX FeedItemLink ON FeedItem (Link)");
        // Modules keep their metadata ids and all start subscribed.
        for (MetadataModule m : metadata.MetadataModules)
            db.execSQL("INSERT INTO Module VALUES (?, ?, ?, ?, ?, ?, 1)", new Object[]{m.Id, m.Guid, m.Name, m.Type, m.Layout, m.JsonData});
        // Feeds get new autoincrement ids; FeedType and ETag stay null until updateFeed sets them.
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds)
            db.execSQL("INSERT INTO Feed (ModuleId, Guid, Title, Link, ImageLink) VALUES (?, ?, ?, ?, ?)", new Object[]{f.ModuleId, f.Guid, f.Title, f.Link, f.ImageLink});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT ModuleId, Guid, Name, Type, Layout, JsonData, IsSubscribed FROM Module", null)) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(c.getLong(0));
                m.setGuid(c.getString(1));
                m.setName(c.getString(2));
                m.setType(c.getString(3));
                m.setLayout(c.getString(4));
                m.setJsonData(c.getString(5));
                m.setIsSubscribed(c.getInt(6) == 1);
                modules.add(m);
            }
        }
        return modules;
    }

    /**
     * Scans every module row; an unknown or null id gives null.
     */
    public Module getModule(Long id) {
        for (Module m : getModules())
            if (m.getModuleId().equals(id))
                return m;
        return null;
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Guid, Title, Link, ImageLink, FeedType, ETag FROM Feed", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(0));
                f.setModuleId(c.getLong(1));
                f.setGuid(c.getString(2));
                f.setTitle(c.getString(3));
                f.setLink(c.getString(4));
                f.setImageLink(c.getString(5));
                f.setFeedType(c.isNull(6) ? null : Feed.FeedTypeEnum.valueOf(c.getString(6)));
                f.setETag(c.getString(7));
                feeds.add(f);
            }
        }
        return feeds;
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // An always-true condition, so only the list rules and paging limit the result.
        return list("1 = 1", limit, offset);
    }

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        return list("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", limit, offset, moduleId);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped in % on both sides, so it matches anywhere in the title or
        // description.
        return list("Title LIKE ? OR Description LIKE ?", limit, offset, "%" + term + "%", "%" + term + "%");
    }

    /** FeedQuery lists: where is a condition on FeedItem from the metadata. */
    public List<FeedItem> getFeedItemsByQuery(String where, long limit, long offset) {
        // where is pasted into the SQL text and gets no arguments, so it must be a complete
        // condition with no ? placeholders.
        return list(where, limit, offset);
    }

    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        // An empty id list returns an empty list without running a query.
        if (ids.isEmpty())
            return new ArrayList<>();
        // where takes no arguments of its own; the id placeholders follow it and are bound in list
        // order.
        return list(where + " AND FeedItemId IN (" + marks(ids.size()) + ")", limit, offset, ids.toArray());
    }

    public List<FeedItem> getFeedItemsByFeedGroup(FeedGroup group, long limit, long offset) {
        // group.feeds holds feed Guids, bound in order to the placeholders that inGroup builds.
        return list(inGroup(group), limit, offset, group.feeds.toArray());
    }

    /** Re-reads the stored rows of items (any state), skipping null rows and negative ids. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        // Unlike list, this query adds no deleted, read or subscription filter and no ORDER BY.
        // Rows come back in SQLite's order rather than the order of items, and ids with no row are
        // simply absent.
        List<Object> ids = new ArrayList<>();
        for (FeedItem item : items)
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0)
                ids.add(item.getFeedItemId());
        if (ids.isEmpty())
            return new ArrayList<>();
        return read(ITEM_SELECT + " WHERE FeedItemId IN (" + marks(ids.size()) + ")", ids.toArray());
    }

    public int countUnread() {
        // The subscription placeholder is bound as the string "1". SQLite's integer affinity on
        // IsSubscribed makes it compare as the number 1.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND " + SUBSCRIBED_FEEDS, new String[]{"1"});
    }

    /** Stores item unless an item with its Link exists; sets its new FeedItemId. */
    public boolean insertFeedItem(FeedItem item) {
        SQLiteDatabase db = getWritableDatabase();
        // Duplicates are found by Link only, so items with a null Link are always inserted.
        if (item.getLink() != null && DatabaseUtils.queryNumEntries(db, "FeedItem", "Link = ?", new String[]{item.getLink()}) > 0)
            return false;
        ContentValues v = new ContentValues();
        // The item's Feed must be set and already saved, because its FeedId is what gets stored.
        v.put("FeedId", item.getFeed().getFeedId());
        v.put("Guid", item.getGuid());
        v.put("Title", item.getTitle());
        v.put("Link", item.getLink());
        v.put("Description", item.getDescription());
        v.put("Summary", item.getSummary());
        v.put("Thumbnail", item.getThumbnail());
        v.put("Author", item.getAuthor());
        v.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        v.put("EnclosureLink", item.getEnclosureLink());
        v.put("EnclosureType", item.getEnclosureType());
        v.put("EnclosureLength", item.getEnclosureLength());
        v.put("EnclosureDuration", item.getEnclosureDuration());
        v.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        v.put("IsRead", item.getIsRead());
        v.put("IsStar", item.getIsStar());
        v.put("IsDeleted", item.getIsDeleted());
        // insert returns the new row id, or -1 when the row is not written; reloadFeedItems skips
        // such negative ids.
        item.setFeedItemId(db.insert("FeedItem", null, v));
        return true;
    }

    public void updateFeed(Feed feed) {
        // Only these four columns change; Guid, Link and ModuleId keep their seeded values.
        exec("UPDATE Feed SET Title = ?, ImageLink = ?, FeedType = ?, ETag = ? WHERE FeedId = ?", feed.getTitle(), feed.getImageLink(),
                feed.getFeedType() == null ? null : feed.getFeedType().name(), feed.getETag(), feed.getFeedId());
    }

    public void updateModuleLayout(Long moduleId, String layout) {
        exec("UPDATE Module SET Layout = ? WHERE ModuleId = ?", layout, moduleId);
    }

    public void setModuleSubscribed(Long id, boolean subscribed) {
        exec("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?", subscribed, id);
    }

    /** Deletes the items of unsubscribed modules' feeds. */
    public void cleanupFeedItems() {
        // Binding 0 selects the feeds of unsubscribed modules; items of feeds with no Module row
        // are kept.
        exec("DELETE FROM FeedItem WHERE " + SUBSCRIBED_FEEDS, 0);
    }

    public void updateRead(FeedItem item, boolean read) {
        exec("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", read, item.getFeedItemId());
    }

    public void updateStar(Long id, boolean star) {
        exec("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", star, id);
    }

    public void updateEnclosurePosition(Long id, int position) {
        exec("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", position, id);
    }

    public void updateDeleted(FeedItem item, boolean deleted) {
        exec("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", deleted, item.getFeedItemId());
    }

    /** Returns the number of rows changed. */
    public int updateDeletedItems(List<FeedItem> items, boolean deleted) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        // All updates share one transaction, so if an update throws, none of the changes is kept.
        db.beginTransaction();
        try {
            for (FeedItem item : items)
                if (item != null)
                    count += exec("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", deleted, item.getFeedItemId());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** A FeedGroup module owns no feeds: its items are those of the feeds its JsonData names. */
    public void markModuleRead(Long moduleId) {
        Module module = getModule(moduleId);
        // Both branches mark every matching item read whatever its deleted or subscription state,
        // unlike the list queries.
        if ("FeedGroup".equals(module.getType())) {
            // Gson parses JsonData into a FeedGroup whose feeds are feed Guids.
            FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
            exec("UPDATE FeedItem SET IsRead = 1 WHERE " + inGroup(group), group.feeds.toArray());
        } else
            exec("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", moduleId);
    }

    public void markReadByQuery(String where) {
        // where is pasted into the SQL with no arguments, as in getFeedItemsByQuery.
        exec("UPDATE FeedItem SET IsRead = 1 WHERE " + where);
    }

    public void markItemsRead(List<FeedItem> items) {
        // Runs one UPDATE per item with no enclosing transaction, unlike updateDeletedItems.
        for (FeedItem item : items)
            if (item != null)
                updateRead(item, true);
    }

    /** A list query: cond plus the list rules (not deleted, subscribed, hide-read, sort order, paging). */
    private List<FeedItem> list(String cond, long limit, long offset, Object... condArgs) {
        // A sort order of 1 is ascending; any other value is descending.
        String dir = preferences.getSortOrder() == 1 ? "ASC" : "DESC";
        List<Object> args = new ArrayList<>();
        Collections.addAll(args, condArgs);
        // Arguments follow the placeholder order: the condition's own, then 1 for the subscription
        // test, then limit and offset. For example, searchFeedItems("cat", 20, 40) binds %cat%,
        // %cat%, 1, 20, 40.
        Collections.addAll(args, 1, limit, offset);
        // The parentheses keep an OR in cond from escaping the rules. Without them, Title LIKE ?
        // OR Description LIKE ? AND IsDeleted = 0 ... would return every item whose title matches,
        // deleted or not. FeedItemId breaks PubDate ties so that pages neither overlap nor skip
        // rows. Null PubDates sort first when ascending and last when descending.
        return read(ITEM_SELECT + " WHERE (" + cond + ") AND IsDeleted = 0" + (preferences.isHideRead() ? " AND IsRead = 0" : "")
                + " AND " + SUBSCRIBED_FEEDS + " ORDER BY PubDate " + dir + ", FeedItemId " + dir + " LIMIT ? OFFSET ?", args.toArray());
    }

    /** Runs an ITEM_SELECT query; each item gets its Feed. */
    private List<FeedItem> read(String sql, Object... args) {
        // All feeds are loaded on every call so that each item gets its Feed; an item whose FeedId
        // has no Feed row gets a null Feed.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds())
            feeds.put(feed.getFeedId(), feed);
        String[] strings = new String[args.length];
        // rawQuery takes only string arguments, so numbers are bound as their text, for example
        // limit 20 as "20". A Boolean would become "true", so callers pass 1 or 0 instead.
        for (int i = 0; i < args.length; i++)
            strings[i] = String.valueOf(args[i]);
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, strings)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(0));
                item.setFeed(feeds.get(c.getLong(1)));
                item.setGuid(c.getString(2));
                item.setTitle(c.getString(3));
                item.setLink(c.getString(4));
                item.setDescription(c.getString(5));
                item.setSummary(c.getString(6));
                item.setThumbnail(c.getString(7));
                item.setAuthor(c.getString(8));
                item.setPubDate(c.isNull(9) ? null : new Date(c.getLong(9)));
                item.setEnclosureLink(c.getString(10));
                item.setEnclosureType(c.getString(11));
                item.setEnclosureLength(c.isNull(12) ? null : c.getLong(12));
                item.setEnclosureDuration(c.isNull(13) ? null : c.getInt(13));
                item.setEnclosureCurrentPosition(c.isNull(14) ? null : c.getInt(14));
                item.setIsRead(c.getInt(15) == 1);
                item.setIsStar(c.getInt(16) == 1);
                item.setIsDeleted(c.getInt(17) == 1);
                items.add(item);
            }
        }
        return items;
    }

    private int exec(String sql, Object... args) {
        // Arguments bind to 1-based positions in order. executeUpdateDelete returns the number of
        // rows an UPDATE or DELETE changed, and the statement is closed afterwards.
        try (SQLiteStatement s = getWritableDatabase().compileStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                DatabaseUtils.bindObjectToProgram(s, i + 1, args[i]);
            return s.executeUpdateDelete();
        }
    }

    private static String inGroup(FeedGroup group) {
        // Matches feeds by Guid rather than FeedId, with one placeholder per group feed.
        return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + marks(group.feeds.size()) + "))";
    }

    private static String marks(int n) {
        // Builds n comma-separated placeholders; for example, 3 gives "?, ?, ?".
        return String.join(", ", Collections.nCopies(n, "?"));
    }
}
