/*
 * Lists the forums at one level of a forum module and navigates downward. LoadForumsTask fills the
 * forums and isLeaf fields off the main thread, first signing in and loading the server settings
 * and sections when the module lacks them. onPostExecute then hands over to showForums. showForums
 * either nests a topic list in this fragment's own child manager, for a leaf forum, or fills the
 * list. A tapped row goes through openForum, which replaces the screen in the parent fragment's
 * frame and adds it to that manager's back stack.
 */
package app.forum;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ForumDisplayMode;

import java.util.ArrayList;
import java.util.List;

import app.model.ForumModule;
import common.BackgroundTask;
import model.ForumInfo;
import tiphu.com.monngon.R;
import util.ErrorLogger;

/**
 * The sub-forums of a forum ("ForumId"), or the module's forums when there is none. Picking one
 * opens its own sub-forums, or its topics when it has none. A forum without sub-forums opened here
 * shows its topics at once.
 */
public class ForumBrowseFragment extends Fragment {
    public long moduleId;
    public String forumId;
    public ApplicationContext appContext;
    public ListView listView;
    public TextView emptyView;
    public List<ForumInfo> forums;
    /**
     * Set only when forumId names a forum; it stays false at the top level.
     */
    public boolean isLeaf;
    public LoadForumsTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        // Rows map one to one onto forums, the list the adapter was built from.
        listView.setOnItemClickListener((parent, row, position, id) -> openForum(forums.get(position)));
        // The task is kept after it ends. A rebuilt view with a finished task therefore redraws
        // from the stored fields without reloading, and a task still running redraws on its own
        // when it completes.
        if (loadTask == null) {
            loadTask = new LoadForumsTask();
            loadTask.execute();
        } else if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            showForums();
        }
    }

    /**
     * Opens the forum in this root's frame, on the back stack, so Back returns here.
     */
    public void openForum(ForumInfo forum) {
        Fragment fragment;
        String tag;
        Bundle args = new Bundle();
        // A leaf opens its topics using the topic list's ARG_ keys. Any other forum opens another
        // browse level using this fragment's own ModuleId and ForumId keys, which onCreate reads.
        if (forum.isLeaf) {
            fragment = new ForumTopicFragment();
            tag = "ForumTopicFragment";
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", forum.forumId);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
        } else {
            fragment = new ForumBrowseFragment();
            tag = "ForumBrowseFragment";
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", forum.forumId);
        }
        fragment.setArguments(args);
        // The parent fragment must own a container with forum_browse_root_frame. The tag also
        // serves as the back stack entry's name.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, fragment, tag)
                .addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    public void showForums() {
        View progress = getView().findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        if (isLeaf) {
            // A forum without sub-forums (a subscribed forum's row) shows its topics here.
            if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_FORUM_ID", forumId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
                fragment.setArguments(args);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
            }
            // In this case the list gets no adapter; the nested topic list covers it.
            return;
        }
        // Null here means the load threw before forums was set, or the module held no forums list.
        // The error toast is shown and an empty list stands in, so the empty text appears.
        if (forums == null) {
            Toast.makeText(appContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            forums = new ArrayList<>();
        }
        listView.setAdapter(new ForumAdapter(getActivity(), forums));
        emptyView.setVisibility(forums.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                ForumModule module = appContext.forumManager.getForumModule(moduleId);
                // As the topic lists do: the saved login signs in again, then the server's settings.
                if (module.config == null) {
                    if (!appContext.forumManager.isSessionActive()) {
                        appContext.forumManager.login(moduleId);
                    }
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (module.sections == null) {
                    appContext.forumManager.loadSections(moduleId);
                }
                if (forumId == null) {
                    forums = module.forums;
                } else {
                    forums = new ArrayList<>();
                    // Children are found by parentId: with forumId "7", only sections whose
                    // parentId equals "7" are listed, in section order.
                    for (ForumInfo forum : module.sections) {
                        if (forumId.equals(forum.parentId)) forums.add(forum);
                    }
                    // Set after forums, so even a leaf gets a children list, which is then empty.
                    isLeaf = appContext.forumManager.getForumInfo(moduleId, forumId).isLeaf;
                }
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The Boolean is not read; success or failure shows through the forums field, and
            // nothing is drawn once the view is gone.
            if (!isAdded() || getView() == null) return;
            showForums();
        }
    }

    public class ForumAdapter extends ArrayAdapter<ForumInfo> {
        public ForumAdapter(Context context, List<ForumInfo> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean dark = appContext.themeManager.isDarkTheme();
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }
            // The same title color also tints the row's icon, so both follow the theme.
            int color = getContext().getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
            TextView title = row.findViewById(R.id.title);
            title.setText(getItem(position).forumName);
            title.setTextColor(color);
            ((ImageView) row.findViewById(R.id.icon)).setColorFilter(color);
            return row;
        }
    }
}
