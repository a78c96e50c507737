package com.appyet.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads the RSS 2.0 document of each feed module, parses its items and stores the new ones.
 */
public class SyncManager {
	private static final String TAG = "SyncManager";
	private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssX"};

	/** Told on the main thread when a sync has finished. */
	public interface SyncListener {
		void onSyncCompleted();
	}

	private final DbManager dbManager;
	private final List<SyncListener> listeners = new CopyOnWriteArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean syncing;

	public SyncManager(DbManager dbManager) {
		this.dbManager = dbManager;
	}

	public void addSyncListener(SyncListener listener) {
		listeners.add(listener);
	}

	public void removeSyncListener(SyncListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Syncs the feed module moduleId, or every feed module when it is null, on a background thread.
	 * isManual tells that the user asked for it; a sync already running is not started twice.
	 */
	public synchronized void startSync(Long moduleId, boolean isManual) {
		if (syncing) return;
		syncing = true;
		new Thread(() -> {
			try {
				sync(moduleId);
			} finally {
				syncing = false;
				mainHandler.post(() -> {
					for (SyncListener listener : listeners) listener.onSyncCompleted();
				});
			}
		}, TAG).start();
	}

	/** Syncs now, on the calling thread; returns the number of new items. A feed that fails is logged and skipped. */
	public int sync(Long moduleId) {
		int added = 0;
		for (Module module : dbManager.getModules()) {
			if (!"Feed".equals(module.getType()) || module.getUrl() == null) continue;
			if (moduleId != null && !moduleId.equals(module.getModuleId())) continue;
			try {
				added += syncFeed(module);
			} catch (IOException | XmlPullParserException e) {
				Log.e(TAG, "sync of " + module.getUrl() + " failed", e);
			}
		}
		return added;
	}

	private int syncFeed(Module module) throws IOException, XmlPullParserException {
		HttpURLConnection connection = (HttpURLConnection) new URL(module.getUrl()).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			Feed feed = dbManager.getFeedByModuleId(module.getModuleId());
			if (feed == null) feed = new Feed();
			feed.setModuleId(module.getModuleId());
			feed.setUrl(module.getUrl());
			List<FeedItem> items;
			try (InputStream in = connection.getInputStream()) {
				items = parse(in, feed);
			}
			dbManager.saveFeed(feed);
			return dbManager.insertFeedItems(feed, items);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Parses an RSS 2.0 document: the channel's title, link and image go to feed, each item's title, link, guid,
	 * description, pubDate, enclosure, thumbnail and duration to a FeedItem. An item with neither title nor link is
	 * left out; a date that cannot be read is left empty.
	 */
	public static List<FeedItem> parse(InputStream in, Feed feed) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		List<FeedItem> items = new ArrayList<>();
		FeedItem item = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
				if (item.getTitle() != null || item.getLink() != null) items.add(item);
				item = null;
			}
			if (event != XmlPullParser.START_TAG) continue;
			String name = parser.getName().substring(parser.getName().indexOf(':') + 1);
			if ("item".equals(name)) {
				item = new FeedItem();
				item.setFeed(feed);
			} else if (item == null) {
				if ("title".equals(name) && parser.getDepth() == 3) feed.setTitle(parser.nextText().trim());
				else if ("link".equals(name) && parser.getDepth() == 3) feed.setLink(parser.nextText().trim());
				else if ("url".equals(name) && parser.getDepth() == 4) feed.setFavIcon(parser.nextText().trim());
			} else if ("title".equals(name)) {
				item.setTitle(parser.nextText().trim());
			} else if ("link".equals(name)) {
				item.setLink(parser.nextText().trim());
			} else if ("guid".equals(name)) {
				item.setGuid(parser.nextText().trim());
			} else if ("description".equals(name)) {
				item.setDescription(parser.nextText().trim());
			} else if ("pubDate".equals(name)) {
				item.setPubDate(parseDate(parser.nextText().trim()));
			} else if ("enclosure".equals(name)) {
				String type = parser.getAttributeValue(null, "type");
				String url = parser.getAttributeValue(null, "url");
				if (type != null && type.startsWith("image/")) {
					if (item.getThumbnail() == null) item.setThumbnail(url);
				} else {
					item.setEnclosureLink(url);
					item.setEnclosureType(type);
					item.setEnclosureLength(parseLong(parser.getAttributeValue(null, "length")));
				}
			} else if ("thumbnail".equals(name)) {
				item.setThumbnail(parser.getAttributeValue(null, "url"));
			} else if ("duration".equals(name)) {
				item.setEnclosureDuration(parseDuration(parser.nextText().trim()));
			}
		}
		return items;
	}

	static Date parseDate(String text) {
		for (String format : DATE_FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(text);
			} catch (ParseException ignored) {
			}
		}
		return null;
	}

	private static Long parseLong(String text) {
		try {
			return text == null ? null : Long.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** "ss", "mm:ss" or "hh:mm:ss" as seconds. */
	private static Integer parseDuration(String text) {
		int seconds = 0;
		try {
			for (String part : text.split(":")) seconds = seconds * 60 + Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return seconds;
	}
}
