/*
 * Lists the users of one forum module in an endlessly scrolling, paged list; tapping a row opens
 * that user's profile. onActivityCreated reads the module id, wires the click and scroll
 * listeners, adds a loading footer and starts the first LoadPeopleTask, or, when the view is
 * recreated after a finished task, reattaches its adapter. Each task requests page `page + 1` of
 * `pageSize` users, appends them to UserListAdapter and advances `page`; a page shorter than
 * pageSize ends paging and removes the footer. Scrolling and the refresh item start a task only
 * once the previous one has finished, and refresh resets `page` to -1 and reloads from page 0.
 */
package app.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.helper.ForumApi.ApiResult;
import common.BackgroundTask;
import common.MenuItemTinter;
import app.model.ForumModule;
import model.ForumUser;
import model.UserPage;
import util.ColorUtils;
import util.ErrorLogger;

import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import tiphu.com.monngon.R;

public class ForumPeopleFragment extends Fragment {
	// UI
	public TextView emptyView;
	public ListView listView;
	public View footerView;

	// Variables
	public ApplicationContext appContext;
	
	public long moduleId;
	public LoadPeopleTask loadTask;
	public UserListAdapter adapter;
	public ForumModule module;
	/**
	 * Index of the last page loaded; -1 means none, so the first request asks for page 0.
	 */
	public int page = -1;
	/**
	 * Users per request; a returned page smaller than this marks the last page.
	 */
	public int pageSize = 20;
	/**
	 * Stays true until a page returns fewer than pageSize users; it decides whether the loading
	 * footer is present and whether scrolling asks for more.
	 */
	public boolean hasMore = true;
	/**
	 * Set in onPreExecute and cleared after a successful load; the scroll listener starts no task
	 * while it is set.
	 */
	public boolean loading = false;

	// Constructor
	public ForumPeopleFragment() {
	}

	public final void fadeOutProgress() {
		try {
			if (this.getView() != null) {
				ProgressBar progress = this.getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new PeopleProgressHideListener(progress));
				progress.startAnimation(animation);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Maps a list position to a user and opens ForumProfileActivity with the module id, user name
	 * and user id as extras.
	 */
	public final void openUserProfile(int pos) {

		// the loading footer has no user behind it
		if (pos >= adapter.getCount()) {
			return;
		}

		ForumUser user = adapter.getItem(pos);

		// switch to forum activity
		try {
			Intent intent = new Intent(appContext, ForumProfileActivity.class);
			intent.putExtra("ARG_MODULE_ID", moduleId);
			intent.putExtra("ARG_USER_NAME", user.userName);
			intent.putExtra("ARG_USER_ID", user.id);

			this.startActivity(intent);
		} catch (Exception e) {
			ErrorLogger.log(e);
		} catch (java.lang.Error e) {
			ErrorLogger.log(e);
		}
	}

	public final void showProgress() {
		try {
			ProgressBar progress = this.getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are looked up here because onActivityCreated runs after the view has been created;
		// a null view throws and is only logged.
		View view = getView();
		try {
			// Toolbar
			AppCompatActivity hostActivity = (AppCompatActivity) this.getActivity();
			ActionBar actionBar = hostActivity.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			Bundle arguments = getArguments();
			moduleId = arguments.getLong("ARG_MODULE_ID");
			module = appContext.forumManager.getForumModule(moduleId);

			// listview
			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			
			// Theme
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
			}

			listView = view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openUserProfile(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires when the last visible row is the last row. totalItemCount includes the
					// footer: with 20 users plus footer the total is 21, so first visible 15 and 6
					// visible gives 21 and starts the next page.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0
							&& (firstVisibleItem + visibleItemCount) == totalItemCount && !loading) {
						// Starts a page only after the previous task finished; the first load
						// always comes from onActivityCreated, never from here.
						if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
							loadTask = new LoadPeopleTask();
							loadTask.execute();
						}
					}
				}
			});

			// The footer is added before any setAdapter call on this list view, and only while
			// more pages can come.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// A non-null task means the fragment instance outlived its old view. A finished task's
			// adapter is put on the new list; a running task sets it itself in onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					// already loaded completed
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						// No adapter after a finished task (its load failed): the list is cleared
						// and the empty view shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// start loading
				loadTask = new LoadPeopleTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// option menu for actionbar
		setHasOptionsMenu(true);

