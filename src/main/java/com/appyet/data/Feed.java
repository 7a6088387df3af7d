/*
 * Plain holder for one row of the Feed table. DatabaseManager fills every column field in getFeeds
 * and writes Title, ImageLink, FeedType and ETag back in updateFeed. FeedType is stored as the
 * enum name and stays null until updateFeed first saves one, because seeded rows leave that column
 * empty.
 */
package com.appyet.data;

import java.util.List;

/** A feed row (table Feed) with the items a parser read for it. */
public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long FeedId;
    private Long ModuleId;
    private String Guid;
    private String Title;
    private String Link;
    private String ImageLink;
    private FeedTypeEnum FeedType;
    private String ETag;
    /**
     * Not a table column: getFeeds leaves it null, so only code that sets it will find items here.
     */
    private List<FeedItem> FeedItems;

    public Long getFeedId() { return FeedId; }
    public void setFeedId(Long v) { FeedId = v; }
    public Long getModuleId() { return ModuleId; }
    public void setModuleId(Long v) { ModuleId = v; }
    public String getGuid() { return Guid; }
    public void setGuid(String v) { Guid = v; }
    public String getTitle() { return Title; }
    public void setTitle(String v) { Title = v; }
    public String getLink() { return Link; }
    public void setLink(String v) { Link = v; }
    public String getImageLink() { return ImageLink; }
    public void setImageLink(String v) { ImageLink = v; }
    public FeedTypeEnum getFeedType() { return FeedType; }
    public void setFeedType(FeedTypeEnum v) { FeedType = v; }
    public String getETag() { return ETag; }
    public void setETag(String v) { ETag = v; }
    public List<FeedItem> getFeedItems() { return FeedItems; }
    public void setFeedItems(List<FeedItem> v) { FeedItems = v; }
}
