/*
 * Reads an RSS 1.0 document whose root is RDF in the RDF namespace. Its direct children are
 * matched by name alone: channel supplies the feed title, and each item becomes a FeedItem added
 * in document order. Item fields come from plain title, link and description elements plus Dublin
 * Core date and creator; everything else is skipped.
 */
package app.feed.parser.formats;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RDF / RSS 1.0 parser (root rdf:RDF; items are siblings of the channel). */
public class RdfParser extends FeedParser {
    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String DC = "http://purl.org/dc/elements/1.1/";

    public RdfParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    boolean read(XmlPullParser p, Feed feed) throws Exception {
        if (!"RDF".equals(p.getName()) || !RDF.equals(p.getNamespace())) {
            return false;
        }
        children(p, q -> {
            if ("channel".equals(q.getName())) {
                children(q, c -> {
                    // dc:title inside channel is skipped, so only the channel's own title sets the
                    // feed title, and the last one wins.
                    if ("title".equals(c.getName()) && !DC.equals(c.getNamespace())) {
                        feed.setTitle(text(c));
                    }
                });
            } else if ("item".equals(q.getName())) {
                FeedItem item = new FeedItem();
                children(q, e -> item(e, item));
                feed.getFeedItems().add(item);
            }
        });
        return true;
    }

    private void item(XmlPullParser p, FeedItem item) throws Exception {
        String name = p.getName();
        // Dublin Core elements are handled here and never fall through to the name checks below,
        // so dc:title is not taken as the item title.
        if (DC.equals(p.getNamespace())) {
            if ("date".equals(name)) {
                item.setPubDate(date(text(p), ISO8601));
            } else if ("creator".equals(name)) {
                item.setAuthor(text(p));
            }
        } else if ("title".equals(name)) {
            item.setTitle(text(p));
        } else if ("link".equals(name)) {
            // The link is the element's text, not an href attribute as in Atom.
            item.setLink(text(p));
        } else if ("description".equals(name)) {
            item.setDescription(text(p));
        }
    }
}
