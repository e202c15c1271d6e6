/*
 * Keeps offscreen WebViews, one per numeric renderer id, inside a parent FrameLayout, and turns
 * each loaded page into raw pixel frames for the drawable interface. A renderer is created from a
 * URL or an HTML string. When the page finishes, a script reports the document size through the
 * DrawableIF bridge, the view is resized and a first frame is sent. Later picture changes mark a
 * render as pending; they are sent at once, or, with keepContent, only when updateHtmlRenderer is
 * called. All view work is posted to the UI thread, so the context must be an Activity.
 */
package com.evvivo.architect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class HtmlRenderManager {
	
	private static final String TAG = HtmlRenderManager.class.getSimpleName();

	/**
	 * The context is used as an Activity to post work to the UI thread; the update, destroy,
	 * script and color methods do nothing unless it is one.
	 */
	public HtmlRenderManager(Context context, FrameLayout parentLayout, HtmlDrawableInterface drawableInterface) {
		this.context = context;
		this.drawableInterface = drawableInterface;
		this.parentLayout = parentLayout;
	}

	private final Context context;
	private final HtmlDrawableInterface drawableInterface;
	private final FrameLayout parentLayout;

	/**
	 * Loads the page by URL, so the frame bitmap takes the page picture's own size and is cropped
	 * to the size the page reports, rather than using renderWidth. Any renderer already registered
	 * under the same id is removed and destroyed first.
	 */
	public void createHtmlRendererWithUri(final long id, final String uri, final int renderWidth, final boolean keepContent, String bgColor) {
		final int color;
		// Colors longer than seven characters are taken as #RRGGBBAA and reordered to Android's
		// #AARRGGBB, e.g. "#11223344" becomes "#44112233"; shorter or null input gives a
		// transparent background.
		if (bgColor != null && bgColor.length() > 7) {
			bgColor = "#" + bgColor.substring(bgColor.length()-2, bgColor.length()) + bgColor.substring(1, 7);
			color = Color.parseColor(bgColor);
		} else {
			color = Color.TRANSPARENT;
		}
		Log.i(TAG, "HTML renderer: width: " + renderWidth + " uri: " + uri + " keep: " + keepContent + " bgcolor: " + bgColor + " int: " + color);
		((Activity) context).runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// this should not happen
				if (parentLayout.findViewById((int) id) != null) {
					// A leftover view with this id is detached and destroyed so the new one can
					// take its id.
					DrawableWebView view = (DrawableWebView) parentLayout.findViewById((int) id);
					parentLayout.removeView(view);
					view.destroy();
				}
				final DrawableWebView view = new DrawableWebView(context, id, drawableInterface, renderWidth, keepContent);
				// View ids are the renderer id narrowed to int, so only the low 32 bits tell
				// renderers apart.
				view.setId((int) id);

				// A tiny placeholder size is enough until contentRendered sets layout params from
				// the reported document size.
				view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
				view.setBackgroundColor(color);
				// Kept false through the initial load so onPageStarted does not pass this first
				// navigation to onDocumentLocationChange.
				view.setPageFinished(false);
				view.loadUrl(uri);
				parentLayout.addView(view);
			}
		});

	}

	/**
	 * Loads an HTML string instead, so the renderer counts as not loaded by URL and its frame
	 * bitmap is renderWidth wide. untrustedOrigin becomes the base for the page's relative
	 * references only if it starts with "http" and parses as a URL.
	 */
	public void createHtmlRendererWithHtml(final long id, final String html, final int renderWidth, final boolean keepContent, String bgColor, final String untrustedOrigin) {
		final int color;
		if (bgColor != null && bgColor.length() > 7) {
			bgColor = "#" + bgColor.substring(bgColor.length()-2, bgColor.length()) + bgColor.substring(1, 7);
			color = Color.parseColor(bgColor);
		} else {
			color = Color.TRANSPARENT;
		}
		Log.i(TAG, "Creating html draw with html: " + html + " renderwidth: " + renderWidth + " keep " + keepContent + " bgColor: " + bgColor);
		((Activity) context).runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// this should not happen
				if (parentLayout.findViewById((int) id) != null) {
					DrawableWebView view = (DrawableWebView) parentLayout.findViewById((int) id);
					parentLayout.removeView(view);
					view.destroy();
				}
				final DrawableWebView view = new DrawableWebView(context, id, drawableInterface, renderWidth, keepContent);
				view.setId((int) id);

				view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
				view.setBackgroundColor(color);

				// Without a usable origin the page resolves relative references against the asset
				// base URL.
				String baseUrl = ArchitectWebView.ASSET_BASE_URL;
				if (untrustedOrigin != null && untrustedOrigin.startsWith("http")) {
					try {
						// validates the origin before using it as base url
						new URL(untrustedOrigin);
						// The base keeps everything up to and including the last slash, so the
						// document's own file name is dropped and relative paths resolve in its
						// directory. A malformed origin throws before this line and leaves the
						// asset base in place.
						baseUrl = untrustedOrigin.substring(0, untrustedOrigin.lastIndexOf("/") + 1);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				view.loadDataWithBaseURL(baseUrl, html, ArchitectWebView.MIME_TYPE_HTML, "UTF-8", null);
				parentLayout.addView(view);
			}
		});
	}

	final Lock renderLock = new ReentrantLock();

	/**
	 * Sends a frame only when the view has received a new picture since its last successful send;
	 * otherwise, or for an unknown id, the call does nothing.
	 */
	public void updateHtmlRenderer(final long id) {
		if (context != null && context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (parentLayout.findViewById((int) id) != null) {
						final DrawableWebView view  = (DrawableWebView) parentLayout.findViewById((int) id);
						if(!view.isRenderPending()) {
							return;
						}
						view.sendFrame();
					}
				}
			});
		}
	}

	/**
	 * Detaches and destroys the renderer's WebView; later calls with this id find nothing and do
	 * nothing.
	 */
	public void destroyHtmlRenderer(final long id) {
		if (context != null && context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (parentLayout.findViewById((int) id) != null) {
						DrawableWebView view = (DrawableWebView) parentLayout.findViewById((int) id);
						parentLayout.removeView(view);
						view.destroy();
					}
				}
			});
		}
	}

	/**
	 * Runs script in the current page; the loadUrl override does not flag "javascript:" URLs as
	 * URL loads, so frame sizing stays as it was.
	 */
	public void evaluateJsOnHtmlRenderer(final long id, final String js) {
		if (context != null && context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (parentLayout.findViewById((int) id) != null) {
						DrawableWebView view = (DrawableWebView) parentLayout.findViewById((int) id);
						view.loadUrl("javascript:" + js);
					}
				}
			});
		}
	}

	/**
	 * Unlike the create methods, a color of seven characters or fewer is parsed as given, for
	 * example "#RRGGBB", instead of becoming transparent; longer values get the same RRGGBBAA to
	 * AARRGGBB reordering.
	 */
	public void callHtmlRendererSetBackgroundColor(final long id, final String bgColor) {
		if (context != null && context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (parentLayout.findViewById((int) id) != null) {
						DrawableWebView view = (DrawableWebView) parentLayout.findViewById((int) id);
						String hexColor = bgColor;
						if (hexColor.length() > 7) {
							hexColor = "#" + hexColor.substring(hexColor.length()-2, hexColor.length()) + hexColor.substring(1, 7);

						}
						view.setBackgroundColor(Color.parseColor(hexColor));
						// Reloading redraws the page, which produces a new picture and so a new
						// pending frame with the new background.
						view.reload();
					}
				}
			});
		}
	}

	/**
	 * WebView that records its load mode, its reported content size and whether a new picture is
	 * waiting to be sent, and that renders itself into a byte array in sendFrame.
	 */
	static class DrawableWebView extends WebView {
		
		private final HtmlDrawableInterface drawableInterface;
		private final boolean keepContent;
		private boolean pageFinished;
		private final int renderWidth;

		/**
		 * Stay -1 until the page reports its size through contentRendered; sendFrame does nothing
		 * while either is -1.
		 */
		private int contentWidth;
		private int contentHeight;
		/**
		 * True after a non-script loadUrl and false after loadDataWithBaseURL; decides bitmap
		 * sizing in renderPictureToBitmap and layout size in contentRendered.
		 */
		private boolean loadedByUrl;
		/**
		 * Set by every new picture and cleared only at the end of a successful sendFrame.
		 */
		private boolean renderPending;
		
		public DrawableWebView(final Context context, final long id, final HtmlDrawableInterface drawableInterface, final int renderWidth, final boolean keepContent) {
			super(context);
			setId((int) id);
			this.drawableInterface = drawableInterface;
			this.keepContent = keepContent;
			this.renderWidth = renderWidth;
			contentWidth = -1;
			contentHeight = -1;
			loadedByUrl = false;
			setupWebView();
		}

		@Override
		public void loadDataWithBaseURL(String baseUrl, String data,
										String mimeType, String encoding, String historyUrl) {
			// Resets pageFinished so the new document's first navigation is not checked by
			// onPageStarted, and marks the renderer as HTML-loaded.
			pageFinished = false;
			loadedByUrl = false;
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}

		@Override
		public void loadUrl(String url) {
			// javascript: urls run in the loaded page and don't replace it
			if (!url.startsWith("javascript:")) {
				loadedByUrl = true;
			}
			super.loadUrl(url);
		}

		@SuppressLint("SetJavaScriptEnabled")
		private void setupWebView() {
			// set scrollbar enablement
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(false);
			
			// enable js and interface for retrieving content size in js
			addJavascriptInterface(new JavascriptHandler(this), "DrawableIF");
			// The bridge name DrawableIF must match the object named in the script built by
			// requestContentSize.
			getSettings().setJavaScriptEnabled(true);

			// allow zoom
			getSettings().setBuiltInZoomControls(true);
			getSettings().setSupportZoom(true);

			// set viewport settings
			getSettings().setUseWideViewPort(true);
			getSettings().setLoadWithOverviewMode(true);

			// Deprecated picture callback that fires whenever the WebView draws new content.
			setPictureListener(new PictureListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onNewPicture(final WebView view, Picture picture) {
					final DrawableWebView webView = (DrawableWebView) view;
					webView.setRenderPending(true);
					if (webView.isPageFinished()) {
						// Once the host Activity is gone or finishing, no further pictures are
						// listened for, though this one is still handled below.
						if (view.getContext() == null || (view.getContext() instanceof Activity && ((Activity) view.getContext()).isFinishing())) {
							webView.setPictureListener(null);
						}
						// Without keepContent each new picture is sent right away; with it the
						// frame waits, still marked pending, for updateHtmlRenderer.
						if (!webView.isKeepContent()) {
							webView.sendFrame();
						}
					}
				}
			});
			
			// set webviewclient to track page load and page set urls
			setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Only navigations after the first completed load are reported, and loading
					// stops if the listener refuses the URL.
					if (pageFinished) {
						boolean urlAllowed = drawableInterface.onDocumentLocationChange(getId(), url);
						if (!urlAllowed) {
							view.stopLoading();
						}
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					((DrawableWebView) view).setPageFinished(true);
					// The size query is a javascript: load into the finished page and answers
					// through JavascriptHandler.contentRendered.
					requestContentSize();
					super.onPageFinished(view, url);
				}
			});
		}

		public boolean isRenderPending() {
			return renderPending;
		}

		public void setRenderPending(boolean renderPending) {
			this.renderPending = renderPending;
		}

		/**
		 * set the pageFinished status after page load is finished
		 * @param status
		 */
		public void setPageFinished(boolean status) {
			pageFinished = status;
		}

		/**
		 * query pageFinished status
		 * @return pageFinished status
		 */
		public boolean isPageFinished() {
			return pageFinished;
		}

		/**
		 * query keep content state
		 * @return true if new pictures are not sent automatically but only on update requests
		 */
		public boolean isKeepContent() {
			return keepContent;
		}

		/**
		 * Called from the script bridge with the document size reported by the page.
		 */
		public void setContentWidth(int contentWidth) {
			this.contentWidth = contentWidth;
		}

		public void setContentHeight(int contentHeight) {
			this.contentHeight = contentHeight;
		}

		public int getContentWidth() {
			return contentWidth;
		}

		public boolean isLoadedByUrl() {
			return loadedByUrl;
		}

		/**
		 * Draws the captured picture into an ARGB_8888 bitmap. Returns null when the picture has
		 * no size, renderWidth is not positive, the cropped size is not positive or memory runs
		 * out.
		 */
		private Bitmap renderPictureToBitmap(PictureDrawable picture) {
			Bitmap b = null;

			if (picture.getIntrinsicWidth() > 0 && picture.getIntrinsicHeight() > 0 && renderWidth > 0){
				try {
					// URL loads keep the picture's full width; HTML loads use renderWidth as the
					// width with the picture's height.
					if (loadedByUrl) {
						b = Bitmap.createBitmap(picture.getIntrinsicWidth(), picture.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					} else {
						b = Bitmap.createBitmap(renderWidth, picture.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					}
					Canvas c = new Canvas(b);
					c.drawPicture(picture.getPicture());

					// For URL loads the bitmap is trimmed from the top-left to the reported
					// content size, clamped to the bitmap. For example, a 1080 by 2000 picture
					// with content of 980 by 1500 yields a 980 by 1500 crop. When the content is
					// taller than the bitmap, the whole bitmap is returned unchanged.
					if (loadedByUrl && !(this.contentWidth == b.getWidth() && this.contentHeight == b.getHeight())) {
						if (this.contentHeight > b.getHeight()) {
							return b;
						}

						int newHeight = this.contentHeight;
						int newWidth = this.contentWidth;

						if (this.contentHeight > b.getHeight()) {
							newHeight = b.getHeight();
						}
						if (this.contentWidth > b.getWidth()) {
							newWidth = b.getWidth();
						}
						if (newWidth <= 0 || newHeight <= 0) {
							return null;
						}
						Bitmap crop = Bitmap.createBitmap(b, 0, 0, newWidth, newHeight);
						b.recycle();
						b = crop;
					}

				} catch(OutOfMemoryError e) {
					// A bitmap allocated before the failure is recycled so its memory is returned.
					if (b != null) {
						b.recycle();
					}
					Log.e(TAG, "VM budget exceeded. Please restart app");
					return null;
				}
			}

			return b;
		}

		/**
		 * render the current view content and pass its pixels to the drawable interface
		 */
		public void sendFrame() {
			// Both the measured width and the WebView's content height must be positive, and the
			// page must have reported its size, before a frame is rendered.
			final int width = getMeasuredWidth();
			final int height = getContentHeight();
			if (width > 0 && height > 0) {

				if (contentWidth == -1 || contentHeight == -1){
					return;
				}

				Bitmap bitmap = renderPictureToBitmap(new PictureDrawable(capturePicture()));

				if (bitmap == null) {
					return;
				}
				final int frameHeight;
				ByteBuffer bb = null;
				Bitmap scaledBitmap = null;
				// A bitmap that is not already renderWidth wide is scaled to that width, keeping
				// its aspect ratio: a 1024 by 1500 bitmap with renderWidth 512 gives a factor of
				// 0.5 and a 512 by 750 frame.
				if (renderWidth != bitmap.getWidth()) {
					float scaleFactor = (float) renderWidth / bitmap.getWidth();
					frameHeight = (int) (bitmap.getHeight() * scaleFactor);
					if (renderWidth <= 0 || frameHeight <= 0) {
						return;
					}
					scaledBitmap = Bitmap.createScaledBitmap(bitmap, renderWidth, frameHeight, true);
					// The buffer holds rowBytes times height bytes, which are the bitmap's pixel
					// rows as laid out in memory.
					bb = ByteBuffer.allocate(scaledBitmap.getRowBytes() * scaledBitmap.getHeight());
					scaledBitmap.copyPixelsToBuffer(bb);
				} else {
					frameHeight = bitmap.getHeight();
					bb = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
					bitmap.copyPixelsToBuffer(bb);
				}

				bb.order(ByteOrder.nativeOrder());
				
				// read the bytes of the byte buffer
				byte[] bytes = bb.array();

				// The receiver gets the raw pixel bytes, their count and the frame height; in both
				// branches the frame width is renderWidth.
				drawableInterface.frameAvailable(getId(), bytes, bytes.length, frameHeight);

				// Both bitmaps are recycled once their pixels have been copied into the byte array
				// handed over.
				bitmap.recycle();
                if (scaledBitmap != null) {
                    scaledBitmap.recycle();
                }
                System.gc();
				// Cleared only here, so a frame that returned early stays pending and a later
				// updateHtmlRenderer tries again.
				renderPending = false;
			}
		}
		
		/**
		 * java script interface method to get size of html content
		 */
		static final class JavascriptHandler {
			private final DrawableWebView webView;

			public JavascriptHandler(final DrawableWebView webView) {
				this.webView = webView;
			}

			/**
			 * Called by the page's script on the WebView's bridge thread rather than the UI
			 * thread. The size fields are stored at once, while the resize and the send are posted
			 * to the UI thread.
			 */
			public void contentRendered(final int contentWidth, final int contentHeight) {
				webView.setContentWidth(contentWidth);
				webView.setContentHeight(contentHeight);
				((Activity) webView.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (webView.loadedByUrl) {
							// URL-loaded views are laid out 100 pixels larger than the reported
							// content in each direction, e.g. content of 980 by 1500 gives a 1080
							// by 1600 view; HTML-loaded views wrap their content.
							webView.setLayoutParams(new FrameLayout.LayoutParams(contentWidth + 100, contentHeight + 100));
						} else {
							webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						}
						webView.sendFrame();
					}
				});

			}
		}

		/**
		 * request the actual content width/height from the html document
		 */
		@SuppressLint("NewApi")
		private void requestContentSize() {
			final StringBuilder sb = new StringBuilder();
			sb.append("javascript:");
			
			// The body's scrollWidth and the root element's scrollHeight become the width and
			// height arguments of contentRendered.
			sb.append("DrawableIF.contentRendered(document.body.scrollWidth, document.documentElement.scrollHeight);");
			
			loadUrl(sb.toString());
		}

		

	}	

}
