/*
 * Tests SyncManager.parse on RSS 2.0 text built in memory. One test reads every field of a full
 * item. The other shows which values survive malformed input and which items are dropped.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
	private static List<FeedItem> parse(Feed feed, String items) throws Exception {
		// Wraps the given items in a channel titled Kitchen that declares the media and itunes
		// namespaces, so media:thumbnail and itunes:duration can be read.
		String xml = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" "
				+ "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Kitchen</title><link>http://k/</link>"
				+ items + "</channel></rss>";
		return SyncManager.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), feed);
	}

	@Test
	public void parsesAnItemWithEnclosureThumbnailAndDate() throws Exception {
		Feed feed = new Feed();
		List<FeedItem> items = parse(feed, "<item><title>Pho</title><link>http://k/pho</link><guid>g1</guid>"
				+ "<description><![CDATA[<p>Broth</p>]]></description><pubDate>Thu, 17 Dec 2026 08:00:00 +0000</pubDate>"
				+ "<media:thumbnail url=\"http://k/pho.png\"/><enclosure url=\"http://k/pho.mp3\" length=\"42\" type=\"audio/mpeg\"/>"
				+ "<itunes:duration>1:02:03</itunes:duration></item>");
		// Parsing also fills in the feed it was given, here its title.
		assertEquals("Kitchen", feed.getTitle());
		assertEquals(1, items.size());
		FeedItem item = items.get(0);
		assertEquals("Pho", item.getTitle());
		assertEquals("http://k/pho", item.getLink());
		assertEquals("g1", item.getGuid());
		// The CDATA's HTML tags are removed in the snippet.
		assertEquals("Broth", item.getSnippet());
		// The pubDate as epoch milliseconds, with the +0000 offset read as UTC.
		assertEquals(1797494400000L, item.getPubDate().getTime());
		assertEquals("http://k/pho.png", item.getThumbnail());
		assertEquals("http://k/pho.mp3", item.getMediaUrl());
		assertEquals("audio/mpeg", item.getEnclosureType());
		assertEquals(Long.valueOf(42), item.getEnclosureLength());
		// itunes:duration h:mm:ss becomes seconds: 1*3600 + 2*60 + 3 = 3723.
		assertEquals(Integer.valueOf(3723), item.getEnclosureDuration());
		assertEquals(feed, item.getFeed());
	}

	@Test
	public void aMalformedItemKeepsWhatCanBeReadAndAnEmptyOneIsLeftOut() throws Exception {
		List<FeedItem> items = parse(new Feed(), "<item><title>No date</title><pubDate>yesterday</pubDate>"
				+ "<enclosure url=\"http://k/a.jpg\" length=\"many\" type=\"image/jpeg\"/><itunes:duration>long</itunes:duration></item>"
				+ "<item><description>neither title nor link</description></item>"
				+ "<item><link>http://k/next</link></item>");
		// Of three items, the one with neither title nor link is left out. The item with only a
		// link is kept.
		assertEquals(2, items.size());
		FeedItem malformed = items.get(0);
		assertEquals("No date", malformed.getTitle());
		// An unreadable date becomes null and does not drop the item.
		assertNull(malformed.getPubDate());
		// The image/jpeg enclosure ends up as the thumbnail, and no enclosure link is set. An
		// unreadable duration gives null.
		assertNull(malformed.getEnclosureLink());
		assertEquals("http://k/a.jpg", malformed.getThumbnail());
		assertNull(malformed.getEnclosureDuration());
		assertEquals("http://k/next", items.get(1).getLink());
	}
}
