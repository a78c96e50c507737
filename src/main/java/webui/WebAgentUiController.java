package webui;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.just.agentweb.AgentWebUIControllerImplBase;

import tiphu.com.monngon.R;

/**
 * The web page's questions to the user, as dialogs: whether a link the web view cannot show may
 * be opened in another app.
 */
public class WebAgentUiController extends AgentWebUIControllerImplBase {
	public WebAgentUiController(Activity activity) {
		super(activity);
	}

	@Override
	public void onOpenPagePrompt(String url, final Runnable open) {
		new MaterialAlertDialogBuilder(activity)
				.setTitle(R.string.agentweb_open_other_app)
				.setMessage(url)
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
