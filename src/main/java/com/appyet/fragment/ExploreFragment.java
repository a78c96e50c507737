package com.appyet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.List;

import app.hometab.MenuVisibilityFragment;
import app.list.ExploreListAdapter;
import tiphu.com.monngon.R;

/**
 * The list that the tab bar's "+" opens: the modules that can be home tabs, those that are marked. Selecting a
 * module marks it as a tab or unmarks it; the home screen shows the new tabs when it comes back.
 */
public class ExploreFragment extends MenuVisibilityFragment {
	/** A row of the explore list: a "_HEADER", "_SEARCH" or "_GROUP" row, or a module (groupId is its id). */
	public static class GroupItem {
		public String type;
		public Long groupId;
		public String title;
		public String badge;
		public boolean selected;
		public List<String> imageUrls;
		public List<Long> sources;

		public GroupItem(String type, Long groupId, String title) {
			this.type = type;
			this.groupId = groupId;
			this.title = title;
			this.sources = new ArrayList<>();
		}
	}

	/** The module types that HomeTabFragment shows as tabs. */
	private static final List<String> TAB_TYPES = java.util.Arrays.asList("Feed", "FeedQuery", "Media", "FeedGroup",
			"Local.Video", "Local.Audio", "Local.Image");

	private ApplicationContext _app;
	private RecyclerView _list;
	private ExploreListAdapter _adapter;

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
		((MainActivity) requireActivity()).setToolbarTitle(getString(R.string.explore_group_modules));
		List<GroupItem> items = new ArrayList<>();
		items.add(new GroupItem("_HEADER", -1L, null));
		items.add(new GroupItem("_SEARCH", -2L, null));
		items.add(new GroupItem("_GROUP", -3L, getString(R.string.explore_group_modules)));
		for (Module module : _app.dataManager.getModules()) {
			if (!module.getIsAdded() || !TAB_TYPES.contains(module.getType())) continue;
			GroupItem item = new GroupItem(null, module.getModuleId(), module.getName());
			item.selected = module.getIsTab();
			items.add(item);
		}
		_list = view.findViewById(R.id.home_list);
		_list.setLayoutManager(new LinearLayoutManager(getActivity()));
		_adapter = new ExploreListAdapter(_app, this, items, R.layout.home_list_item);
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

	/** Marks a module as a home tab, or unmarks it, and stores that. */
	private void toggleItem(GroupItem item) {
		if (item == null || item.type != null) return;
		Module module = _app.dataManager.getModule(item.groupId);
		if (module == null) return;
		item.selected = !item.selected;
		module.setIsTab(item.selected);
		_app.dataManager.saveModule(module);
		_adapter.refreshItem(item);
	}
}