		appContext = (ApplicationContext) this.getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.forum_people_option_menu, menu);

		try {
			MenuItem item = menu.findItem(R.id.menu_refresh);

			// check color
			int color = ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);

			// Color
			if (color == Color.WHITE) {
				item.setIcon(R.drawable.refresh);
				MenuItemTinter.tint(appContext, item, com.just.agentweb.R.color.white);
			} else {
				item.setIcon(R.drawable.refresh);
				MenuItemTinter.tint(appContext, item, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// Refresh is ignored while a task is still running.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				if (adapter != null) {
					// The adapter is emptied but kept, so the next result is appended to it with
					// addAll; the list stays hidden until that result arrives.
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				// Resetting to -1 makes the next request ask for page 0.
				page = -1;
				// Paging starts again too: after the last page the footer was removed and paging
				// stopped.
				if (!hasMore) {
					hasMore = true;
					footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
					listView.addFooterView(footerView);
				}
				loadTask = new LoadPeopleTask();
				loadTask.execute();
			}
		}
		// Returns the superclass result, so the refresh item is not reported as handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_refresh);
		// The refresh item is enabled each time the menu is prepared.
		item.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		this.setMenuVisibility(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root is not attached here.
		return inflater.inflate(R.layout.forum_people, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * ArrayAdapter keeps the list it is given and changes it in clear and addAll, so `items`
	 * points to the same list that getView reads by position.
	 */
	public class UserListAdapter extends ArrayAdapter<ForumUser> {
		public LayoutInflater inflater;
		public ApplicationContext appContext;
		public List<ForumUser> items;
		public int layoutResId;

		public UserListAdapter(Context context, int resource, List<ForumUser> items, int layoutResId) {
			super(context, resource, items);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.items = items;
			this.layoutResId = layoutResId;
			this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = null;

			try {
				// Inflates a row only when no recycled view is supplied and caches its child views
				// in the tag, so recycled rows skip findViewById.
				if (v == null) {
					v = inflater.inflate(layoutResId, null, false);

					holder = new ViewHolder();
					holder.userNameView = v.findViewById(R.id.user_name);
					holder.displayTextView = v.findViewById(R.id.display_text);
					holder.iconView = v.findViewById(R.id.icon_url);

					v.setTag(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}

				// settings
				ForumUser item = items.get(position);

				// load drawee
				if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
					Uri uri = Uri.parse(item.avatarUrl);
					com.facebook.drawee.interfaces.DraweeController controller = com.facebook.drawee.backends.pipeline.Fresco
							.newDraweeControllerBuilder()
							.setUri(uri)
							.setAutoPlayAnimations(true)
							.setOldController(holder.iconView.getController())
							.build();
					holder.iconView.setController(controller);
				} else {
					if (appContext.themeManager.isDarkTheme()) {
						holder.iconView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.iconView.setImageResource(R.drawable.default_avatar_light);
					}
				}
				
				// Theme
				if (appContext.themeManager.isDarkTheme()) {
					holder.userNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.displayTextView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.userNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.displayTextView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// Name fallback: displayName, else userName, else the name line is hidden; a user
				// with an empty displayName and userName "ann" shows "ann".
				String userName = null;
				if (item.displayName != null && item.displayName.length() > 0) {
					userName = item.displayName;
				} else if (item.userName != null && item.userName.length() > 0) {
					userName = item.userName;
				}
				if (userName != null && userName.length() > 0) {
					holder.userNameView.setVisibility(View.VISIBLE);
					holder.userNameView.setText(userName);
				} else {
					holder.userNameView.setVisibility(View.GONE);
				}

				// The second line is hidden when the user has no display text.
				if (item.displayText != null && item.displayText.length() > 0) {
					holder.displayTextView.setVisibility(View.VISIBLE);
					holder.displayTextView.setText(item.displayText);
				} else {
					holder.displayTextView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// Binding errors are only logged and the row is returned as far as it was filled.
				ErrorLogger.log(ex);
			}

			return v;
		}
	}

	/**
	 * Cached child views of one user row, stored in the row's tag.
	 */
	public class ViewHolder {
		public TextView userNameView;
		public SimpleDraweeView iconView;
		public TextView displayTextView;
	}

	/**
	 * Background Async Task to Load all People
	 * */
	public class LoadPeopleTask extends BackgroundTask<Void, Void, ApiResult<UserPage>> {
		/**
		 * Before starting background thread
		 * */
		@Override
		public void onPreExecute() {
			// remove empty backgroud
			emptyView.setVisibility(View.GONE);

			// add loading lock
			loading = true;

			// show progress
			if (adapter == null || adapter.getCount() == 0) {
				// show progress
				showProgress();
			}
		}

		/**
		 * loading people
		 * */
		@Override
		public ApiResult<UserPage> doInBackground(Void... params) {
			try {
				// `page` is advanced only in onPostExecute after success, so a failed request asks
				// for the same page again; after two loaded pages page is 1 and this asks for page
				// 2.
				int nextPage = page + 1;
				return appContext.forumManager.getUsers(moduleId,
						nextPage, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		/**
		 * After completing background task
		 * **/
		@Override
		public void onPostExecute(ApiResult<UserPage> result) {
			// If we are no longer attached the activity, we have no need to
			// continue processing
			if (!isAdded()) {
				return;
			}

			// The size test is true for any list, so an empty page from the server still counts as
			// success.
			if (result != null && result.success && result.data != null && result.data.users != null && result.data.users.size() >= 0) {
				page++;

				// The first result creates the adapter with the card layout for the current theme;
				// later pages are appended to it.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new UserListAdapter(appContext, R.layout.forum_people,
								result.data.users, R.layout.forum_people_card_dark);
					} else {
						adapter = new UserListAdapter(appContext, R.layout.forum_people,
								result.data.users, R.layout.forum_people_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.users);
					// A kept adapter is attached if the current list view has none.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// check if reached last page
				if (result.data.users.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					// Removing the footer stops the extra row; refresh adds a new one.
					listView.removeFooterView(footerView);
				}

				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After the first page the list jumps to its top row, so a refresh starts from the
				// top.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				// remove loading lock
				loading = false;

				fadeOutProgress();
			} else {
				// On failure the list is hidden and the empty view shown, and a toast gives the
				// server's message or the standard error text.
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// There was a problem
				String message = null;
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				} else {
					message = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... params) {
		}
	}

	/**
	 * Holds the progress bar passed in by fadeOutProgress and sets it GONE when the fade animation
	 * ends.
	 */
	public class PeopleProgressHideListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public PeopleProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			this.progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
