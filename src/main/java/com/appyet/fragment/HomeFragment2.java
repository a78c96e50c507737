package com.appyet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.List;

import app.list.HomeListAdapter3;
import tiphu.com.monngon.R;

/**
 * The Explore module's screen: the app's modules (the tabs first, then the others), those added to the app marked.
 * Selecting a module adds it to the app or removes it; the drawer and the home list show only the added ones.
 */
public class HomeFragment2 extends Fragment {
	/** A row of the list: a "_HEADER" or "_GROUP" row, or a module (key is its id). */
	public static class HomeItem {
		public String type;
		public String key;
		public String title;
		public boolean selected;
		public List<String> imageUrls;

		public HomeItem(String type, String key, String title) {
			this.type = type;
			this.key = key;
			this.title = title;
		}
	}

	private ApplicationContext _app;
	private RecyclerView _list;
	private HomeListAdapter3 _adapter;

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
		((MainActivity) requireActivity()).setTabBarVisibility(View.GONE);
		_list = view.findViewById(R.id.home_list);
		_list.setLayoutManager(new LinearLayoutManager(getActivity()));
		_adapter = new HomeListAdapter3(_app, new ArrayList<>(), R.layout.home_list_item);
		_list.setAdapter(_adapter);
		_list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View child) {
				child.setOnClickListener(v -> toggleItem(_adapter.getItem(_list.getChildAdapterPosition(v))));
			}

			@Override
			public void onChildViewDetachedFromWindow(View child) {
			}
		});
	}

	/** The modules are read again each time the screen shows: tabs may have been marked meanwhile. */
	@Override
	public void onResume() {
		super.onResume();
		List<HomeItem> items = new ArrayList<>();
		items.add(new HomeItem("_HEADER", "_HEADER", null));
		List<HomeItem> tabs = new ArrayList<>();
		List<HomeItem> others = new ArrayList<>();
		for (Module module : _app.dataManager.getModules()) {
			if ("Home".equals(module.getType()) || "Explore".equals(module.getType())) continue;
			HomeItem item = new HomeItem(null, String.valueOf(module.getModuleId()), module.getName());
			item.selected = module.getIsAdded();
			item.imageUrls = new ArrayList<>();
			for (FeedItem feedItem : _app.dataManager.getFeedItems(module.getModuleId(), false, 0, 5)) {
				if (feedItem.getThumbnail() != null) item.imageUrls.add(feedItem.getThumbnail());
			}
			(module.getIsTab() ? tabs : others).add(item);
		}
		addGroup(items, getString(R.string.home_group_tabs), tabs);
		addGroup(items, getString(R.string.home_group_modules), others);
		_adapter.updateItems(items);
	}

	private static void addGroup(List<HomeItem> items, String title, List<HomeItem> group) {
		if (group.isEmpty()) return;
		items.add(new HomeItem("_GROUP", "_GROUP" + title, title));
		items.addAll(group);
	}

	/** Adds a module to the app, or removes it, and stores that. */
	private void toggleItem(HomeItem item) {
		if (item == null || item.type != null) return;
		Module module = _app.dataManager.getModule(Long.parseLong(item.key));
		if (module == null) return;
		item.selected = !item.selected;
		module.setIsAdded(item.selected);
		_app.dataManager.saveModule(module);
		_adapter.refreshItem(item);
		((MainActivity) requireActivity()).refreshDrawer();
	}
}
