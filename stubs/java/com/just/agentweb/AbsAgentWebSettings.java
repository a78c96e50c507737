/*
 * Stand-in for AgentWeb's AbsAgentWebSettings (com.just.agentweb): settings a caller can extend.
 * AgentWeb applies them to its WebView (JavaScript, DOM storage, zoom), binds
 * itself with bindAgentWebSupport and hands its download listener to setDownloader.
 */
package com.just.agentweb;

import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

public abstract class AbsAgentWebSettings implements IAgentWebSettings, WebListenerManager {
	private WebSettings webSettings;

	protected abstract void bindAgentWebSupport(AgentWeb agentWeb);

	final void bind(AgentWeb agentWeb) {
		bindAgentWebSupport(agentWeb);
	}

	@Override
	public IAgentWebSettings toSetting(WebView webView) {
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(true);
		return this;
	}

	@Override
	public WebSettings getWebSettings() {
		return webSettings;
	}

	@Override
	public WebListenerManager setDownloader(WebView webView, DownloadListener downloadListener) {
		webView.setDownloadListener(downloadListener);
		return this;
	}
}
