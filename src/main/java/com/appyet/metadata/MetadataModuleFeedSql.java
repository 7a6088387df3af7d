/*
 * Gson-filled record; FeedRepository runs the Query of the first entry whose ModuleId equals a
 * module's Id.
 */
package com.appyet.metadata;

/** The WHERE condition on FeedItem that a FeedQuery module lists. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
