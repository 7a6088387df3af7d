/*
 * Reads RSS 2.0. The root must be named rss, and only its channel children are read; inside them
 * only elements with no namespace count. Channel title and image url fill the feed. Each item
 * becomes a FeedItem added in document order, with its text fields, an RFC 822 pubDate, enclosure
 * attributes and an ITUNES-namespace duration converted to seconds.
 */
package app.feed.parser.formats;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 2.0 parser (root rss/channel, with iTunes duration). */
public class RssParser extends FeedParser {
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    public RssParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    boolean read(XmlPullParser p, Feed feed) throws Exception {
        // Only the name is checked; neither the namespace nor any attribute is.
        if (!"rss".equals(p.getName())) {
            return false;
        }
        children(p, c -> {
            if ("channel".equals(c.getName())) {
                // Several channel elements all fill the same Feed, with later titles overwriting
                // earlier ones.
                children(c, q -> channel(q, feed));
            }
        });
        return true;
    }

    private void channel(XmlPullParser p, Feed feed) throws Exception {
        // With namespace processing on, an element without a namespace reports "", so only plain
        // RSS elements pass this check.
        if (!p.getNamespace().isEmpty()) {
            return;
        }
        switch (p.getName()) {
            case "title":
                feed.setTitle(text(p));
                break;
            case "image":
                // Only url is read, so the image's own title element does not overwrite the
                // channel title.
                children(p, q -> {
                    if ("url".equals(q.getName())) {
                        feed.setImageLink(text(q));
                    }
                });
                break;
            case "item":
                FeedItem item = new FeedItem();
                children(p, q -> item(q, item));
                feed.getFeedItems().add(item);
                break;
        }
    }

    private void item(XmlPullParser p, FeedItem item) throws Exception {
        // Handled before the namespace filter below, which would otherwise drop it; text leaves
        // the parser on the end tag, as children expects.
        if (ITUNES.equals(p.getNamespace()) && "duration".equals(p.getName())) {
            item.setEnclosureDuration(duration(text(p)));
        }
        if (!p.getNamespace().isEmpty()) {
            return;
        }
        switch (p.getName()) {
            case "title":
                item.setTitle(text(p));
                break;
            case "link":
                item.setLink(text(p));
                break;
            case "description":
                item.setDescription(text(p));
                break;
            case "pubDate":
                // Tried with and without weekday and seconds; an unparsable date gives null.
                item.setPubDate(date(text(p), RFC822));
                break;
            case "guid":
                item.setGuid(text(p));
                break;
            case "author":
                item.setAuthor(text(p));
                break;
            case "enclosure":
                // Enclosure data is in attributes and the element text is never read, so children
                // skips the element afterwards; a length that is not a whole number becomes null.
                item.setEnclosureLink(p.getAttributeValue(null, "url"));
                item.setEnclosureType(p.getAttributeValue(null, "type"));
                item.setEnclosureLength(number(p.getAttributeValue(null, "length")));
                break;
        }
    }

    /** hh:mm:ss, mm:ss or seconds as seconds; null when unreadable. */
    private static Integer duration(String s) {
        try {
            int seconds = 0;
            // Each part shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723, and "75"
            // gives 75. An empty or non-numeric part throws NumberFormatException, which gives
            // null.
            for (String part : s.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
