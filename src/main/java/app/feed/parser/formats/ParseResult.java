/*
 * Final pair of status and feed returned by FeedParser.parse. feed is null for Failed and
 * NoChange, so callers check status before using it.
 */
package app.feed.parser.formats;

import com.appyet.data.Feed;

/** Outcome of parsing one feed: a status and, on Success, the parsed feed with its items. */
public class ParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
