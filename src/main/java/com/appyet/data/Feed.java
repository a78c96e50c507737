/*
 * Holds one RSS channel as stored for a Feed module. SyncManager sets moduleId and url from the
 * module, and sets title, link and favIcon from the channel element. It then saves the feed and
 * attaches it to each parsed FeedItem.
 */
package com.appyet.data;

/**
 * A feed: the RSS 2.0 channel that a Feed module downloads.
 */
public class Feed {
	private Long feedId;
	private Long moduleId;
	private String title;
	private String link;
	private String url;
	/**
	 * The text of the channel image's url element, which the parser reads at depth 4 of the
	 * document.
	 */
	private String favIcon;
	private boolean isModuleImageDefault;
	/**
	 * Both display flags start true, and this class gives them getters only.
	 */
	private boolean isShowPublisher = true;
	private boolean isShowPubDate = true;

	public Long getFeedId() { return feedId; }
	public void setFeedId(Long feedId) { this.feedId = feedId; }
	public Long getModuleId() { return moduleId; }
	public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getFavIcon() { return favIcon; }
	public void setFavIcon(String favIcon) { this.favIcon = favIcon; }
	public boolean getIsModuleImageDefault() { return isModuleImageDefault; }
	public boolean getIsShowPublisher() { return isShowPublisher; }
	public boolean getIsShowPubDate() { return isShowPubDate; }
}
