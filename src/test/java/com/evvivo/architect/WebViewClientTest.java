/*
 * Checks the web view's WebViewClient and WebChromeClient. It covers which URLs are kept, handed
 * to URL listeners or loaded directly, and which requests are answered from local scripts. It also
 * covers how console messages and alerts are logged, and how JavaScript calls cached with
 * cacheJSCall are flushed when a page finishes. The flush test uses a web view subclass whose
 * loadUrl only records the URL, so the order of loads can be compared.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class WebViewClientTest extends ArchitectTestCase {

	/**
	 * Reads the whole response body as UTF-8.
	 */
	private static String read(WebResourceResponse response) throws Exception {
		return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void routesTheWorldsUrls() throws Exception {
		List<String> invoked = new ArrayList<String>();
		WebViewClient client = shadowWeb.getWebViewClient();
		// With no URL listener registered, an architectsdk URL is not taken over.
		assertFalse(client.shouldOverrideUrlLoading(web, "architectsdk://nobody"));
		List<String> alsoInvoked = new ArrayList<String>();
		view.registerUrlListener(invoked::add);
		view.registerUrlListener(alsoInvoked::add);

		// Once listeners exist, the URL is taken over and passed to each of them.
		assertTrue(client.shouldOverrideUrlLoading(web, "architectsdk://button?id=1"));
		assertEquals(List.of("architectsdk://button?id=1"), invoked);
		assertEquals(invoked, alsoInvoked);
		// An http URL is taken over and loaded into the same web view, while an asset file URL is
		// left to the WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/next.html"));
		assertEquals("http://127.0.0.1/next.html", shadowWeb.getLastLoadedUrl());
		assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/other.html"));

		assertTrue(read(client.shouldInterceptRequest(web, "architect://architect.js")).contains("function getObject(id)"));
		assertTrue(read(client.shouldInterceptRequest(web, "android://loadARMLPois.js")).contains("loadARMLPois.js stand-in"));
		assertNull(client.shouldInterceptRequest(web, "http://127.0.0.1/image.png"));
	}

	@Test
	public void handsConsoleMessagesAndAlertsToTheListener() {
		// The console message and the alert end up as the last two log entries under the web
		// view's tag.
		shadowWeb.getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello", "world.js", 3, ConsoleMessage.MessageLevel.WARNING));
		// unhandled by the web view, the alert takes the default path
		assertFalse(shadowWeb.getWebChromeClient().onJsAlert(web, "file:///world", "alert!", null));
		List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(ArchitectWebView.TAG);
		assertEquals("hello", log.get(log.size() - 2).msg);
		assertEquals("JS Alert: alert!", log.get(log.size() - 1).msg);
	}

	@Test
	public void flushesCachedJavascriptInOrderAndDropsItWhenANewUrlInterrupts() {
		List<String> urls = new ArrayList<String>();
		ArchitectWebView recording = new ArchitectWebView(activity) {
			@Override
			public void loadUrl(String url) {
				urls.add(url);
			}
		};
		WebViewClient client = shadowOf(recording).getWebViewClient();
		recording.cacheJSCall("a()");
		recording.cacheJSCall("b()");
		// Once the posted work runs, each cached call is wrapped in setTimeout(..., 0) and loaded
		// as a javascript: URL, in the order it was cached.
		client.onPageFinished(recording, "file:///world");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("javascript:setTimeout(function(){a()},0)", "javascript:setTimeout(function(){b()},0)"), urls);

		urls.clear();
		// A new file URL that arrives between the page start and its finish drops the cached c(),
		// so that finish flushes nothing.
		client.onPageStarted(recording, "file:///world", null);
		recording.cacheJSCall("c()");
		assertFalse(client.shouldOverrideUrlLoading(recording, "file:///other"));
		client.onPageFinished(recording, "file:///world");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(urls.isEmpty());

		// the next page flushes again
		recording.cacheJSCall("d()");
		client.onPageFinished(recording, "file:///other");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("javascript:setTimeout(function(){d()},0)"), urls);

		// an architectsdk:// url loads no page: what the app cached stays
		urls.clear();
		// An architectsdk URL does not drop what was cached, unlike the file URL above, so e() is
		// flushed and loading counts as finished.
		client.onPageStarted(recording, "file:///other", null);
		recording.cacheJSCall("e()");
		client.shouldOverrideUrlLoading(recording, "architectsdk://x");
		client.onPageFinished(recording, "file:///other");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("javascript:setTimeout(function(){e()},0)"), urls);
		assertTrue(recording.isLoadingFinished());
	}
}
