/*
 * Shows one message box of a forum module as a list. The box is loaded once in the background from
 * the forum manager and kept in the adapter field. onViewCreated either reattaches that adapter or
 * starts LoadMessagesTask. The task's onPostExecute builds the adapter and calls showList, which
 * switches between the list, the empty text and the spinner. MessageAdapter reads the module again
 * for each row to decide whether the signed-in user sent the message.
 */
package app.forum;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.helper.ForumApi.ApiResult;
import app.model.ForumMessage;
import app.model.ForumModule;
import app.util.DurationFormatter;
import common.BackgroundTask;
import util.ErrorLogger;

import tiphu.com.monngon.R;

/**
 * One tab of ForumMessageTabsFragment: the messages of one box (ARG_BOX_ID) of a forum module
 * (ARG_MODULE_ID), newest first as the forum sends them.
 */
public class ForumBoxFragment extends Fragment {
	public ApplicationContext appContext;
	public long moduleId;
	public String boxId;
	public ListView listView;
	public TextView emptyView;
	public MessageAdapter adapter;
	/**
	 * Non-null only while a load runs. It is cleared on completion, so a view rebuilt after a
	 * failed load, with adapter still null, starts a fresh one.
	 */
	public LoadMessagesTask loadTask;
	/** The box is shown as one page of this many messages. */
	public int pageSize = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		boxId = getArguments().getString("ARG_BOX_ID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_box, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = view.findViewById(R.id.list);
		emptyView = view.findViewById(R.id.empty);
		emptyView.setTextColor(getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.main_text_dark : R.color.main_text_light));
		// Hidden until showList chooses between the list and this text, so neither shows while the
		// spinner is up.
		emptyView.setVisibility(View.GONE);
		// The box fragment is retained, so a rebuilt view gets the messages already loaded.
		if (adapter != null) {
			listView.setAdapter(adapter);
			showList();
		} else if (loadTask == null) {
			loadTask = new LoadMessagesTask();
			loadTask.execute();
		}
	}

	public void showList() {
		// A failed load leaves adapter null and counts as empty, so the empty text shows beneath
		// the error toast.
		boolean empty = adapter == null || adapter.getCount() == 0;
		listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		if (getView() != null) getView().findViewById(R.id.progress).setVisibility(View.GONE);
	}

	public class LoadMessagesTask extends BackgroundTask<Void, Void, ApiResult<List<ForumMessage>>> {
		@Override
		public ApiResult<List<ForumMessage>> doInBackground(Void... params) {
			try {
				// Only the first page is requested, with offset 0 and pageSize (50 by default);
				// this class asks for no later page.
				return appContext.forumManager.getMessages(moduleId, boxId, 0, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ApiResult<List<ForumMessage>> result) {
			// Cleared before the attachment check, so a task that finishes after the view is gone
			// does not block the next load.
			loadTask = null;
			if (!isAdded() || getView() == null) return;
			if (result != null && result.success && result.data != null) {
				adapter = new MessageAdapter(appContext, result.data);
				listView.setAdapter(adapter);
			} else {
				// Uses the forum's own message when it sent one, and the generic error text
				// otherwise; a thrown exception gives a null result and so the generic text.
				String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
			showList();
		}
	}

	/**
	 * Message rows use the conversation row layouts: sender (recipients for a sent one), time, subject and start of the text.
	 */
	public class MessageAdapter extends ArrayAdapter<ForumMessage> {
		public MessageAdapter(Context context, List<ForumMessage> messages) {
			super(context, 0, messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean dark = appContext.themeManager.isDarkTheme();
			View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(dark ? R.layout.forum_conversation_box_card_dark : R.layout.forum_conversation_box_card_light, parent, false);
			ForumMessage message = getItem(position);
			// A message the user sent names its recipients instead.
			ForumModule module = appContext.forumManager.getForumModule(moduleId);
			// hasUserName is checked first, so the stored user name is never read when the module
			// has none. Then an exact, case-sensitive match with the sender marks the message as
			// sent.
			boolean sent = module.hasUserName() && module.account.userName.equals(message.from);
			((TextView) v.findViewById(R.id.conversationauthor)).setText(sent ? message.to : message.from);
			((TextView) v.findViewById(R.id.conversationtitle)).setText(message.subject);
			((TextView) v.findViewById(R.id.shortcontent)).setText(message.content);
			TextView time = v.findViewById(R.id.conversationtime);
			// Today's messages show only the time and older ones only the date, both in the
			// device's default time zone.
			if (message.date == null) {
				time.setText("");
			} else if (DurationFormatter.isSameDay(message.date, new Date())) {
				time.setText(DurationFormatter.formatTime(appContext, message.date, TimeZone.getDefault()));
			} else {
				time.setText(DurationFormatter.formatDate(appContext, message.date, TimeZone.getDefault()));
			}
			((SimpleDraweeView) v.findViewById(R.id.usericon)).setImageResource(dark ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
			return v;
		}
	}
}
