/*
 * Kinds of content an article list can be asked to show.
 */
package app.feed.content.type;

/** What an article list shows. */
public enum DisplayType {
    All, Module, Media, Search, FeedQuery, FeedGroup, Preview, Download
}
