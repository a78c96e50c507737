/*
 * Creates four tables in onCreate and reads and writes them through typed methods, each opening
 * the helper's database for its own call. Modules are keyed by their metadata id, feeds by their
 * module (one per module), feed items by feed and guid, and forum topics by module and API topic
 * id. Repeated saves rely on those unique keys, through updateOrInsert, insertWithOnConflict and
 * saveForumTopic, to update or skip rows instead of adding copies. Cursor columns are read by
 * position, so the column lists and SELECTs must stay in step with readModule, readFeed and the
 * item reader in getFeedItems.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's SQLite database: the modules with their tab and added state, the feeds and their items, the forum
 * topics opened (the page last viewed).
 */
public class DbManager extends SQLiteOpenHelper {
	/**
	 * The order matters: readModule reads these columns by index, from 0 to 9.
	 */
	private static final String MODULE_COLUMNS = "ModuleId, Name, Type, Icon, Guid, Url, Layout, StatusLabel, IsTab, IsAdded";
	/**
	 * Item columns take indexes 0 to 13; the feed columns follow from 14 in the order readFeed
	 * expects.
	 */
	private static final String ITEM_COLUMNS = "i.FeedItemId, i.Guid, i.Title, i.Link, i.Description, i.PubDate, i.EnclosureLink, i.EnclosureType, "
			+ "i.EnclosureLength, i.EnclosureDuration, i.EnclosureCurrentPosition, i.Thumbnail, i.IsRead, i.IsStar, "
			+ "f.FeedId, f.ModuleId, f.Title, f.Link, f.Url, f.FavIcon";

