/*
 * Plain holder with one public, mutable list field and no behaviour.
 */
package app.feed.model;

import java.util.List;

/** A FeedGroup module's JsonData: the Guids of the feeds it shows. */
public class FeedGroup {
    public List<String> feeds;
}
