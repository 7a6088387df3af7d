/*
 * Holds one FeedItem row, which DatabaseManager reads and inserts, plus public download and
 * playback fields that DatabaseManager never stores. compare and applyChange work as a pair over
 * the same fields (title, read, star, deleted, enclosure position, duration and thumbnail). A
 * caller can test whether a reloaded copy changes what a row shows and then copy those values
 * across. Any new shown field must be added to both methods.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An article or episode row (table FeedItem) plus its transient download/playback state. */
public class FeedItem {
    public enum FlagEnum { None, New }

    /**
     * Captures the quoted src value of each img tag, ignoring case. src must follow whitespace and
     * be wrapped in single or double quotes. For example, <IMG class=x SRC='a.png'> yields a.png,
     * while an unquoted src=a.png is not matched.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private Long FeedItemId;
    private Feed Feed;
    private String Guid;
    private String Title;
    private String Link;
    private String Description;
    private String Summary;
    private String Thumbnail;
    private String Author;
    private Date PubDate;
    private String EnclosureLink;
    private String EnclosureType;
    private Long EnclosureLength;
    private Integer EnclosureDuration;
    private Integer EnclosureCurrentPosition;
    private boolean IsRead;
    private boolean IsStar;
    private boolean IsDeleted;
    private FlagEnum Flag;

    /**
     * Starts at -1 until a download state is assigned; like the three fields below, it lives in
     * memory only.
     */
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Uri getMediaUrl() {
        // Returns null when the item has no enclosure; otherwise the enclosure link parsed as it
        // is.
        return EnclosureLink == null ? null : Uri.parse(EnclosureLink);
    }

    /** img src URLs of the Description, in order. */
    public List<String> getImages() {
        List<String> images = new ArrayList<>();
        // A null Description gives an empty list, never null; matches come in document order and
        // repeats are kept.
        if (Description != null) {
            Matcher m = IMG.matcher(Description);
            while (m.find())
                images.add(m.group(1));
        }
        return images;
    }

    /** True when every state a row shows is the same in other. */
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        // Object fields use null-safe equality. Link, Description, dates and the in-memory
        // download fields are not compared, so changes to them read as equal.
        return Objects.equals(Title, other.Title) && IsRead == other.IsRead && IsStar == other.IsStar
                && IsDeleted == other.IsDeleted && Objects.equals(EnclosureCurrentPosition, other.EnclosureCurrentPosition)
                && Objects.equals(EnclosureDuration, other.EnclosureDuration) && Objects.equals(Thumbnail, other.Thumbnail);
    }

    /** Copies the shown states (those compare checks) from other. */
    public void applyChange(FeedItem other) {
        Title = other.Title;
        IsRead = other.IsRead;
        IsStar = other.IsStar;
        IsDeleted = other.IsDeleted;
        EnclosureCurrentPosition = other.EnclosureCurrentPosition;
        EnclosureDuration = other.EnclosureDuration;
        Thumbnail = other.Thumbnail;
    }

    public Long getFeedItemId() { return FeedItemId; }
    public void setFeedItemId(Long v) { FeedItemId = v; }
    public Feed getFeed() { return Feed; }
    public void setFeed(Feed v) { Feed = v; }
    public String getGuid() { return Guid; }
    public void setGuid(String v) { Guid = v; }
    public String getTitle() { return Title; }
    public void setTitle(String v) { Title = v; }
    public String getLink() { return Link; }
    public void setLink(String v) { Link = v; }
    public String getDescription() { return Description; }
    public void setDescription(String v) { Description = v; }
    public String getSummary() { return Summary; }
    public void setSummary(String v) { Summary = v; }
    public String getThumbnail() { return Thumbnail; }
    public void setThumbnail(String v) { Thumbnail = v; }
    public String getAuthor() { return Author; }
    public void setAuthor(String v) { Author = v; }
    public Date getPubDate() { return PubDate; }
    public void setPubDate(Date v) { PubDate = v; }
    public String getEnclosureLink() { return EnclosureLink; }
    public void setEnclosureLink(String v) { EnclosureLink = v; }
    public String getEnclosureType() { return EnclosureType; }
    public void setEnclosureType(String v) { EnclosureType = v; }
    public Long getEnclosureLength() { return EnclosureLength; }
    public void setEnclosureLength(Long v) { EnclosureLength = v; }
    public Integer getEnclosureDuration() { return EnclosureDuration; }
    public void setEnclosureDuration(Integer v) { EnclosureDuration = v; }
    public Integer getEnclosureCurrentPosition() { return EnclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer v) { EnclosureCurrentPosition = v; }
    public boolean getIsRead() { return IsRead; }
    public void setIsRead(boolean v) { IsRead = v; }
    public boolean getIsStar() { return IsStar; }
    public void setIsStar(boolean v) { IsStar = v; }
    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean v) { IsDeleted = v; }
    public void setFlag(FlagEnum v) { Flag = v; }
}
