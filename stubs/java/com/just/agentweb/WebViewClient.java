/*
 * Stand-in for AgentWeb's WebViewClient (com.just.agentweb), which no registry serves: the page
 * callbacks a caller gives to AgentWeb. AgentWeb's DefaultWebClient calls it for each page.
 */
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