	public DbManager(Context context) {
		// Schema version 1; SQLiteOpenHelper calls onCreate when the database file does not exist
		// yet.
		super(context, "monngon.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Name TEXT, Type TEXT, Icon TEXT, Guid TEXT, Url TEXT, "
				+ "Layout TEXT, StatusLabel TEXT, IsTab INTEGER NOT NULL DEFAULT 0, IsAdded INTEGER NOT NULL DEFAULT 1)");
		// ModuleId is UNIQUE, so a module has at most one feed; saveFeed relies on this to update
		// the feed by its module.
		db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER NOT NULL UNIQUE, Title TEXT, Link TEXT, Url TEXT, FavIcon TEXT)");
		// UNIQUE (FeedId, Guid) is what lets insertFeedItems skip items that are already stored.
		db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Guid TEXT NOT NULL, "
				+ "Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, "
				+ "EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, Thumbnail TEXT, IsRead INTEGER NOT NULL DEFAULT 0, "
				+ "IsStar INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))");
		// LastPageIndex starts at 0 (the first page); UNIQUE (ModuleId, ApiTopicId) keeps one row
		// per topic of a module.
		db.execSQL("CREATE TABLE ForumTopic (ForumTopicId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER NOT NULL, "
				+ "ApiForumId TEXT, ApiTopicId TEXT NOT NULL, LastPageIndex INTEGER NOT NULL DEFAULT 0, UNIQUE (ModuleId, ApiTopicId))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Module> getModules() {
		List<Module> modules = new ArrayList<>();
		// ModuleId is INTEGER PRIMARY KEY and so is the rowid itself, which makes this order by
		// module id rather than by insertion order.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MODULE_COLUMNS + " FROM Module ORDER BY rowid", null)) {
			while (c.moveToNext()) modules.add(readModule(c));
		}
		return modules;
	}

	public Module getModule(long moduleId) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MODULE_COLUMNS + " FROM Module WHERE ModuleId = ?",
				new String[]{String.valueOf(moduleId)})) {
			// Returns null when no row has this id.
			return c.moveToFirst() ? readModule(c) : null;
		}
	}

	/** Inserts the module, or updates the row of its id. */
	public void saveModule(Module module) {
		ContentValues values = new ContentValues();
		// The id is written as given, not generated, because it is the metadata's module id and
		// also the update key.
		values.put("ModuleId", module.getModuleId());
		values.put("Name", module.getName());
		values.put("Type", module.getType());
		values.put("Icon", module.getIcon());
		values.put("Guid", module.getGuid());
		values.put("Url", module.getUrl());
		values.put("Layout", module.getLayout());
		values.put("StatusLabel", module.getStatusLabel());
		values.put("IsTab", module.getIsTab() ? 1 : 0);
		values.put("IsAdded", module.getIsAdded() ? 1 : 0);
		updateOrInsert("Module", values, "ModuleId");
	}

	private void updateOrInsert(String table, ContentValues values, String keyColumn) {
		SQLiteDatabase db = getWritableDatabase();
		// The key is read back from values as a string to bind to "?", so it must be among the
		// values. Saving the same module twice updates its row the second time; insertOrThrow runs
		// only when no row matched.
		if (db.update(table, values, keyColumn + " = ?", new String[]{values.getAsString(keyColumn)}) == 0) {
			db.insertOrThrow(table, null, values);
		}
	}

	public Feed getFeedByModuleId(long moduleId) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Title, Link, Url, FavIcon FROM Feed WHERE ModuleId = ?",
				new String[]{String.valueOf(moduleId)})) {
			return c.moveToFirst() ? readFeed(c, 0) : null;
		}
	}

	/** Inserts the feed of its module, or updates it; sets the feed's id. */
	public void saveFeed(Feed feed) {
		ContentValues values = new ContentValues();
		values.put("ModuleId", feed.getModuleId());
		values.put("Title", feed.getTitle());
		values.put("Link", feed.getLink());
		values.put("Url", feed.getUrl());
		values.put("FavIcon", feed.getFavIcon());
		// Keyed on ModuleId, because the feed id is not known before the first insert.
		updateOrInsert("Feed", values, "ModuleId");
		// Reads the row back to learn its autoincrement id, because the update path returns no id;
		// this also covers the insert path.
		feed.setFeedId(getFeedByModuleId(feed.getModuleId()).getFeedId());
	}

	/** Stores the items that the feed does not hold yet (by guid, else link, else title); returns how many were new. */
	public int insertFeedItems(Feed feed, List<FeedItem> items) {
		SQLiteDatabase db = getWritableDatabase();
		int added = 0;
		// All inserts run in one transaction, so an exception stores none of them, and one commit
		// replaces a commit per row.
		db.beginTransaction();
		try {
			for (FeedItem item : items) {
				// The key is the guid, else the link, else the title. For example, an item with no
				// guid but link L is stored under Guid L, and a later copy with the same link is
				// skipped.
				String guid = item.getGuid() != null ? item.getGuid() : item.getLink() != null ? item.getLink() : item.getTitle();
				ContentValues values = new ContentValues();
				values.put("FeedId", feed.getFeedId());
				values.put("Guid", guid);
				values.put("Title", item.getTitle());
				values.put("Link", item.getLink());
				values.put("Description", item.getDescription());
				// Dates are stored as epoch milliseconds; a null date stays null, which makes the
				// item sort after the dated ones in getFeedItems.
				values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
				values.put("EnclosureLink", item.getEnclosureLink());
				values.put("EnclosureType", item.getEnclosureType());
				values.put("EnclosureLength", item.getEnclosureLength());
				values.put("EnclosureDuration", item.getEnclosureDuration());
				values.put("Thumbnail", item.getThumbnail());
				// CONFLICT_IGNORE returns -1 for a row it does not insert instead of throwing, and
				// leaves the stored row, with its read and star state, unchanged. For example, 10
				// items of which 3 are already stored add 7.
				if (db.insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) added++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return added;
	}

	/**
	 * The items of a module's feeds (of all feeds when moduleId is null), newest first; only those with an enclosure if
	 * asked, and only those whose title holds titleQuery (ignoring ASCII case) when it is not null.
	 */
	public List<FeedItem> getFeedItems(Long moduleId, boolean enclosuresOnly, String titleQuery, int offset, int limit) {
		List<String> args = new ArrayList<>();
		// "1 = 1" lets every optional filter be appended the same way, with AND.
		StringBuilder where = new StringBuilder("1 = 1");
		if (moduleId != null) {
			where.append(" AND f.ModuleId = ?");
			args.add(String.valueOf(moduleId));
		}
		if (titleQuery != null) {
			where.append(" AND i.Title LIKE ?");
			// Bound as a parameter and wrapped in %, so "soup" matches a title such as "Fish soup
			// recipe".
			args.add("%" + titleQuery + "%");
		}
		if (enclosuresOnly) where.append(" AND i.EnclosureLink IS NOT NULL");
		// Added last, in the order of the trailing LIMIT ? OFFSET ? placeholders; page 3 of 20
		// binds 20 and 40.
		args.add(String.valueOf(limit));
		args.add(String.valueOf(offset));
		List<FeedItem> items = new ArrayList<>();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT " + ITEM_COLUMNS + " FROM FeedItem i JOIN Feed f ON f.FeedId = i.FeedId WHERE "
				+ where + " ORDER BY i.PubDate IS NULL, i.PubDate DESC, i.FeedItemId LIMIT ? OFFSET ?", args.toArray(new String[0]))) {
			while (c.moveToNext()) {
				FeedItem item = new FeedItem();
				item.setFeedItemId(c.getLong(0));
				item.setGuid(c.getString(1));
				item.setTitle(c.getString(2));
				item.setLink(c.getString(3));
				item.setDescription(c.getString(4));
				// The null checks keep a missing number null rather than turning it into 0.
				item.setPubDate(c.isNull(5) ? null : new Date(c.getLong(5)));
				item.setEnclosureLink(c.getString(6));
				item.setEnclosureType(c.getString(7));
				item.setEnclosureLength(c.isNull(8) ? null : c.getLong(8));
				item.setEnclosureDuration(c.isNull(9) ? null : c.getInt(9));
				item.setEnclosureCurrentPosition(c.isNull(10) ? null : c.getInt(10));
				item.setThumbnail(c.getString(11));
				item.setIsRead(c.getInt(12) != 0);
				item.setIsStar(c.getInt(13) != 0);
				// The feed columns of the join start at index 14.
				item.setFeed(readFeed(c, 14));
				items.add(item);
			}
		}
		return items;
	}

	public void setFeedItemRead(long feedItemId, boolean isRead) {
		ContentValues values = new ContentValues();
		values.put("IsRead", isRead ? 1 : 0);
		getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
	}

	public void setModuleItemsRead(long moduleId) {
		// Marks all items of the module's feed read in one statement.
		getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new Object[]{moduleId});
	}

	public int getUnreadCount(long moduleId) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem i JOIN Feed f ON f.FeedId = i.FeedId WHERE f.ModuleId = ? AND i.IsRead = 0",
				new String[]{String.valueOf(moduleId)})) {
			// COUNT(*) always returns one row; the 0 only guards against an empty cursor.
			return c.moveToFirst() ? c.getInt(0) : 0;
		}
	}

	private static Module readModule(Cursor c) {
		Module module = new Module();
		module.setModuleId(c.getLong(0));
		module.setName(c.getString(1));
		module.setType(c.getString(2));
		module.setIcon(c.getString(3));
		module.setGuid(c.getString(4));
		module.setUrl(c.getString(5));
		module.setLayout(c.getString(6));
		module.setStatusLabel(c.getString(7));
		module.setIsTab(c.getInt(8) != 0);
		module.setIsAdded(c.getInt(9) != 0);
		return module;
	}

	/**
	 * first is the cursor index of FeedId, so the same reader serves getFeedByModuleId (index 0)
	 * and the item join (index 14).
	 */
	private static Feed readFeed(Cursor c, int first) {
		Feed feed = new Feed();
		feed.setFeedId(c.getLong(first));
		feed.setModuleId(c.getLong(first + 1));
		feed.setTitle(c.getString(first + 2));
		feed.setLink(c.getString(first + 3));
		feed.setUrl(c.getString(first + 4));
		feed.setFavIcon(c.getString(first + 5));
		return feed;
	}

	/**
	 * Looks a topic up by module and the forum's own topic id; returns null if the topic was never
	 * saved.
	 */
	public ForumTopic getForumTopic(Long moduleId, String topicId) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT ForumTopicId, ModuleId, ApiForumId, ApiTopicId, LastPageIndex FROM ForumTopic "
				+ "WHERE ModuleId = ? AND ApiTopicId = ?", new String[]{String.valueOf(moduleId), topicId})) {
			if (!c.moveToFirst()) return null;
			ForumTopic topic = new ForumTopic();
			topic.setForumTopicId(c.getLong(0));
			topic.setModuleId(c.getLong(1));
			topic.setApiForumId(c.getString(2));
			topic.setApiTopicId(c.getString(3));
			topic.setLastPageIndex(c.getInt(4));
			return topic;
		}
	}

	/** Inserts the topic's row, or updates the row of its module and topic id. */
	public void saveForumTopic(ForumTopic topic) {
		ContentValues values = new ContentValues();
		values.put("ModuleId", topic.getModuleId());
		values.put("ApiForumId", topic.getApiForumId());
		values.put("ApiTopicId", topic.getApiTopicId());
		values.put("LastPageIndex", topic.getLastPageIndex());
		SQLiteDatabase db = getWritableDatabase();
		// Updates the row of this module and topic id. Only when none matched does it insert and
		// give the topic its new row id; on the update path the topic's id is left as it was.
		if (db.update("ForumTopic", values, "ModuleId = ? AND ApiTopicId = ?",
				new String[]{String.valueOf(topic.getModuleId()), topic.getApiTopicId()}) == 0) {
			topic.setForumTopicId(db.insertOrThrow("ForumTopic", null, values));
		}
	}
}
