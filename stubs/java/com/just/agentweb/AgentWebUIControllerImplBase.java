/*
 * Stand-in for AgentWeb's UI controller base (com.just.agentweb): the part of AgentWeb that asks
 * the user things. A subclass shows the question; AgentWeb acts on the answer.
 */
package com.just.agentweb;

import android.app.Activity;

public abstract class AgentWebUIControllerImplBase {
	protected final Activity activity;

	public AgentWebUIControllerImplBase(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Asks whether url, which the WebView cannot show, may be opened in another app, and runs
	 * open only on yes.
	 */
	public abstract void onOpenPagePrompt(String url, Runnable open);
}
