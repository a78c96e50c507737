/*
 * Stand-in for AgentWeb's WebLifeCycle (com.just.agentweb): ends the WebView with its screen.
 */
package com.just.agentweb;

public interface WebLifeCycle {
	void onDestroy();
}
