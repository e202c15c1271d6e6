/*
 * Exercises the HTML drawables that the web view creates for the engine. Each drawable is a
 * WebView placed by id in the architect view's third child. It is loaded from a URI or from HTML,
 * then recoloured, scripted, measured and destroyed through calls on web. Results are read through
 * Robolectric shadows after the main looper is idled, so that work posted to the UI thread has
 * run. The callbacks the drawables send back are checked in the engine log.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Picture;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class HtmlRenderManagerTest extends ArchitectTestCase {

	/**
	 * The drawables' parent is found by position, so this depends on the order in which the
	 * architect view adds its children.
	 */
	private FrameLayout container() {
		return (FrameLayout) view.getChildAt(2);
	}

	private ShadowWebView drawable(int id) {
		// Runs the posted UI work first, so a drawable that was just created or changed is present
		// and current before its shadow is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((WebView) container().findViewById(id));
	}

	@Test
	public void rendersHtmlDrawables() {
		web.createHtmlRendererWithUri(7, "http://127.0.0.1/drawable.html", 256, false, "#FF000080");
		ShadowWebView drawable = drawable(7);
		assertEquals("http://127.0.0.1/drawable.html", drawable.getLastLoadedUrl());
		// #RRGGBBAA becomes android's #AARRGGBB
		assertEquals(0x80FF0000, drawable.getBackgroundColor());

		// Both calls act on id 7. The script arrives as a javascript: URL, and #00FF00FF is opaque
		// green, so the background reads 0xFF00FF00.
		web.evaluateJsOnHtmlRenderer(7, "update()");
		web.callHtmlRendererSetBackgroundColor(7, "#00FF00FF");
		drawable = drawable(7);
		assertEquals("javascript:update()", drawable.getLastLoadedUrl());
		assertEquals(0xFF00FF00, drawable.getBackgroundColor());
		assertEquals(1, drawable.getReloadInvocations());

		// a page that has finished asks the engine before it goes elsewhere
		drawable.getWebViewClient().onPageFinished((WebView) container().findViewById(7), "http://127.0.0.1/drawable.html");
		// onPageStarted is called for a different URL after the page finished, and the engine log
		// then holds onDocumentLocationChange with id 7 and the new URL.
		drawable.getWebViewClient().onPageStarted((WebView) container().findViewById(7), "http://127.0.0.1/next.html", null);
		assertTrue(engineLog().contains("onDocumentLocationChange(7, http://127.0.0.1/next.html)"));

		// The WebView leaves the container only after the looper runs, which is why the child
		// count is read after idle().
		web.destroyHtmlRenderer(7);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, container().getChildCount());
	}

	@Test
	public void takesTheWorldsOriginAsBaseUrlOnlyWhenItParses() {
		// Created from HTML with a null colour before any world page has started, so the base URL
		// falls back to the app's asset folder and the background is transparent, 0.
		web.createHtmlRendererWithHtml(8, "<p>8</p>", 256, true, null);
		assertEquals("file:///android_asset/", drawable(8).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(0, drawable(8).getBackgroundColor());
		// asking the page for its size keeps it laid out as HTML, not by URL
		WebView html = (WebView) container().findViewById(8);
		// The page finishes and then reports a 64x32 content size through the DrawableIF bridge,
		// after which the layout width is still WRAP_CONTENT.
		drawable(8).getWebViewClient().onPageFinished(html, "about:blank");
		((HtmlRenderManager.DrawableWebView.JavascriptHandler) drawable(8).getJavascriptInterface("DrawableIF")).contentRendered(64, 32);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, html.getLayoutParams().width);

		shadowWeb.getWebViewClient().onPageStarted(web, "http://127.0.0.1/world/index.html", null);
		web.createHtmlRendererWithHtml(9, "<p>9</p>", 256, true, null);
		assertEquals("http://127.0.0.1/world/", drawable(9).getLastLoadDataWithBaseURL().baseUrl);

		// An httpx scheme does not parse into a usable origin, so drawable 10 falls back to the
		// asset base URL.
		shadowWeb.getWebViewClient().onPageStarted(web, "httpx://127.0.0.1/world/index.html", null);
		web.createHtmlRendererWithHtml(10, "<p>10</p>", 256, true, null);
		assertEquals("file:///android_asset/", drawable(10).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void sendsTheFramesOfAKeptDrawableOnReportAndUpdate() throws Exception {
		web.createHtmlRendererWithUri(11, "http://127.0.0.1/kept.html", 64, true, null);
		ShadowWebView drawable = drawable(11);
		HtmlRenderManager.DrawableWebView view = (HtmlRenderManager.DrawableWebView) container().findViewById(11);
		// Robolectric's WebView draws nothing: its provider answers with a drawn page of 64x32
		Picture page = new Picture();
		page.beginRecording(64, 32).drawColor(Color.BLUE);
		page.endRecording();
		// The original provider is kept so that every call except the two answered below is
		// forwarded to it unchanged.
		Object provider = ReflectionHelpers.getField(view, "mProvider");
		List<Thread> capturing = new CopyOnWriteArrayList<Thread>();
		// The proxy answers getContentHeight with 32 and capturePicture with the recorded page,
		// noting the calling thread. The list add returns true, so the page is still returned.
		ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
				new Class<?>[] { WebViewProvider.class }, (proxy, method, args) -> method.getName().equals("getContentHeight") ? 32
						: method.getName().equals("capturePicture") && capturing.add(Thread.currentThread()) ? page : method.invoke(provider, args)));

		// Finishing the page makes the drawable load a javascript: URL that passes the body's
		// scroll width and the document's scroll height to DrawableIF.contentRendered.
		drawable.getWebViewClient().onPageFinished(view, "http://127.0.0.1/kept.html");
		assertEquals("javascript:DrawableIF.contentRendered(document.body.scrollWidth, document.documentElement.scrollHeight);",
				drawable.getLastLoadedUrl());
		((HtmlRenderManager.DrawableWebView.JavascriptHandler) drawable.getJavascriptInterface("DrawableIF")).contentRendered(64, 32);
		// A 64x32 frame of 4-byte pixels is 64 * 32 * 4 = 8192 bytes.
		String frame = "frameAvailable(11, 8192 bytes, 8192, 32)";
		// The frame is awaited with waitFor rather than checked at once, as it may arrive after
		// contentRendered returns.
		assertTrue(waitFor(() -> engineLog().contains(frame)));
		// a kept drawable sends the next frame when the engine asks for it
		view.setRenderPending(true);
		// With a render pending, the engine's update request produces a second frame identical to
		// the first.
		web.updateHtmlRenderer(11);
		assertTrue(waitFor(() -> engineLog().stream().filter(frame::equals).count() == 2));
		// the WebView is drawn on the UI thread only
		assertEquals(Collections.nCopies(2, Thread.currentThread()), capturing);
	}
}
