/*
 * Forwards the ARchitect world's console messages to the callback listener's log, with each
 * console level turned into an android Log priority. Alerts go to the listener first.
 */
package unnamed;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evvivo.architect.IArchitectCallbackListener;

/**
 * Hands the console messages and alerts of the ARchitect world to the callback listener.
 */
public class ArchitectWebChromeClient extends WebChromeClient {

	private final IArchitectCallbackListener listener;

	public ArchitectWebChromeClient(IArchitectCallbackListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		int logLevel;
		// TIP becomes VERBOSE; LOG and any other level fall to INFO.
		switch (consoleMessage.messageLevel()) {
			case TIP:
				logLevel = Log.VERBOSE;
				break;
			case DEBUG:
				logLevel = Log.DEBUG;
				break;
			case WARNING:
				logLevel = Log.WARN;
				break;
			case ERROR:
				logLevel = Log.ERROR;
				break;
			default:
				logLevel = Log.INFO;
				break;
		}
		listener.log(logLevel, consoleMessage.message());
		// Returning true marks the message handled, so the WebView doesn't log it a second time.
		return true;
	}

	/**
	 * An alert the listener doesn't handle takes the default path.
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		if (listener.onJsAlert(message)) {
			// Confirming closes the alert, so the page's script goes on.
			result.confirm();
			return true;
		}
		return super.onJsAlert(view, url, message, result);
	}
}
