package com.evvivo.architect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evvivo.tools.views.RotationLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import unnamed.ArchitectWebChromeClient;
import unnamed.BitmapCallback;
import unnamed.Compat;
import unnamed.MediaPlayerSoundManager;
import unnamed.SoundEventListener;
import unnamed.SoundManager;
import unnamed.ValueProvider;
import unnamed.EvvivoHelper;

/**
 * Handles the communication between the Java environment and the javascript
 * environment of the ARchitect world.
 * 
 * <ul>
 * <li>Javascript code can be executed in the WebView with
 * {@link #callJavaScript(String)}.</li>
 * <li>Native Java methods are made available to javascript through registered
 * <a href=
 * "http://developer.android.com/reference/android/webkit/JavascriptInterface.html"
 * >JavascriptInterface</a>s.</li>
 * </ul>
 */
@SuppressLint("SetJavaScriptEnabled")
class ArchitectWebView extends WebView implements IArchitectCallbackListener, SoundEventListener {

	public static final String TAG = "ArchitectWebView";

	private static final String TAG_JS_ALERT = "ARCHITECT.ONJSALERT";

	public static final String TAG_LOG = "ARCHITECT.LOG";

	/**
	 * Asset base url
	 */
	static final String ASSET_BASE_URL = "file:///android_asset/";

	/**
	 * MIME type for HTML data
	 */
	static final String MIME_TYPE_HTML = "text/html";

	/**
	 * The encoding used for HTML
	 */
	static final String ENCODING_UTF8 = "utf-8";

	private BitmapCallback renderer;

	private Activity activity;
	private List<String> cachedJS;
	private ArchitectWebViewClient webViewClient;

	private ValueProvider contextInterface;
	private ImageResourceInterface imageResourceInterface;
	private HtmlDrawableInterface htmlDrawableInterface;
	private BenchmarkInterface benchmarkInterface;
	private DebugInterface debugInterface;

	private TrackerInterface trackerInterface;
	private SoundManager soundInterface;
	private PlatformBridge platformBridge;
	private HtmlRenderManager htmlRenderManager;
	private RotationLayout rotationLayout;
	private ServiceManager serviceManager;
	private boolean lowMemory = false;

	public ArchitectWebView(final Context context) {
		super(context);
		initWebView();
	}

