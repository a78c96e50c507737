/*
 * Loads and lists one page of posts. Each setter stores its value in a field and also in the
 * arguments bundle. onCreate reads the values back from the bundle, falling back to the field
 * defaults, so fields and arguments agree whether the fragment is new or recreated. onViewCreated
 * reuses the adapter from an earlier load or starts LoadPostsTask, which picks the conversation
 * call or the topic call by conversationId and fills the list. PostAdapter numbers each row from
 * the page position and page size.
 */
package app.forum;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;

import app.helper.ForumApi;
import app.model.ForumPost;
import app.util.DurationFormatter;
import common.BackgroundTask;
import tiphu.com.monngon.R;
import util.ErrorLogger;

import java.util.List;
import java.util.TimeZone;

/**
 * One page of posts: of a topic (setTopicId) or of a private conversation (setConversationId).
 * Page number and size are set by the pager that creates it; they are kept in the arguments so a
 * page rebuilt by its pager after a state restore loads the same posts.
 */
public class PostPageFragment extends Fragment {

    public ApplicationContext appContext;
    /**
     * Ten posts a page unless the pager sets another size.
     */
    public int pageSize = 10;
    public int position;
    public Long moduleId;
    public String forumId;
    public String topicId;
    public String conversationId;
    public PostAdapter adapter;

    /**
     * Creates the bundle on first use, so any setter works before arguments were supplied, and
     * every setter writes into the same bundle.
     */
    private Bundle arguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        arguments().putInt("ARG_PAGE_SIZE", pageSize);
    }

    public void setPosition(int position) {
        this.position = position;
        arguments().putInt("ARG_POSITION", position);
    }

    /**
     * A page index is the position: both names set the same field and argument key.
     */
    public void setPageIndex(int pageIndex) {
        setPosition(pageIndex);
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
        arguments().putLong("ARG_MODULE_ID", moduleId);
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
        arguments().putString("ARG_FORUM_ID", forumId);
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
        arguments().putString("ARG_TOPIC_ID", topicId);
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
        arguments().putString("ARG_CONVERSATION_ID", conversationId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        Bundle args = arguments();
        // Missing keys keep the field values, so an unset page reads as position 0 with 10 posts.
        // A missing module id reads as 0.
        pageSize = args.getInt("ARG_PAGE_SIZE", pageSize);
        position = args.getInt("ARG_POSITION", position);
        moduleId = args.getLong("ARG_MODULE_ID");
        forumId = args.getString("ARG_FORUM_ID");
        topicId = args.getString("ARG_TOPIC_ID");
        conversationId = args.getString("ARG_CONVERSATION_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_post_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a successful earlier load leaves an adapter, so a rebuilt view shows those posts
        // without fetching again, while a failed page tries again.
        if (adapter != null) {
            ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
        } else {
            new LoadPostsTask().execute();
        }
    }

    /**
     * Loads this page's posts: items position * pageSize up to, not including, position * pageSize
     * + pageSize, counted from 0, the first post of the topic included.
     */
    public class LoadPostsTask extends BackgroundTask<Void, Void, ForumApi.ApiResult<List<ForumPost>>> {

        @Override
        public void onPreExecute() {
            if (getView() != null) {
                getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public ForumApi.ApiResult<List<ForumPost>> doInBackground(Void... params) {
            try {
                // For example, position 2 with pageSize 10 asks for posts 20 up to 30.
                int start = position * pageSize;
                int end = start + pageSize;
                // A conversation id wins over a topic id when both are set.
                if (conversationId != null) {
                    return appContext.forumManager.fetchConversation(moduleId, conversationId, start, end);
                }
                return appContext.forumManager.fetchTopic(moduleId, topicId, start, end);
            } catch (Exception e) {
                ErrorLogger.log(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.ApiResult<List<ForumPost>> result) {
            if (!isAdded() || getView() == null) {
                return;
            }
            View view = getView();
            view.findViewById(R.id.progress).setVisibility(View.GONE);
            TextView emptyView = view.findViewById(R.id.empty);
            // On any failure the message goes into the empty text and no adapter is kept, so the
            // list stays blank and a rebuilt view reloads.
            if (result == null || !result.success || result.data == null) {
                emptyView.setText(result != null && !TextUtils.isEmpty(result.message)
                        ? result.message : getString(R.string.standard_error_message));
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
            if (conversationId == null) {
                // The topic's counts, state and rights came with the page: the menu follows them.
                getActivity().invalidateOptionsMenu();
            }
            adapter = new PostAdapter(getActivity(), result.data);
            ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
            // An empty but successful page still keeps its adapter, so it is not fetched again on
            // a rebuilt view.
            if (result.data.isEmpty()) {
                emptyView.setText(R.string.no_posts);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A post row: avatar, author, time, number in the topic and content.
     */
    public class PostAdapter extends ArrayAdapter<ForumPost> {

        public PostAdapter(Context context, List<ForumPost> posts) {
            super(context, R.layout.forum_post_item, posts);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // Rows are reused, so every field is set each time; a null URI clears an avatar left
            // over from a recycled row.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.forum_post_item, parent, false);
            // The post number uses the fragment's page position field, not this row index alone:
            // position 2 with pageSize 10 and index 0 shows post 21.
            ForumPost post = getItem(index);
            SimpleDraweeView avatar = row.findViewById(R.id.post_avatar);
            if (!TextUtils.isEmpty(post.avatarUrl)) {
                avatar.setImageURI(Uri.parse(post.avatarUrl));
            } else {
                avatar.setImageURI((Uri) null);
            }
            ((TextView) row.findViewById(R.id.post_author)).setText(post.authorName);
            ((TextView) row.findViewById(R.id.post_time)).setText(post.date == null ? ""
                    : DurationFormatter.format(getContext(), post.date, TimeZone.getDefault()));
            ((TextView) row.findViewById(R.id.post_number)).setText(
                    getString(R.string.post_number, position * pageSize + index + 1));
            ((TextView) row.findViewById(R.id.post_content)).setText(post.content);
            return row;
        }
    }
}
