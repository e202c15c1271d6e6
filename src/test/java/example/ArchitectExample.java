/*
 * Hosts ArchitectView in an Activity as an app would, runs it through Robolectric's lifecycle, and
 * prints what reached the WebView and the engine log. onCreate sets the view up before
 * onPostCreate loads the world from the assets. The test then loads a URL, triggers startService
 * and dumps the log lines tagged ArchitectEngine.
 */
package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvivo.architect.ARModeChangeListener;
import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.IArchitectCallbackListener;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import vuforia.VuforiaStandIn;

/**
 * The example: an Activity that embeds ArchitectView as an app does and loads a world from its
 * assets, with Robolectric as the host. Prints what the web view was given and what reached the
 * engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchitectExample {

	public static class ExampleActivity extends Activity {
		ArchitectView architectView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			architectView = new ArchitectView(this);
			setContentView(architectView);
			// Passes the VuforiaInterface implementation and a listener that logs each AR mode
			// change.
			architectView.onCreate(new VuforiaStandIn(), new ARModeChangeListener() {
				public void onARModeChanged(AR_MODE mode) {
					Log.i("ExampleActivity", "AR mode: " + mode);
				}
			});
		}

		@Override
		protected void onPostCreate(Bundle savedInstanceState) {
			super.onPostCreate(savedInstanceState);
			try {
				// Loading runs in onPostCreate, after the view is set up; an IOException is only
				// logged, so the activity still starts.
				architectView.load("world/index.html");
			} catch (IOException e) {
				Log.e("ExampleActivity", "could not load the world", e);
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			architectView.onResume();
		}

		@Override
		protected void onPause() {
			// The view is paused and destroyed before the activity's own super call, and resumed
			// after it.
			architectView.onPause();
			super.onPause();
		}

		@Override
		public void onLowMemory() {
			super.onLowMemory();
			architectView.onLowMemory();
		}

		@Override
		protected void onDestroy() {
			architectView.onDestroy();
			super.onDestroy();
		}
	}

	@Test
	public void run() throws Exception {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The WebView is the first child of the view's fourth child, so a change in child order
		// breaks these casts.
		WebView webView = (WebView) ((ViewGroup) activity.architectView.getChildAt(3)).getChildAt(0);
		ShadowWebView web = shadowOf(webView);
		// The last loadDataWithBaseURL call holds the world read from the assets.
		ShadowWebView.LoadDataWithBaseURL world = web.getLastLoadDataWithBaseURL();
		System.out.println("== world loaded from the assets, base URL " + world.baseUrl + "\n" + world.data);
		System.out.println("== JS interfaces: " + web.getJavascriptInterface("PlatformBridge") + ", " + web.getJavascriptInterface("imageResourceInterface"));

		// A URL load is recorded as the last URL, together with its extra headers.
		activity.architectView.load("http://127.0.0.1:8080/world.html");
		System.out.println("== world loaded from the web: " + web.getLastLoadedUrl() + " " + web.getLastAdditionalHttpHeaders());

		// the engine asks for the render service, as it does when a world starts
		((IArchitectCallbackListener) webView).startService("renderservice");
		System.out.println("== engine stand-in:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ArchitectEngine")) {
			System.out.println("   " + item.msg);
		}
		// The only check is that the loaded world defines getObject(id).
		assertTrue(world.data.contains("function getObject(id)"));
	}
}