	public ArchitectWebView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initWebView();
	}

	public ArchitectWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initWebView();
	}

	/**
	 * Initializes all interfaces and class members for usage.
	 */
	@SuppressLint({ "SetJavaScriptEnabled" })
	private void initWebView() {
		// draw scrollbars as overlay inside the content
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// create a list for JS Calls
		cachedJS = new ArrayList<String>();

		// initialize native components
		init(this);

		platformBridge = new PlatformBridge(getContext());
		

		setActive(false);

		lowMemory = false;

		// get current activity (should be the activity this WebView inflates
		// into)
		if (this.getContext() instanceof Activity) {

			activity = (Activity) getContext();
			this.setWebChromeClient(new ArchitectWebChromeClient(this));

			final WebSettings webSettings = getSettings();
			webSettings.setSavePassword(true);
			webSettings.setSaveFormData(true);

			this.webViewClient = new ArchitectWebViewClient(this.loadedCallbackListener);
			this.setWebViewClient(this.webViewClient);

			webSettings.setJavaScriptEnabled(true);

			// allow zoom of html site
			webSettings.setSupportZoom(true);

			// enable DOM storage
			webSettings.setDomStorageEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

			// set background Color transparent
			this.setBackgroundColor(Integer.valueOf("00FFFFFF", 16));

			// init EvvivoJSInterfaces
			this.imageResourceInterface = new ImageResourceInterface(this.activity);
			this.soundInterface = new MediaPlayerSoundManager(activity, this);
			this.trackerInterface = new TrackerInterface(this.activity);
			this.htmlDrawableInterface = new HtmlDrawableInterface(this.activity);
			this.benchmarkInterface = new BenchmarkInterface(this.activity);
			this.debugInterface = new DebugInterface(this.activity);

			injectJSInterfaces();

		} else {
			throw new IllegalStateException(
					"Owner ( getContext() ) of ArchitectWebView must be an Activity");
		}

	}

	

	public void onDestroy() {
		soundInterface.release();
		this.platformBridge.destroy();
		super.destroy();
	}

	/**
	 * Pauses the platform bridge and all sounds, removes the javascript
	 * interfaces and disables javascript.
	 */
	public void onPauseArchitect() {
		if (Compat.isHoneycombOrLater()) {
			this.setActive(true);
		}
		platformBridge.pause();
		removeJSInterfaces();
		this.soundInterface.pauseAll();
	}

	/**
	 * Re-injects the javascript interfaces and resumes the platform bridge and
	 * all sounds.
	 */
	public void onResumeArchitect() {

		injectJSInterfaces();
		platformBridge.resume();
		this.soundInterface.resumeAll();
	}

	/**
	 * Enables javascript and injects all registered interfaces into javascript
	 * environment.
	 */
	private void injectJSInterfaces() {
		getSettings().setJavaScriptEnabled(true);
		this.addJavascriptInterface(this.imageResourceInterface, this.imageResourceInterface.getInterfaceName());
		this.addJavascriptInterface(this.trackerInterface, this.trackerInterface.getInterfaceName());
		this.addJavascriptInterface(this.htmlDrawableInterface,this.htmlDrawableInterface.getInterfaceName());
		this.addJavascriptInterface(this.platformBridge, this.platformBridge.getInterfaceName());
		this.addJavascriptInterface(this.benchmarkInterface, this.benchmarkInterface.getInterfaceName());
		this.addJavascriptInterface(this.debugInterface, this.debugInterface.getInterfaceName());

	}

	/**
	 * Removes all registered interfaces and disables javascript.
	 */
	public void removeJSInterfaces() {
		// if honeycomb or above remove interfaces
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			this.removeJavascriptInterface(ImageResourceInterface.interfaceName);
			this.removeJavascriptInterface(BenchmarkInterface.INTERFACE_NAME);
			this.removeJavascriptInterface(DebugInterface.INTERFACE_NAME);
			this.removeJavascriptInterface(TrackerInterface.INTERFACE_NAME);
			this.removeJavascriptInterface(HtmlDrawableInterface.INTERFACE_NAME);	
			this.removeJavascriptInterface(PlatformBridge.interfaceName);

			getSettings().setJavaScriptEnabled(false);
		} else {
			// for older APIs bind dummy objects
			getSettings().setJavaScriptEnabled(false);
			this.addJavascriptInterface(new Object(), ImageResourceInterface.interfaceName);
			this.addJavascriptInterface(new Object(), BenchmarkInterface.INTERFACE_NAME);
			this.addJavascriptInterface(new Object(), DebugInterface.INTERFACE_NAME);
			this.addJavascriptInterface(new Object(), TrackerInterface.INTERFACE_NAME);
			this.addJavascriptInterface(new Object(), HtmlDrawableInterface.INTERFACE_NAME);
			this.addJavascriptInterface(new Object(), PlatformBridge.interfaceName);
		}
	}

	public void onLowMemory() {
		lowMemory=true;
	}

	/**
	 * Load the given architect file from the assets into this {@link WebView}.<br>
	 * This method creates a new instance of Architect Javascript objects
	 * 
	 * @param filePath
	 *            path to an ARchitect file in the local assets.
	 */
	public void loadArchitectFileFromAssets(final String filePath) {
		if (filePath == null) {
			return;
		} else {
			Document doc = Jsoup.parse(EvvivoHelper.readAssetText(filePath, getContext()));

			EvvivoHelper.inlineArchitectScript(doc, getContext());
			destroyObjects();

			this.webViewClient.setInitNewPage();

			// get baseURL
			final int lastFileSeperatorPos = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
			String baseUrl = ASSET_BASE_URL;
			if (lastFileSeperatorPos > 0) {
				baseUrl += filePath.substring(0, lastFileSeperatorPos + 1); // include
																			// last
																			// slash
			}

			this.loadDataWithBaseURL(baseUrl, doc.html(), MIME_TYPE_HTML, ENCODING_UTF8, null);

		}
	}

	/**
	 * Load the given architect file from a remote endpoint into this {@link WebView}.<br>
	 * This method creates a new instance of Architect Javascript objects
	 * 
	 * @param url
	 *            url of a remote ARchitect file.
	 */
	public void loadArchitectFileFromWeb(final String url) throws IOException {
		if (url == null) {
			return;
		} else if (url != null) {

			if (!Compat.isHoneycombOrLater()) {

				// load content in background
				this.webViewClient.setInitNewPage();
				final AsyncArchitectLoader loader = new AsyncArchitectLoader(url, null, new ResultListener<Document>() {

					@Override
					public void onResultSuccess(final Document clonedDocument, final Map<String, String> cookies) {
						final boolean successFullyInlined = EvvivoHelper.inlineArchitectScript(clonedDocument, getContext());
						if (successFullyInlined) {
							destroyObjects();
							((Activity) getContext()).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									loadDataWithBaseURL(clonedDocument.baseUri(), clonedDocument.html(), MIME_TYPE_HTML, ENCODING_UTF8, null);
								}
							});

						} else {
							((Activity) getContext()).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									loadUrl(url);
								}
							});
						}
					}
				});

				final ExecutorService executor = Executors.newSingleThreadExecutor();
				try {
					executor.submit(loader).get();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				} catch (final ExecutionException e) {
					throw new IOException(e.getMessage());
				} finally {
					executor.shutdown();
				}

			} else {
				this.destroyObjects();

				this.webViewClient.setInitNewPage();

				loadUrl(url, createHeaders());
			}

		}
	}

	/**
	 * {@link HashMap} containing additional http headers for a http request,
	 * e.g. version information for serverside compatibility handling of
	 * architect-worlds.
	 * 
	 * @return http-headers for current version
	 */
	private final static Map<String, String> createHeaders() {
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("architect-version", getArchitectVersion());
		return headers;
	}

	/**
	 * Destroys all architect objects in the current environment.
	 */
	public void destroyObjects() {
		this.platformBridge.callAsync("{is:\"contextInterface.destroyAll\"}");
	}
	
	/**
	 * converts a {@link Map} of key-value pairs to a {@link String}
	 * 
	 * @param parameters
	 * @return parameter map in string format
	 */
	private String formatParams(final Map<String, String> parameters) {

		final StringBuilder sb = new StringBuilder();
		sb.append("[");
		int c = 0;
		for (final Map.Entry<String, String> param : parameters.entrySet()) {
			sb.append(param.getKey());
			sb.append("=");
			sb.append(param.getValue());
			c++;
			if (c != parameters.size()) {
				sb.append(";");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Loads an ARchitect file given as html string.
	 * 
	 * @param htmlString
	 */
	public void loadArchitectFileFromString(final String htmlString) {
		// parse argument
		final Document clonedDoc = Jsoup.parse(htmlString);
		EvvivoHelper.inlineArchitectScript(clonedDoc, getContext());
		destroyObjects();
		this.webViewClient.setInitNewPage();
		loadDataWithBaseURL(null, clonedDoc.html(), MIME_TYPE_HTML, ENCODING_UTF8, null);
	}

	/**
	 * Log message coming directly from JS API.
	 * 
	 * @param logLevel
	 *            android log level
	 * @param message
	 *            log message
	 */
	@Override
	public void log(final int logLevel, final String message) {
		Log.i(TAG, String.valueOf(message));
	}

	@Override
	public boolean onJsAlert(final String message) {
		Log.i(TAG, "JS Alert: " + message);
		return false;
	}

	public boolean isLoadingFinished() {
		return webViewClient.isLoadingFinished();
	}

	/**
	 * Callback for the loading state of the ArchitectWebView.
	 */
	interface LoadedCallbackListener {
		void pageLoaded(String url);
	}

	/**
	 * Calling arbitrary javascript code inside the WebView<br>
	 * Utilize loadUrl to call javascript code with prefix javascript:<br>
	 * <code>javascript:console.log("mytext")</code><br>
	 * within the UI thread of the WebView
	 * 
	 * 
	 * @param jsCode
	 *            code to call inside the UI thread
	 */
	@Override
	public void callJavaScript(final String jsCode) {
		// WebView methods must be executed from the WebViewThread (=UIThread)
		this.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ArchitectWebView.this.activity != null && !ArchitectWebView.this.activity.isFinishing()) {
					// instead of calling loadUrl() directly,
					// use setTimeout() to force calling the function when ui is
					// not blocked
					loadUrl("javascript:setTimeout(function(){" + jsCode + "},0)");
				}
			}
		});
	}

	public void cacheJSCall(final String jsCode) {
		this.cachedJS.add(jsCode);
	}

	public void callCachedJS() {
		for (final String jscode : this.cachedJS) {
			this.callJavaScript(jscode);
		}

		this.cachedJS.clear();
	}

	public void clearJSCache() {
		this.cachedJS.clear();
	}

	@Override
	public void loadImage(final long objectId, final String imagePath) {
		if (!lowMemory) {
			EvvivoHelper.loadImage(objectId, imagePath, this.imageResourceInterface, this.renderer, this.activity, this);
		}
	}

	/**
	 * Creates a text label bitmap which contains a label in a given style.
	 * 
	 * @param labelText
	 *            a string with the text which will be drawn
	 * @param style
	 *            font parameter object
	 * @return a bitmap with the text and style ready to be used
	 */
	@Override
	public BitmapDataWithSize createTextBitmapAsByteArray(final String labelText, final StyleOptionsFont style) {
		return EvvivoHelper.createLabelBitmap(labelText, style);
	}

	/**
	 * Returns the current endian of the hardware.
	 * 
	 * @return a {@link Boolean} flag. TRUE if device is bigendian
	 */
	@Override
	public boolean getEndian() {
		return EvvivoHelper.isBigEndian();
	}

	@Override
	public void onExitFieldOfVision(final long drawableId) {
		this.loadUrl("javascript:getObject(" + drawableId + ").triggers.onExitFieldOfVision()");
	}

	@Override
	public void onEnterFieldOfVision(final long drawableId) {
		this.loadUrl("javascript:getObject(" + drawableId + ").triggers.onEnterFieldOfVision()");
	}

	@Override
	public void onFinishedLoadingImage(final long drawableId) {
		this.loadUrl("javascript:getObject(" + drawableId + ").onLoaded()");
	}

	@Override
	public boolean onDrawableClick(final long drawableId) {
		this.loadUrl("javascript:getObject(" + drawableId + ").triggers.onClick()");
		// to forward event to superclass return false
		return false;
	}

	@Override
	public void onClick(final long drawableId) {
		this.loadUrl("javascript:getObject(" + drawableId + ").onClick()");
	}

	@Override
	public void onLocationChanged(final long drawableId, final double distance, final double bearing, final Double elevation) {
		if(!lowMemory){
			if (elevation != null) {
				this.loadUrl("javascript:getObject(" + drawableId + ").onLocationChanged(" + distance + "," + bearing + "," + elevation + ")");
			} else {
				this.loadUrl("javascript:getObject(" + drawableId + ").onLocationChanged(" + distance + "," + bearing + ")");
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event){
		boolean handled = super.onTouchEvent(event);
		if (rotationLayout != null){
			rotationLayout.reverseTransformEvent(event);
		}
		return handled;
	}
	
	public RotationLayout getRotationLayout(){
		return rotationLayout;
	}
	
	public void setRotationLayout( RotationLayout layout ){
		rotationLayout = layout;
	}

	@Override
	public void startVideoPlayerCallback(final String videoUrl) {
		EvvivoHelper.playVideo(this.activity, videoUrl);

	}

	@Override
	public int soundInstantPlayCallback(String url) {
		return this.soundPlayCallback(url);
	}

	@Override
	public int soundInstantPlayLoopCallback(String url, int loopCount) {
		return this.soundPlayLoopCallback(url, loopCount);
	}

	@Override
	public long getUsedMainMemory() {
		return Debug.getNativeHeapAllocatedSize();
	}

	@Override
	public void soundLoadUrlCallback(final String url) {
		if(!lowMemory){
			try {
				soundInterface.cache(url);
			}catch(Exception e){
				this.onSoundError(url, -1, "CACHING ERROR " + e.getMessage());
				e.printStackTrace();
			}
		}else{
			this.onSoundError(url, -1, "LOW MEMORY ERROR ");
		}
	}

	@Override
	public int soundPlayCallback(final String url) {
		return soundInterface.play(url);
	}

	@Override
	public void soundStopCallback(final int playId) {
		this.soundInterface.stop(playId);
	}

	@Override
	public void soundResumeCallback(final int playId) {
		this.soundInterface.resume(playId);
	}

	@Override
	public void soundPauseCallback(final int playId) {
		this.soundInterface.pause(playId);
	}

	@Override
	public int soundPlayLoopCallback(final String url, final int nrLoops) {
		return this.soundInterface.playWithLoops(url, nrLoops);
	}

	@Override
	public void soundDestroyCallback(final String url) {
		this.soundInterface.unload(url);
	}

	@Override
	public void trackerLoadCallback(final long loadId, final String targetCollectionUrl) {
		Log.i(TAG, "start loading tracker with url:" + targetCollectionUrl);
		final AsyncFileLoader loader = new AsyncFileLoader(loadId, targetCollectionUrl, this.trackerInterface, this.activity);
		loader.start();
	}

	@Override
	public void nativeWorldCrashed(final String crashLog) throws InvocationTargetException {
		Log.e(TAG, "native crash detected");
		try {
			Class.forName("com.mobilizy.evvivo.util.EvvivoUtil").getMethod("logNativeCrash", String.class).invoke(null, crashLog);
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
		} catch (final SecurityException e) {
			e.printStackTrace();
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean startService(final String serviceName) {
		return this.serviceManager.startPlatformService(serviceName);
	}

	@Override
	public void stopService(final String serviceName) {
		this.serviceManager.stopPlatformService(serviceName);
	}

	static class AsyncFileLoader extends Thread {

		private final String url;
		private final long loadId;
		private final TrackerInterface trackerInterface;
		private final Activity activity;

		public AsyncFileLoader(final long loadId, final String downloadUrl, final TrackerInterface trackerInterface, final Activity activity) {
			this.loadId = loadId;
			this.url = downloadUrl;
			this.trackerInterface = trackerInterface;
			this.activity = activity;
		}

		@Override
		public void run() {
			final String savePath = EvvivoHelper.downloadFile(this.loadId, this.url, this.trackerInterface, this.activity);
			if (savePath == null) {
				return;
			} else {
				Log.i(TAG, "Successfully downloaded file: " + savePath);
			}

			final String unzipPath = EvvivoHelper.unzipArchive(savePath, this.activity);

			if (unzipPath != null) {
				this.trackerInterface.finishedLoading(this.loadId, unzipPath);
			} else {
				this.trackerInterface.errorLoading(this.loadId, "error while unzipping files from web resource");
			}
		}
	}

	/**
	 * {@link Callable} implementation for loading an architect-entry from the
	 * worldendpoint. Supposed to be called from a background thread ( call it
	 * within an executor queue that operates on a background thread).
	 * 
	 * The parsed result is subsequently forwarded to the supplied
	 * {@link ResultListener} implementation.
	 */
	final static class AsyncArchitectLoader implements Callable<Void> {

		private final String url;
		private final ResultListener<Document> listener;

		private AsyncArchitectLoader(final String url, final String directArchitectFile, final ResultListener<Document> listener) {
			this.url = url;
			this.listener = listener;
		}

		@Override
		public Void call() throws IOException {
			/* call worldendpoint with http headers with architect version */
			final Connection.Response resp = Jsoup.connect(this.url).header("architect-version", getArchitectVersion() )
					.timeout(10000).execute();
			final Document clonedDoc = resp.parse();
			this.listener.onResultSuccess(clonedDoc, resp.cookies());
			return null;
		}
	}

	/**
	 * simple callback interface for async result communication in Java
	 */
	public interface ResultListener<T> {
		public void onResultSuccess(T clonedDocument, Map<String, String> cookies);
	}

	@Override
	public void createHtmlRendererWithUri(final long id, final String url, final int width, final boolean alphaOnly, final String redrawMode) {
		this.htmlRenderManager.createHtmlRendererWithUri(id, url, width, alphaOnly, redrawMode);
	}

	@Override
	public void createHtmlRendererWithHtml(final long id, final String html, final int width, final boolean alphaOnly, final String redrawMode) {
		this.htmlRenderManager.createHtmlRendererWithHtml(id, html, width, alphaOnly, redrawMode, this.webViewClient.getLastLoadedUrl());
	}

	@Override
	public void updateHtmlRenderer(final long id) {
		this.htmlRenderManager.updateHtmlRenderer(id);
	}

	@Override
	public void destroyHtmlRenderer(final long id) {
		this.htmlRenderManager.destroyHtmlRenderer(id);
	}

	@Override
	public void evaluateJsOnHtmlRenderer(final long id, final String javascript) {
		this.htmlRenderManager.evaluateJsOnHtmlRenderer(id, javascript);
	}

	@Override
	public void callHtmlRendererSetBackgroundColor(final long id, final String hexColor) {
		this.htmlRenderManager.callHtmlRendererSetBackgroundColor(id, hexColor);
	}

	/**
	 * initializes the native components
	 * @param architectWebView the {@link ArchitectWebView}-instance related to
	 *            this call.
	 */
	public native void init(Object architectWebView);

	public static native String getArchitectVersion();

	private native void setActive(boolean active);

	@Override
	public native void onSoundFinishedLoading(String key);

	@Override
	public void onSoundStartsPlaying(final String url, final int playId, final int nrLoops) {
	}

	public native void onSoundFinishedPlaying(String key, int playId);

	@Override
	public native void onSoundError(String key, int errorCode, String message);
	
	@Override
	public void onSoundFinishedPlaying(final String key, final int playId, final int loopNumber) {
		this.onSoundFinishedPlaying(key, playId);
	}

	public void registerUrlHandler(final ArchitectUrlListener architectUrlListener) {
		if (this.webViewClient != null) {
			this.webViewClient.registerUrlHandler(architectUrlListener);
		}
	}

	@Override
	public String getNativeLibraryPath() {
		return activity.getApplicationInfo().dataDir + "/lib/libExtensionVuforia.so";
	}

	@Override
	public void callOnPlatformClick(final float x, final float y) {
		onARViewClick(x, y);
	}

	public void onARViewClick(final float x, final float y) {
		float coords[] = adjustTouchPoint(x, y);
		PVRShell.SetTouch(coords[0], coords[1], true); 
		PVRShell.KeyPressed(3);
	}

	/**
	 * Maps the normalized touch point of this view to the native window, when
	 * the native window is wider or higher than this view.
	 */
	private float[] adjustTouchPoint(float x, float y) {
		float[] result = new float[] { x, y };
		int windowHeight = PVRShell.GetIntNative(3);
		int windowWidth = PVRShell.GetIntNative(2);
		
		if( windowWidth > getWidth() ){
			result[0] = (float)(( (x-0.5) * 2.0) * getWidth() / windowWidth + 1.0) / 2.0F;
		} else if( windowHeight > getHeight() ){
			result[1] = (float)(( (y-0.5) * 2.0) * getHeight() / windowHeight + 1.0) / 2.0F;
		}
		
		return result;
	}

	public void setHtmlContainerView(final FrameLayout frameLayout) {
		this.htmlRenderManager = new HtmlRenderManager(this.activity, frameLayout, this.htmlDrawableInterface);
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	@Override
	public boolean isActivityFinishing () {
		return activity == null || activity.isFinishing();
	}

	/**
	 * Delete empty directories and files which modified date is over the provided time window
	 * @param dir Directory to be emptied
	 * @param daysToStore Time window
	 * @return Number of deleted files
	 */
	private static int deleteFilesOlderThan(File dir, int daysToStore) {
		int numFilesDeleted = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						numFilesDeleted += deleteFilesOlderThan(child, daysToStore);
					}

					if (((child.lastModified()) < (new Date().getTime() - daysToStore * 24L * 60 * 60 * 1000))) {
						if (child.delete()) {
							numFilesDeleted++;
						}
					}
				}

			} catch (Exception e) {
				Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
			}
		}
		return  numFilesDeleted;
	}

	/**
	 * Delete files which modification date is over the provided time window
	 * @param daysToStore The number of days to keep in cache
	 */
	public static void clearCache(Context context, int daysToStore) {
		Log.d(TAG, String.format("Starting cache prune, deleting files older than %d days", daysToStore));
		int numFilesDeleted = deleteFilesOlderThan(context.getCacheDir(), daysToStore);
		Log.d(TAG, String.format("Cache pruning completed, %d files deleted", numFilesDeleted));
	}

	/**
	 * Simple Implementation of the loaded callback listener for internal usage.
	 */
	private final LoadedCallbackListener loadedCallbackListener = new LoadedCallbackListener() {
		@Override
		public void pageLoaded(String url) {
		}
	};

	@Override
	public void openInBrowser(String url, final boolean system) {
		if( url == null || url.length() < 4 ){
			Toast.makeText(getContext(), "invalid URL provided", Toast.LENGTH_LONG).show();
			return;
		}
		
		try {
			new URL( url );
		} catch (Exception e) {
			url = "http://" + url;
		}
		Uri uri = Uri.parse( url );
		Intent i = new Intent( Intent.ACTION_VIEW, uri );
		getContext().startActivity( i );
	}
}
