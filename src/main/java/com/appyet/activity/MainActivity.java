package com.appyet.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.List;

import tiphu.com.monngon.R;

/**
 * The main window: toolbar, tab bar, content frame and the drawer of modules.
 */
public class MainActivity extends AppCompatActivity {
	private ApplicationContext _app;
	private DrawerLayout _drawerLayout;
	private ActionBarDrawerToggle _drawerToggle;
	private ListView _drawerList;
	private final List<Module> _drawerModules = new ArrayList<>();
	private long _currentModuleId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = (ApplicationContext) getApplicationContext();
		setContentView(R.layout.main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		_drawerLayout = findViewById(R.id.drawer_layout);
		_drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		_drawerLayout.addDrawerListener(_drawerToggle);
		_drawerToggle.syncState();
		_drawerList = findViewById(R.id.drawer_list);
		_drawerList.setOnItemClickListener((parent, view, position, id) -> {
			setCurrentModule(_drawerModules.get(position).getModuleId());
			_drawerLayout.closeDrawer(GravityCompat.START);
		});
		refreshDrawer();
		if (savedInstanceState == null && _app.homeModule != null) {
			setCurrentModule(_app.homeModule.getModuleId());
		}
	}

	public void refreshDrawer() {
		_drawerModules.clear();
		List<String> names = new ArrayList<>();
		for (Module module : _app.dataManager.getModules()) {
			if (!module.getIsAdded()) continue;
			_drawerModules.add(module);
			names.add(module.getName());
		}
		_drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
	}

	public void setCurrentModule(long moduleId) {
		Module module = _app.dataManager.getModule(moduleId);
		if (module == null) return;
		_currentModuleId = moduleId;
		setToolbarTitle(module.getName());
		Fragment fragment = null;
		switch (module.getType()) {
			case "Home":
			case "Feed":
			case "Media":
			case "FeedQuery":
			case "FeedGroup":
				break;
			case "Forum":
				break;
			case "Web":
				break;
			case "Downloads":
				break;
		}
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment, "ContentFrameFragment")
					.commitAllowingStateLoss();
		}
		for (int i = 0; i < _drawerModules.size(); i++) {
			if (_drawerModules.get(i).getModuleId() == moduleId) _drawerList.setItemChecked(i, true);
		}
	}

	public long getCurrentModuleId() {
		return _currentModuleId;
	}

	public void setToolbarTitle(String title) {
		if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return _drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
