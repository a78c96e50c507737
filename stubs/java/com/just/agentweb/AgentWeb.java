/*
 * Stand-in for AgentWeb (com.just.agentweb), which no registry serves for androidx: builds an
 * android.webkit.WebView inside a parent view, with a thin progress line at its top, the caller's
 * settings and clients, and an error view shown when the main page fails (a tap reloads it).
 * Built as AgentWeb.with(fragment).setAgentWebParent(...).useDefaultIndicator(...)...
 * .createAgentWeb().ready().go(url).
 */
package com.just.agentweb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class AgentWeb {
	public enum SecurityType {
		STRICT_CHECK
	}

	final Activity activity;
	private final WebView webView;
	private final FrameLayout frame;
	private final ProgressLine progressLine;
	private final IAgentWebSettings settings;
	private final int errorLayout;
	private final int errorClickId;
	private View errorView;
	final AgentWebUIControllerImplBase uiController;
	final DefaultWebClient.OpenOtherPageWays openOtherPageWays;
	final boolean interceptUnknownUrl;

	private AgentWeb(CommonBuilder builder) {
		activity = builder.activity;
		uiController = builder.uiController;
		openOtherPageWays = builder.openOtherPageWays;
		interceptUnknownUrl = builder.interceptUnknownUrl;
		errorLayout = builder.errorLayout;
		errorClickId = builder.errorClickId;
		settings = builder.settings != null ? builder.settings : new AbsAgentWebSettings() {
			@Override
			protected void bindAgentWebSupport(AgentWeb agentWeb) {
			}
		};

		frame = new FrameLayout(activity);
		webView = new WebView(activity);
		frame.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		progressLine = new ProgressLine(activity, builder.indicatorColor);
		frame.addView(progressLine, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, builder.indicatorHeight, Gravity.TOP));
		builder.parent.addView(frame, builder.layoutParams);

		webView.setWebViewClient(new DefaultWebClient(this, builder.webViewClient));
		final WebChromeClient chromeClient = builder.webChromeClient;
		webView.setWebChromeClient(new android.webkit.WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressLine.setProgress(newProgress);
				if (chromeClient != null) {
					chromeClient.onProgressChanged(view, newProgress);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (chromeClient != null) {
					chromeClient.onReceivedTitle(view, title);
				}
			}
		});
		if (builder.securityType == SecurityType.STRICT_CHECK) {
			// Pages loaded from files may not read other files or other sites.
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
	}

	public static AgentBuilder with(Fragment fragment) {
		return new AgentBuilder(fragment.getActivity());
	}

	public WebCreator getWebCreator() {
		return new WebCreator() {
			@Override
			public WebView getWebView() {
				return webView;
			}
		};
	}

	public IAgentWebSettings getAgentWebSettings() {
		return settings;
	}

	public WebLifeCycle getWebLifeCycle() {
		return new WebLifeCycle() {
			@Override
			public void onDestroy() {
				webView.stopLoading();
				frame.removeView(webView);
				webView.destroy();
			}
		};
	}

	/**
	 * Goes back one page if there is one; false when there is none.
	 */
	public boolean back() {
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	void showErrorView() {
		if (errorLayout == 0) {
			return;
		}
		if (errorView == null) {
			errorView = LayoutInflater.from(activity).inflate(errorLayout, frame, false);
			View reload = errorClickId == -1 ? errorView : errorView.findViewById(errorClickId);
			reload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideErrorView();
					webView.reload();
				}
			});
			frame.addView(errorView);
		}
		errorView.setVisibility(View.VISIBLE);
	}

	void hideErrorView() {
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
	}

	public static class AgentBuilder {
		private final Activity activity;

		AgentBuilder(Activity activity) {
			this.activity = activity;
		}

		public IndicatorBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
			return new IndicatorBuilder(new CommonBuilder(activity, parent, layoutParams));
		}
	}

	public static class IndicatorBuilder {
		private final CommonBuilder builder;

		IndicatorBuilder(CommonBuilder builder) {
			this.builder = builder;
		}

		/**
		 * A progress line of color, heightDp dp high, along the top of the page.
		 */
		public CommonBuilder useDefaultIndicator(int color, int heightDp) {
			builder.indicatorColor = color;
			builder.indicatorHeight = Math.round(heightDp * builder.activity.getResources().getDisplayMetrics().density);
			return builder;
		}
	}

	public static class CommonBuilder {
		final Activity activity;
		final ViewGroup parent;
		final ViewGroup.LayoutParams layoutParams;
		int indicatorColor;
		int indicatorHeight;
		IAgentWebSettings settings;
		WebViewClient webViewClient;
		WebChromeClient webChromeClient;
		SecurityType securityType;
		AgentWebUIControllerImplBase uiController;
		int errorLayout;
		int errorClickId = -1;
		DefaultWebClient.OpenOtherPageWays openOtherPageWays;
		boolean interceptUnknownUrl;

		CommonBuilder(Activity activity, ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
			this.activity = activity;
			this.parent = parent;
			this.layoutParams = layoutParams;
		}

		public CommonBuilder setAgentWebWebSettings(IAgentWebSettings settings) {
			this.settings = settings;
			return this;
		}

		public CommonBuilder setWebViewClient(WebViewClient client) {
			webViewClient = client;
			return this;
		}

		public CommonBuilder setWebChromeClient(WebChromeClient client) {
			webChromeClient = client;
			return this;
		}

		public CommonBuilder setSecurityType(SecurityType type) {
			securityType = type;
			return this;
		}

		public CommonBuilder setAgentWebUIController(AgentWebUIControllerImplBase controller) {
			uiController = controller;
			return this;
		}

		/**
		 * The layout shown when the main page fails; a tap on the view with clickId (the whole
		 * layout when -1) reloads the page.
		 */
		public CommonBuilder setMainFrameErrorView(int layout, int clickId) {
			errorLayout = layout;
			errorClickId = clickId;
			return this;
		}

		public CommonBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
			openOtherPageWays = ways;
			return this;
		}

		/** Links the WebView cannot show are kept out of it and opened in another app. */
		public CommonBuilder interceptUnkownUrl() {
			interceptUnknownUrl = true;
			return this;
		}

		public PreAgentWeb createAgentWeb() {
			return new PreAgentWeb(new AgentWeb(this));
		}
	}

	public static class PreAgentWeb {
		private final AgentWeb agentWeb;
		private boolean ready;

		PreAgentWeb(AgentWeb agentWeb) {
			this.agentWeb = agentWeb;
		}

		/**
		 * Applies the settings to the WebView and gives them the download listener, which hands a
		 * download to the app that opens its URL.
		 */
		public PreAgentWeb ready() {
			final AgentWeb web = agentWeb;
			web.settings.toSetting(web.webView);
			if (web.settings instanceof AbsAgentWebSettings) {
				AbsAgentWebSettings settings = (AbsAgentWebSettings) web.settings;
				settings.bind(web);
				settings.setDownloader(web.webView, new DownloadListener() {
					@Override
					public void onDownloadStart(String url, String userAgent, String contentDisposition,
							String mimeType, long contentLength) {
						web.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				});
			}
			ready = true;
			return this;
		}

		public AgentWeb go(String url) {
			if (!ready) {
				ready();
			}
			agentWeb.webView.loadUrl(url);
			return agentWeb;
		}
	}

	/** The line along the top of the page that grows with the loading progress. */
	private static class ProgressLine extends View {
		private int progress;

		ProgressLine(Activity activity, int color) {
			super(activity);
			setBackgroundColor(color);
			setPivotX(0);
			setScaleX(0);
		}

		void setProgress(int newProgress) {
			progress = newProgress;
			setScaleX(progress / 100f);
			setVisibility(progress >= 100 ? GONE : VISIBLE);
		}
	}
}
