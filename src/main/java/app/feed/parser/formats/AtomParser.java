/*
 * Reads an Atom document whose root is feed in the Atom namespace. The feed's direct title becomes
 * the feed title, and each direct entry becomes a FeedItem added in document order. Elements
 * outside the Atom namespace are skipped at both levels. Within an entry, content beats summary,
 * published beats updated and the first plain link is kept, whatever order they appear in.
 */
package app.feed.parser.formats;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** Atom 1.0 parser (root feed in the Atom namespace). */
public class AtomParser extends FeedParser {
    private static final String ATOM = "http://www.w3.org/2005/Atom";

    public AtomParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    boolean read(XmlPullParser p, Feed feed) throws Exception {
        if (!"feed".equals(p.getName()) || !ATOM.equals(p.getNamespace())) {
            return false;
        }
        children(p, q -> {
            if (!ATOM.equals(q.getNamespace())) {
                return;
            }
            if ("title".equals(q.getName())) {
                // Only the feed's own title lands here, because entry titles are read inside the
                // entry callback.
                feed.setTitle(text(q));
            } else if ("entry".equals(q.getName())) {
                FeedItem item = new FeedItem();
                children(q, e -> entry(e, item));
                // The item is added after all its children are read, even when it has no title or
                // link.
                feed.getFeedItems().add(item);
            }
        });
        return true;
    }

    private void entry(XmlPullParser p, FeedItem item) throws Exception {
        if (!ATOM.equals(p.getNamespace())) {
            return;
        }
        switch (p.getName()) {
            case "title":
                item.setTitle(text(p));
                break;
            case "link":
                String rel = p.getAttributeValue(null, "rel");
                // Only a link with no rel or with rel="alternate" sets the article link, and only
                // the first such link, so later ones are ignored; any other rel except enclosure
                // is skipped.
                if ((rel == null || "alternate".equals(rel)) && item.getLink() == null) {
                    item.setLink(p.getAttributeValue(null, "href"));
                } else if ("enclosure".equals(rel)) {
                    // A second enclosure overwrites the first; a length that is not a whole number
                    // is stored as null.
                    item.setEnclosureLink(p.getAttributeValue(null, "href"));
                    item.setEnclosureType(p.getAttributeValue(null, "type"));
                    item.setEnclosureLength(number(p.getAttributeValue(null, "length")));
                }
                break;
            case "summary":
                // content, the fuller text, wins over summary
                if (item.getDescription() == null) {
                    item.setDescription(text(p));
                }
                break;
            case "content":
                item.setDescription(text(p));
                break;
            case "published":
                // An unparsable date gives null from date, which lets a later updated element fill
                // the gap.
                item.setPubDate(date(text(p), ISO8601));
                break;
            case "updated":
                // updated only fills an empty date, so if updated comes first and published later,
                // published still overwrites it.
                if (item.getPubDate() == null) {
                    item.setPubDate(date(text(p), ISO8601));
                }
                break;
            case "id":
                item.setGuid(text(p));
                break;
            case "author":
                // Any name child counts, whatever its namespace; with several author elements the
                // last name is kept.
                children(p, a -> {
                    if ("name".equals(a.getName())) {
                        item.setAuthor(text(a));
                    }
                });
                break;
        }
    }
}
