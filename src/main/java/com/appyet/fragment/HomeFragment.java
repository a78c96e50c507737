package com.appyet.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.data.SyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.hometab.HomeTabFragment;
import app.hometab.MenuVisibilityFragment;
import app.list.HomeListAdapter;
import app.list.HomeListAdapter2;
import tiphu.com.monngon.R;
import util.ErrorLogger;

/**
 * The Home tab: a list of the app's modules (the tabs first, then the others), with a search row that narrows
 * it by name and lists the feed items whose title holds the text below it. Each feed module shows its recent
 * thumbnails and its count of unread items.
 */
public class HomeFragment extends MenuVisibilityFragment implements SyncManager.SyncListener {
	/** A row of the home list: a "_HEADER", "_SEARCH" or "_GROUP" row, or a module (sourceId is its id). */
	public static class SourceItem {
		public String type;
		public Long sourceId;
		public String title;
		public String subtitle;
		public String badge;
		public boolean selected;
		public List<String> imageUrls;
		public String iconUrl;
		public int sortOrder;

		public SourceItem(String type, Long sourceId, String title, int sortOrder) {
			this.type = type;
			this.sourceId = sourceId;
			this.title = title;
			this.sortOrder = sortOrder;
			this.iconUrl = "";
		}
	}

	/** A row of the found feed items: a header spacer, or an item (id is its feed item's id, key its link). */
	public static class HomeItem {
		public Long id;
		public boolean header;
		public boolean expanded;
		public String key;
		public String title;
		public String subtitle;
		public List<String> imageUrls;
	}

	private ApplicationContext _app;
	private RecyclerView _list;
	private HomeListAdapter _adapter;
	private HomeListAdapter2 _foundAdapter;
	private final List<SourceItem> _allItems = new ArrayList<>();
	private String _query;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = (ApplicationContext) requireActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		_list = view.findViewById(R.id.home_list);
		_list.setLayoutManager(new LinearLayoutManager(getActivity()));
		// onResume fills the list
		_adapter = new HomeListAdapter(_app, this, new ArrayList<>(), R.layout.home_list_item,
				((MainActivity) requireActivity()).hasExtraToolbar(), _app.themeManager.isDarkTheme());
		_foundAdapter = new HomeListAdapter2(_app, new ArrayList<>(), R.layout.home_list_item, false);
		_list.setAdapter(new ConcatAdapter(_adapter, _foundAdapter));
		_app.syncManager.addSyncListener(this);
		_list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View child) {
				child.setOnClickListener(v -> {
					RecyclerView.ViewHolder holder = _list.getChildViewHolder(v);
					if (holder.getBindingAdapter() == _adapter) openItem(_adapter.getItem(holder.getBindingAdapterPosition()));
					else openFound(_foundAdapter.getItem(holder.getBindingAdapterPosition()));
				});
			}

			@Override
			public void onChildViewDetachedFromWindow(View child) {
			}
		});
	}

	@Override
	public void onDestroyView() {
		_app.syncManager.removeSyncListener(this);
		super.onDestroyView();
	}

	/** Items read meanwhile change the unread counts: they are counted again each time the tab shows. */
	@Override
	public void onResume() {
		super.onResume();
		onSyncCompleted();
	}

	/** New items change the modules' thumbnails and unread counts; the last search stays applied. */
	@Override
	public void onSyncCompleted() {
		loadItems();
		search(_query);
		// search's diff compares titles and order only: badges and thumbnails need every row bound again
		_adapter.notifyDataSetChanged();
	}

	private void loadItems() {
		_allItems.clear();
		_allItems.add(new SourceItem("_HEADER", -1L, null, 0));
		_allItems.add(new SourceItem("_SEARCH", -2L, null, 1));
		List<SourceItem> tabs = new ArrayList<>();
		List<SourceItem> others = new ArrayList<>();
		for (Module module : _app.dataManager.getModules()) {
			if (!module.getIsAdded() || "Home".equals(module.getType())) continue;
			SourceItem item = new SourceItem(null, module.getModuleId(), module.getName(), 0);
			item.subtitle = module.getType();
			if (module.getIcon() != null) item.iconUrl = module.getIcon();
			item.imageUrls = new ArrayList<>();
			for (FeedItem feedItem : _app.dataManager.getFeedItems(module.getModuleId(), false, 0, 5)) {
				if (feedItem.getThumbnail() != null) item.imageUrls.add(feedItem.getThumbnail());
			}
			int unread = _app.dbManager.getUnreadCount(module.getModuleId());
			if (unread > 0) item.badge = String.valueOf(unread);
			(module.getIsTab() ? tabs : others).add(item);
		}
		addGroup(getString(R.string.home_group_tabs), -3L, tabs);
		addGroup(getString(R.string.home_group_modules), -4L, others);
	}

	private void addGroup(String title, long groupId, List<SourceItem> items) {
		if (items.isEmpty()) return;
		_allItems.add(new SourceItem("_GROUP", groupId, title, _allItems.size()));
		for (SourceItem item : items) {
			item.sortOrder = _allItems.size();
			_allItems.add(item);
		}
	}

	/**
	 * Shows the modules whose name holds text (ignoring case) and, below them, the feed items whose title holds it;
	 * all modules and no items for null or an empty text.
	 */
	public void search(String text) {
		if (_adapter == null) return;
		_query = text;
		String query = text == null ? "" : text.toLowerCase(Locale.ROOT);
		List<SourceItem> shown = new ArrayList<>();
		for (SourceItem item : _allItems) {
			if (item.type != null || item.title.toLowerCase(Locale.ROOT).contains(query)) shown.add(item);
		}
		_adapter.updateItems(shown);
		List<HomeItem> found = new ArrayList<>();
		for (FeedItem feedItem : query.isEmpty() ? new ArrayList<FeedItem>() : _app.dataManager.searchFeedItems(text, 20)) {
			if (found.isEmpty()) {
				HomeItem header = new HomeItem();
				header.header = true;
				found.add(header);
			}
			HomeItem item = new HomeItem();
			item.id = feedItem.getFeedItemId();
			item.key = feedItem.getLink();
			item.title = feedItem.getTitle();
			item.subtitle = feedItem.getFeed().getTitle();
			item.imageUrls = new ArrayList<>();
			if (feedItem.getThumbnail() != null) item.imageUrls.add(feedItem.getThumbnail());
			found.add(item);
		}
		_foundAdapter.replaceItems(found);
	}

	/** A found feed item opens its link. */
	private void openFound(HomeItem item) {
		if (item == null || item.header || item.key == null) return;
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.key)));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** A module row shows its tab when the home screen has one, else its own screen. */
	private void openItem(SourceItem item) {
		if (item == null || item.type != null) return;
		Fragment parent = getParentFragment();
		if (parent instanceof HomeTabFragment && ((HomeTabFragment) parent)._tabs != null) {
			List<HomeTabFragment.TabInfo> tabs = ((HomeTabFragment) parent)._tabs;
			for (int i = 0; i < tabs.size(); i++) {
				if (item.sourceId.equals(tabs.get(i).moduleId)) {
					((HomeTabFragment) parent)._pager.setCurrentItem(i);
					return;
				}
			}
		}
		((MainActivity) requireActivity()).setCurrentModule(item.sourceId);
	}
}
