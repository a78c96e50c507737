/*
 * Shows one tab's feed items in a RecyclerView. onCreate reads DisplayType and ModuleId from the
 * arguments. onViewCreated maps every module by id, loads the first page into a FeedItemAdapter,
 * and adds a scroll listener that appends later pages. It also adds a click handler for each
 * attached row and subscribes to SyncManager. loadItems records each item's feed in a map that was
 * passed to the adapter. Between onViewCreated and onDestroyView, every finished sync calls
 * reload.
 */
package com.appyet.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.data.SyncManager;

import java.util.Hashtable;
import java.util.List;

import app.hometab.EndlessScrollListener;
import app.hometab.MenuVisibilityFragment;
import app.hometab.PlaybackSpeedSheet;
import app.list.FeedItemAdapter;
import tiphu.com.monngon.R;
import util.ErrorLogger;

/**
 * A tab page of feed items: a Feed, FeedQuery or FeedGroup module's items, a Media module's items with an enclosure,
 * or ("Download") the items of every module with an enclosure. Pages of PAGE_SIZE items load as the list scrolls,
 * and the first page again after each sync.
 */
public class FeedFragment extends MenuVisibilityFragment implements SyncManager.SyncListener {
	/**
	 * Offsets advance by this amount; for example, page 3 from the scroll listener loads from
	 * offset (3 - 1) * 20 = 40.
	 */
	public static final int PAGE_SIZE = 20;

	private ApplicationContext _app;
	private String _displayType;
	private long _moduleId;
	private Module _module;
	private RecyclerView _list;
	private TextView _emptyView;
	private FeedItemAdapter _adapter;
	private EndlessScrollListener _scrollListener;
	/**
	 * Passed to the adapter in onViewCreated, then filled further by each loadItems call.
	 */
	private final Hashtable<Long, Feed> _feedsById = new Hashtable<>();
	private final Hashtable<Long, Module> _modulesById = new Hashtable<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = (ApplicationContext) requireActivity().getApplicationContext();
		Bundle args = requireArguments();
		// A missing DisplayType counts as "Feed", and a missing ModuleId reads as 0.
		_displayType = args.getString("DisplayType", "Feed");
		_moduleId = args.getLong("ModuleId");
		_module = _app.dataManager.getModule(_moduleId);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		_list = view.findViewById(R.id.home_list);
		_emptyView = view.findViewById(R.id.home_list_empty);
		_emptyView.setText(R.string.feed_empty);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		_list.setLayoutManager(layoutManager);
		// Filled from every module before the adapter is made, not only from this page's module.
		for (Module module : _app.dataManager.getModules()) _modulesById.put(module.getModuleId(), module);
		_adapter = new FeedItemAdapter(_app, loadItems(0), _module, _feedsById, _modulesById,
				R.layout.feeditem_list_item_classic_mg_card_light, -1, 0, false, true, "LIST", false, -1);
		_list.setAdapter(_adapter);
		_scrollListener = new EndlessScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page) {
				_adapter.appendItems(loadItems((page - 1) * PAGE_SIZE));
			}
		};
		_list.addOnScrollListener(_scrollListener);
		_list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View child) {
				// The position is read at click time rather than when the row attached, so a
				// recycled row opens the item it currently shows.
				child.setOnClickListener(v -> openItem(_adapter.getItem(_list.getChildAdapterPosition(v))));
			}

			@Override
			public void onChildViewDetachedFromWindow(View child) {
			}
		});
		updateEmptyView();
		// Registered only once the adapter exists, although reload also returns early while the
		// adapter is null.
		_app.syncManager.addSyncListener(this);
	}

	@Override
	public void onDestroyView() {
		// Without this, a sync that ends later would still call reload, which uses this view's
		// widgets and the activity.
		_app.syncManager.removeSyncListener(this);
		super.onDestroyView();
	}

	/** One page of this page's items from offset; their feeds are noted for the list. */
	private List<FeedItem> loadItems(int offset) {
		List<FeedItem> items;
		if ("Download".equals(_displayType)) {
			// A null module id with the flag on returns items that have an enclosure, taken from
			// every module.
			items = _app.dataManager.getFeedItems(null, true, offset, PAGE_SIZE);
		} else {
			// The flag is on only for Media pages, so Feed, FeedQuery and FeedGroup pages also get
			// items without an enclosure.
			items = _app.dataManager.getFeedItems(_moduleId, "Media".equals(_displayType), offset, PAGE_SIZE);
		}
		// Each item must have its feed set; a feed with the same id from a later page replaces the
		// earlier map entry.
		for (FeedItem item : items) _feedsById.put(item.getFeed().getFeedId(), item.getFeed());
		return items;
	}

	/** Shows the first page again, e.g. after a sync stored new items. */
	public void reload() {
		if (_adapter == null) return;
		_adapter.setItems(loadItems(0));
		_scrollListener.reset();
		// Page 1 is the page that loadItems(0) has just filled.
		_scrollListener.currentPage = 1;
		updateEmptyView();
	}

	@Override
	public void onSyncCompleted() {
		reload();
	}

	private void updateEmptyView() {
		_emptyView.setVisibility(_adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
		// Rebuilding the menu makes onPrepareOptionsMenu check the current items again for the
		// playback item.
		requireActivity().invalidateOptionsMenu();
	}

	/** Marks the item read and opens its link. */
	private void openItem(FeedItem item) {
		if (item == null) return;
		item.setIsRead(true);
		// The read flag is set both on the object and in the database, so the row and a later
		// reload agree.
		_app.dbManager.setFeedItemRead(item.getFeedItemId(), true);
		_adapter.updateItem(item);
		// An item without a link is still marked read.
		if (item.getLink() == null) return;
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Download pages get no menu, so onPrepareOptionsMenu finds no playback item there and
		// returns.
		if (!"Download".equals(_displayType)) inflater.inflate(R.menu.feed_option_menu, menu);
	}

	/** The playback settings are offered where the page has media. */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem playbackSpeed = menu.findItem(R.id.menu_playback_speed);
		if (playbackSpeed == null || _adapter == null || _adapter.items == null) return;
		for (FeedItem item : _adapter.items) {
			// The loop only ever makes the item visible, so one loaded item with a media URL is
			// enough to show it.
			if (item.getMediaUrl() != null) playbackSpeed.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_playback_speed) {
			PlaybackSpeedSheet.newInstance().show(getChildFragmentManager(), "PlaybackSpeedSheet");
			return true;
		}
		if (item.getItemId() != R.id.menu_mark_all_read) return false;
		// Marks every item of this module read in the database, then reload shows page one again
		// with the new state.
		_app.dbManager.setModuleItemsRead(_moduleId);
		reload();
		return true;
	}
}
