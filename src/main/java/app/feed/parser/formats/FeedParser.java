/*
 * parse downloads the feed's link, hashes the bytes with SHA-1 and compares the hex digest with
 * the stored ETag; identical bytes return NoChange without parsing. Otherwise a namespace-aware
 * pull parser is placed on the root start tag and handed to the subclass's read, which fills a
 * fresh Feed that takes the digest as its ETag only on Success. Any exception, whether from the
 * network, the HTTP status or the XML, ends as Failed. Subclasses walk the tree with children,
 * read element text with text and convert values with date and number.
 */
package app.feed.parser.formats;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.feed.util.Logger;

/** Base of the feed parsers: fetches the document, compares its SHA-1 with the feed's ETag and hands the XML to the format. */
public abstract class FeedParser {
    /**
     * Pattern lists for date, tried in order. Because parse accepts trailing text, each longer
     * pattern must come before a shorter one it begins with, or "yyyy-MM-dd" would match a full
     * timestamp and drop its time.
     */
    static final String[] RFC822 = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z"};
    static final String[] ISO8601 = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd"};

    protected final ApplicationContext appContext;

    interface Child {
        void read(XmlPullParser p) throws Exception;
    }

    protected FeedParser(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Reads the document whose root start tag p is on into feed; false when the root is not this format. */
    abstract boolean read(XmlPullParser p, Feed feed) throws Exception;

    public ParseResult parse(Feed feed) {
        try {
            byte[] data = fetch(feed.getLink());
            // Signum 1 keeps the 20-byte digest non-negative, and %040x pads it to exactly 40 hex
            // digits, so digests with leading zero bytes still compare equal.
            String hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
            // Compared with the hash that setETag stores below, so NoChange means byte-identical
            // content; the returned feed is then null.
            if (hash.equals(feed.getETag())) {
                return new ParseResult(ParseResult.Status.NoChange, null);
            }
            XmlPullParser p = Xml.newPullParser();
            // The subclasses' namespace checks depend on this; without it getNamespace would
            // report no namespace for every element.
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding makes the parser detect the encoding from the document itself.
            p.setInput(new ByteArrayInputStream(data), null);
            // Moves to the root start tag that read expects; non-whitespace text before it throws
            // and gives Failed.
            p.nextTag();
            Feed result = new Feed();
            // The fresh feed carries only the link and an empty items list until read fills it.
            result.setLink(feed.getLink());
            result.setFeedItems(new ArrayList<>());
            if (!read(p, result)) {
                return new ParseResult(ParseResult.Status.Failed, null);
            }
            // Set only after read succeeds, so a failed parse leaves no new hash to match next
            // time.
            result.setETag(hash);
            return new ParseResult(ParseResult.Status.Success, result);
        } catch (Exception ex) {
            Logger.error(ex);
            return new ParseResult(ParseResult.Status.Failed, null);
        }
    }

    private static byte[] fetch(String link) throws IOException {
        URL url = new URL(link);
        // followed by hand, as HttpURLConnection does not follow a redirect to another protocol
        for (int i = 0; i < 5; i++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            int code = c.getResponseCode();
            // A 3xx with a Location is resolved against the current URL, so relative locations
            // work; five hops without a final answer throw below.
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                url = new URL(url, c.getHeaderField("Location"));
                c.disconnect();
                continue;
            }
            // Any other status, including a 3xx without Location, throws and makes parse return
            // Failed.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + url);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Loops until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                c.disconnect();
            }
        }
        throw new IOException("Too many redirects " + link);
    }

    /** Calls child for each child element of the current one; children it leaves unread are skipped. */
    static void children(XmlPullParser p, Child child) throws Exception {
        // A callback must either leave the parser on the child's start tag or consume exactly
        // through its end tag, or the loop loses its place. getDepth is the same on an element's
        // start and end tags, and that is what stops the loop at this element's own end tag.
        int depth = p.getDepth();
        while (p.next() != XmlPullParser.END_TAG || p.getDepth() != depth) {
            if (p.getEventType() == XmlPullParser.START_TAG) {
                child.read(p);
                if (p.getEventType() == XmlPullParser.START_TAG) {
                    // The child's subtree is consumed with an empty callback, so it is skipped
                    // however deep it goes.
                    children(p, q -> { });
                }
            }
        }
    }

    /** The text inside the current element (of nested elements too), trimmed. */
    static String text(XmlPullParser p) throws Exception {
        StringBuilder sb = new StringBuilder();
        int depth = p.getDepth();
        while (p.next() != XmlPullParser.END_TAG || p.getDepth() != depth) {
            // Only TEXT events are kept, so "a <b>b</b> c" gives "a b c"; CDATA also arrives as
            // TEXT, and an empty element gives "", never null.
            if (p.getEventType() == XmlPullParser.TEXT) {
                sb.append(p.getText());
            }
        }
        return sb.toString().trim();
    }

    static Date date(String s, String[] patterns) {
        // fractional seconds are dropped: SimpleDateFormat has no pattern for any number of digits
        s = s.replaceFirst("(:\\d\\d)\\.\\d+", "$1");
        // Each pattern is tried in turn; a failure moves on to the next, and null is returned when
        // none match.
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // UTC only matters when the string carries no zone, as with "yyyy-MM-dd", which is
                // read as midnight UTC.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(s);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * "12 " gives 12; null or non-numeric input gives null, because the exception is caught.
     */
    static Long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception ex) {
            return null;
        }
    }
}
