/*
 * Stand-in for AgentWeb's DefaultWebClient (com.just.agentweb): the client AgentWeb installs on
 * its WebView. It passes page events to the caller's WebViewClient, keeps links that the WebView
 * cannot show (other schemes than http, https, file, about, data, javascript) out of it and opens
 * them in another app as OpenOtherPageWays says, and shows the error view when the page fails.
 */
package com.just.agentweb;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class DefaultWebClient extends android.webkit.WebViewClient {
	public enum OpenOtherPageWays {
		ASK
	}

	private final AgentWeb agentWeb;
	private final WebViewClient delegate;

	DefaultWebClient(AgentWeb agentWeb, WebViewClient delegate) {
		this.agentWeb = agentWeb;
		this.delegate = delegate;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		final Uri uri = request.getUrl();
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		boolean webScheme = scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
				|| scheme.equals("about") || scheme.equals("data") || scheme.equals("javascript");
		if (!webScheme && agentWeb.interceptUnknownUrl) {
			Runnable open = new Runnable() {
				@Override
				public void run() {
					try {
						agentWeb.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} catch (ActivityNotFoundException ignored) {
						// No app handles the link: it stays unopened.
					}
				}
			};
			if (agentWeb.openOtherPageWays == OpenOtherPageWays.ASK && agentWeb.uiController != null) {
				agentWeb.uiController.onOpenPagePrompt(uri.toString(), open);
			} else {
				open.run();
			}
			return true;
		}
		return delegate != null && delegate.shouldOverrideUrlLoading(view, request);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		agentWeb.hideErrorView();
		if (delegate != null) {
			delegate.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (delegate != null) {
			delegate.onPageFinished(view, url);
		}
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		if (request.isForMainFrame()) {
			agentWeb.showErrorView();
		}
		if (delegate != null) {
			delegate.onReceivedError(view, request, error);
		}
	}
}
