package webui;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.just.agentweb.AgentWebUIControllerImplBase;

import tiphu.com.monngon.R;

/**
 * Asks the user, in a dialog, before a link that the web page cannot show leaves for another app.
 */
public class WebAgentUiController extends AgentWebUIControllerImplBase {
	public WebAgentUiController(Activity activity) {
		super(activity);
	}

	@Override
	public void onOpenPagePrompt(String url, final Runnable open) {
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.agentweb_open_other_app) + "\n" + url)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						open.run();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
