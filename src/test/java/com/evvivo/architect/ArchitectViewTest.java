/*
 * Drives the ArchitectView that ArchitectTestCase creates and resumes, and checks its effects
 * through Robolectric. The tests read what was injected or loaded from the ShadowWebView, the
 * native calls from the "ArchitectEngine" log, and toasts and started activities from the Activity
 * shadow. Engine events are simulated by calling the web view's callback methods directly, and web
 * view events by calling its WebViewClient.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evvivo.tools.activities.MediaPlayerActivity;
import com.evvivo.tools.views.CameraPreview;
import com.evvivo.tools.views.RotationLayout;
import com.mobilizy.evvivo.util.EvvivoUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ArchitectViewTest extends ArchitectTestCase {

	/**
	 * The javascript interfaces the view injects while it is resumed.
	 */
	static final String[] INTERFACES = { "imageResourceInterface", "trackerInterface", "htmlDrawableInterface", "PlatformBridge",
			"benchmarkInterface", "debugInterface" };

	@Test
	public void embedsTheViewsAndFollowsTheLifecycle() {
		// Child order is camera preview, render view, html container, rotation layout holding the
		// web view, then logo layout.
		assertEquals(5, view.getChildCount());
		assertTrue(view.getChildAt(0) instanceof CameraPreview);
		assertTrue(view.getChildAt(1) instanceof PVRShellView);
		assertTrue(view.getChildAt(3) instanceof RotationLayout);
		// the placeholder logo fails its checksum: the failsafe leaves the logo layout empty
		assertEquals(0, ((ViewGroup) view.getChildAt(4)).getChildCount());
		assertTrue(engineLog().contains("init()"));
		for (String name : INTERFACES) {
			assertNotNull(name, shadowWeb.getJavascriptInterface(name));
		}

		// Pausing removes every interface and turns javascript off; resuming puts them back.
		view.onPause();
		for (String name : INTERFACES) {
			assertNull(name, shadowWeb.getJavascriptInterface(name));
		}
		assertFalse(web.getSettings().getJavaScriptEnabled());

		view.onResume();
		assertTrue(shadowWeb.getJavascriptInterface("debugInterface") instanceof DebugInterface);
		view.onDestroy();
		assertTrue(engineLog().contains("destroy()"));
	}

	@Test
	public void loadsAWorldFromTheAssets() throws Exception {
		// A path without http or https loads from the assets, with the folder of the page as base
		// URL so relative references resolve. The architect.js script tag is replaced by the
		// inlined library.
		view.load("world/index.html");
		ShadowWebView.LoadDataWithBaseURL world = shadowWeb.getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/world/", world.baseUrl);
		assertTrue(world.data.contains("function getObject(id)"));
		assertTrue(world.data.contains("AR.register(1"));
		assertFalse(world.data.contains("src=\"architect://architect.js"));
		// null takes the assets branch but loads nothing, so the last load stays the same object.
		view.load(null);
		assertSame(world, shadowWeb.getLastLoadDataWithBaseURL());
	}

	@Test
	public void loadsAWorldFromTheWeb() throws Exception {
		view.load("https://127.0.0.1/world.html");
		assertEquals("https://127.0.0.1/world.html", shadowWeb.getLastLoadedUrl());
		// A web world is loaded by URL and carries the architect-version header.
		assertEquals("stand-in-1.0", shadowWeb.getLastAdditionalHttpHeaders().get("architect-version"));
	}

	@Test
	public void loadsAWorldFromAString() {
		view.loadArchitectFileFromString("<script src=\"architect://architect.js\"></script><p>hi</p>");
		ShadowWebView.LoadDataWithBaseURL world = shadowWeb.getLastLoadDataWithBaseURL();
		// A world from a string gets no base URL, but still gets the library inlined.
		assertNull(world.baseUrl);
		assertTrue(world.data.contains("function getObject(id)"));
		assertTrue(world.data.contains("<p>hi</p>"));
	}

	@Test
	public void cachesJavascriptUntilTheWorldHasLoaded() throws Exception {
		view.load("world/index.html");
		view.callJavascript("first()");
		view.callJavascript("second()");
		// The asset world is loaded with loadDataWithBaseURL, and the cached calls are held back,
		// so no URL has been loaded yet.
		assertNull(shadowWeb.getLastLoadedUrl());

		// the web view host reports the page
		shadowWeb.getWebViewClient().onPageStarted(web, "file:///android_asset/world/", null);
		shadowWeb.getWebViewClient().onPageFinished(web, "file:///android_asset/world/");
		shadowOf(Looper.getMainLooper()).idle();
		// After onPageFinished and an idle of the main looper, the cached calls are loaded as
		// javascript: URLs wrapped in setTimeout(...,0); the last one loaded is second().
		assertEquals("javascript:setTimeout(function(){second()},0)", shadowWeb.getLastLoadedUrl());
		// Once the world has loaded, calls go straight through but are still posted, so the looper
		// has to idle.
		view.callJavascript("third()");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:setTimeout(function(){third()},0)", shadowWeb.getLastLoadedUrl());

		// a world from a string replaces the old one like the others
		view.loadArchitectFileFromString("<p>next</p>");
		view.callJavascript("fourth()");
		shadowOf(Looper.getMainLooper()).idle();
		// destroyAll reached the engine twice, once for each world loaded in this test. The new
		// load also resets the loading state, so fourth() is cached again.
		assertEquals(2, engineLog().stream().filter("callAsyncImpl({is:\"contextInterface.destroyAll\"})"::equals).count());
		assertEquals("javascript:setTimeout(function(){third()},0)", shadowWeb.getLastLoadedUrl());
		shadowWeb.getWebViewClient().onPageStarted(web, "about:blank", null);
		shadowWeb.getWebViewClient().onPageFinished(web, "about:blank");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:setTimeout(function(){fourth()},0)", shadowWeb.getLastLoadedUrl());
	}

	@Test
	public void opensUrlsInTheBrowser() {
		web.openInBrowser("www.example.org/a", false);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://www.example.org/a"), intent.getData());

		// A URL that can't be used shows a toast and starts no activity.
		web.openInBrowser("ab", false);
		assertEquals("invalid URL provided", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void handsEngineEventsToTheWorld() {
		// Each engine event becomes a javascript: URL on getObject with the object's id.
		web.onEnterFieldOfVision(4);
		assertEquals("javascript:getObject(4).triggers.onEnterFieldOfVision()", shadowWeb.getLastLoadedUrl());
		web.onExitFieldOfVision(4);
		assertEquals("javascript:getObject(4).triggers.onExitFieldOfVision()", shadowWeb.getLastLoadedUrl());
		assertFalse(web.onDrawableClick(5));
		assertEquals("javascript:getObject(5).triggers.onClick()", shadowWeb.getLastLoadedUrl());
		web.onFinishedLoadingImage(6);
		assertEquals("javascript:getObject(6).onLoaded()", shadowWeb.getLastLoadedUrl());
		// A null altitude is left out; a given one becomes the third argument.
		web.onLocationChanged(7, 10.5, 90.0, null);
		assertEquals("javascript:getObject(7).onLocationChanged(10.5,90.0)", shadowWeb.getLastLoadedUrl());
		web.onLocationChanged(7, 10.5, 90.0, 3.0);
		assertEquals("javascript:getObject(7).onLocationChanged(10.5,90.0,3.0)", shadowWeb.getLastLoadedUrl());

		// while memory is low, location changes don't reach the world
		view.onLowMemory();
		web.onLocationChanged(8, 1.0, 2.0, null);
		// After onLowMemory the call for object 8 loads nothing, so the last URL is still the one
		// for object 7.
		assertEquals("javascript:getObject(7).onLocationChanged(10.5,90.0,3.0)", shadowWeb.getLastLoadedUrl());
	}

	@Test
	public void handsTheLocationToTheEngine() {
		Location location = new Location("gps");
		location.setLatitude(47.5);
		location.setLongitude(13.25);
		location.setAccuracy(5);
		location.setTime(1000);
		// Without an altitude the engine gets setLocationAltitudeUnknown; after setAltitude,
		// hasAltitude is true and setLocation carries 500.
		view.setLocation(location);
		location.setAltitude(500);
		view.setLocation(location);
		List<String> log = engineLog();
		assertTrue(log.contains("setLocationAltitudeUnknown(47.5, 13.25, gps, 5, 1000)"));
		assertTrue(log.contains("setLocation(47.5, 13.25, 500, gps, 5, 1000)"));
	}

	@Test
	public void prunesOldFilesFromTheCache() throws Exception {
		File dir = new File(activity.getCacheDir(), "sub");
		dir.mkdirs();
		File old = new File(dir, "old");
		File fresh = new File(activity.getCacheDir(), "fresh");
		old.createNewFile();
		fresh.createNewFile();
		// The old file is three days old and sits in a subdirectory; with two days kept it is
		// deleted, which shows that subdirectories are pruned too.
		old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		ArchitectView.clearCache(activity, 2);
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void reportsANativeCrashToTheAppLogger() throws Exception {
		// The crash log goes to EvvivoUtil.lastCrashLog and is logged first under
		// ArchitectWebView.TAG.
		web.nativeWorldCrashed("crash log");
		assertEquals("crash log", EvvivoUtil.lastCrashLog);
		assertEquals("native crash detected", ShadowLog.getLogsForTag(ArchitectWebView.TAG).get(0).msg);
	}

	@Test
	public void benchmarkAndDebugInterfacesReachTheEngine() {
		BenchmarkInterface benchmark = (BenchmarkInterface) shadowWeb.getJavascriptInterface("benchmarkInterface");
		benchmark.startFpsMeasure();
		benchmark.stopFpsMeasure("done");
		((DebugInterface) shadowWeb.getJavascriptInterface("debugInterface")).printObject(3);
		assertTrue(engineLog().containsAll(List.of("startFpsMeasure()", "stopFpsMeasure(done)", "printObject(3)")));
	}

	@Test
	public void opensTheVideoPlayerOnTheUrl() {
		web.startVideoPlayerCallback("http://host/v.mp4");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
		MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
		VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("http://host/v.mp4", shadowOf(video).getVideoURIString());
	}

	@Test
	public void rendersOnTheSurfaceAndMapsClicks() {
		PVRShellView shellView = (PVRShellView) view.getChildAt(1);
		// A GL10 proxy whose methods all return null is enough for the renderer's calls.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> null);
		PVRShellView.PvrRenderer renderer = shellView.new PvrRenderer();
		renderer.onSurfaceCreated(gl, null);
		// The surface size 1600x480 reaches the engine through SetIntNative and
		// SurfaceChangedNative, and a field of view is set.
		renderer.onSurfaceChanged(gl, 1600, 480);
		List<String> log = engineLog();
		assertTrue(log.containsAll(List.of("InitViewNative()", "SetIntNative(2, 1600)", "SetIntNative(3, 480)", "SurfaceChangedNative(1600, 480)")));
		assertTrue(log.stream().anyMatch(line -> line.startsWith("setFieldOfViewNative(")));

		// Starting and stopping "renderservice" toggles whether the shell view is started.
		assertTrue(web.startService("renderservice"));
		assertTrue(shellView.isStarted());
		web.stopService("renderservice");
		assertFalse(shellView.isStarted());

		// the click is mapped from the web view's width to the wider native window
		web.callOnPlatformClick(0.25f, 0.5f);
		// The x offset from the centre is scaled by web width over native width. With a web view
		// 800 wide: (0.25 - 0.5) * 2 = -0.5, times 800/1600 gives -0.25, plus 1 gives 0.75, halved
		// gives 0.375.
		float x = ((0.25f - 0.5f) * 2f * web.getWidth() / 1600 + 1f) / 2f;
		String touch = engineLog().stream().filter(line -> line.startsWith("SetTouch(")).findFirst().get();
		// "SetTouch(" is nine characters long, so the first argument runs from index 9 up to the
		// first comma.
		assertEquals(x, Float.parseFloat(touch.substring(9, touch.indexOf(','))), 0.001f);
		assertTrue(engineLog().contains("KeyPressed(3)"));
	}
}
