package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Objects;

/**
 * An item of a feed, as the sync manager parsed it from the RSS 2.0 document and stored it.
 */
public class FeedItem {
	public enum ArticleStatusEnum { None, DownloadPending, DownloadCompleted }

	private Long feedItemId;
	private Feed feed;
	private String guid;
	private String title;
	private String link;
	private String description;
	private Date pubDate;
	private String enclosureLink;
	private String enclosureType;
	private Long enclosureLength;
	private Integer enclosureDuration;
	private Integer enclosureCurrentPosition;
	private String thumbnail;
	private String thumbnail1;
	private String thumbnail2;
	private String thumbnailMD5;
	private boolean isRead;
	private boolean isStar;
	private ArticleStatusEnum articleStatus = ArticleStatusEnum.None;

	/** Set by the list while this item is the one the player plays. */
	public boolean isPlaying;
	public int playState;
	/** -2: not looked up in the download index yet, -1: no download, else the download's state. */
	public int DownloadState = -2;
	public float PercentDownloaded;

	public Long getFeedItemId() { return feedItemId; }
	public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
	public Feed getFeed() { return feed; }
	public void setFeed(Feed feed) { this.feed = feed; }
	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public Date getPubDate() { return pubDate; }
	public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
	public String getEnclosureLink() { return enclosureLink; }
	public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
	public String getEnclosureType() { return enclosureType; }
	public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
	public Long getEnclosureLength() { return enclosureLength; }
	public void setEnclosureLength(Long enclosureLength) { this.enclosureLength = enclosureLength; }
	public Integer getEnclosureDuration() { return enclosureDuration; }
	public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
	public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
	public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) { this.enclosureCurrentPosition = enclosureCurrentPosition; }
	public String getThumbnail() { return thumbnail; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	public String getThumbnail1() { return thumbnail1; }
	public String getThumbnail2() { return thumbnail2; }
	/** The MD5 of the thumbnail's URL, the name its cached image goes by; null without a thumbnail. */
	public String getThumbnailMD5() {
		if (thumbnailMD5 == null && thumbnail != null) {
			try {
				byte[] digest = MessageDigest.getInstance("MD5").digest(thumbnail.getBytes(StandardCharsets.UTF_8));
				thumbnailMD5 = String.format("%032x", new BigInteger(1, digest));
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
		return thumbnailMD5;
	}
	public boolean getIsRead() { return isRead; }
	public void setIsRead(boolean isRead) { this.isRead = isRead; }
	public boolean getIsStar() { return isStar; }
	public void setIsStar(boolean isStar) { this.isStar = isStar; }
	public ArticleStatusEnum getArticleStatus() { return articleStatus; }

	/** The URL the player and the download index know this item by: its enclosure. */
	public String getMediaUrl() { return enclosureLink; }

	/** The description as plain text, for the list's snippet line. */
	public String getSnippet() {
		if (description == null) return null;
		return description.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	/** True when the list would show this item as it shows other. */
	public boolean compare(FeedItem other, boolean compareFlag, ApplicationContext context) {
		return Objects.equals(title, other.title) && Objects.equals(thumbnail, other.thumbnail)
				&& Objects.equals(pubDate, other.pubDate) && isRead == other.isRead && isStar == other.isStar
				&& Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
				&& articleStatus == other.articleStatus;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FeedItem)) return false;
		return feedItemId != null && feedItemId.equals(((FeedItem) o).feedItemId);
	}

	@Override
	public int hashCode() {
		return feedItemId == null ? 0 : feedItemId.hashCode();
	}
}
