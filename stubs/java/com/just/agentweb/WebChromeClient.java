/*
 * Stand-in for AgentWeb's WebChromeClient (com.just.agentweb), which no registry serves: the
 * title and progress callbacks a caller gives to AgentWeb, which calls it beside its own progress
 * indicator.
 */
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
