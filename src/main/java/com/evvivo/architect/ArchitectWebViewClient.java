package com.evvivo.architect;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.EvvivoHelper;

/**
 * ArchitectWebViewClient
 * 
 * WebViewClient of the {@link ArchitectWebView}. Tracks the loading state of
 * the page and dispatches custom urls to registered listeners.
 */
class ArchitectWebViewClient extends WebViewClient {

	private final static String TAG = ArchitectWebViewClient.class.getSimpleName();

	private final ArchitectWebView.LoadedCallbackListener loadedCallback;

	/**
	 * flag set when a new url is loaded while the page is not ready, the
	 * cached JS calls are then dropped
	 */
	private boolean jsCacheFlushPending = false;

	/**
	 * flag that determines wether the page's UI is ready to receive javascript code executions
	 */
	private boolean isReady = true;
	
	private boolean pageLoadStarted = false;
	private String lastLoadedUrl;
	private final List<ArchitectUrlListener> urlListeners;

	public ArchitectWebViewClient(final ArchitectWebView.LoadedCallbackListener loadedCallback) {
		this.urlListeners = new ArrayList<ArchitectUrlListener>();
		this.loadedCallback = loadedCallback;
	}

	/**
	 * Filters urls
	 * 
	 * <br>
	 * <b>http</b> urls are loaded as ARchitect files <br>
	 * <b>architectsdk://</b> to be reported to registered listeners
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

		if (!isReady && !url.startsWith("architectsdk://")) {
			jsCacheFlushPending = true;
			//cancel javascript
			((ArchitectWebView) view).clearJSCache();
		}

		try {
			if (url.startsWith("http")) {
				isReady = false;
				((ArchitectWebView) view).loadArchitectFileFromWeb(url);
						return true;
			} else if (url.startsWith("architectsdk://")) {
				// URL was called from inside ARchitect JS at some point
				for (final ArchitectUrlListener listener : this.urlListeners) {
					listener.urlWasInvoked(url);
				}
				return !this.urlListeners.isEmpty();
			}else{
				isReady = false;
				return false;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {

		if (url.startsWith("architect://architect.js")) {
			return new WebResourceResponse("text/javascript", "UTF-8", EvvivoHelper.openArchitectJsStream(view.getContext()));
		} else if (url.startsWith("android://loadARMLPois.js")) {
			try {
				return new WebResourceResponse("text/javascript", "UTF-8", view.getContext().getAssets().open("loadARMLPois.js"));
			} catch (final IOException e) {
				Log.e(TAG, "Could not load local resource file");
				e.printStackTrace();
				return null;
			}
		}

		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		lastLoadedUrl = url;
		isReady = false;
		pageLoadStarted = true;
		super.onPageStarted(view, url, favicon);
	}

	public String getLastLoadedUrl() {
		return lastLoadedUrl;
	}

	/**
	 * Resets the isReady flag to true, if a new page was loaded. This will allow
	 * JS execution again.
	 */
	@Override
	public void onPageFinished(final WebView view, final String loadedUrl) {

		// update JS cache if necessary
		if (!jsCacheFlushPending) {
			isReady = true;
			((ArchitectWebView) view).callCachedJS();
		}
		// if JS cache flush ongoing RIGHT NOW
		if (!isReady || jsCacheFlushPending) {
			// reset jsCacheFlushPending flag
			jsCacheFlushPending = false;
		}

		super.onPageFinished(view, loadedUrl);
	}
	
	public boolean isLoadingFinished() {
		return isReady && pageLoadStarted;
	}

	/**
	 * Resets flag indicating that the page was already loaded.
	 */
	public void setInitNewPage(){
		this.pageLoadStarted = false;
	}

	/**
	 * Register a listener that is interested in any custom invoked urls.
	 * 
	 * @param architectUrlListener
	 *            listener to activate
	 */
	public void registerUrlHandler(final ArchitectUrlListener architectUrlListener) {
		if (!urlListeners.contains(architectUrlListener)) {
			urlListeners.add(architectUrlListener);
		}
	}
}
