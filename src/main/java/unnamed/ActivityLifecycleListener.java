/*
 * Declares callbacks that an implementer receives at each stage of an Activity's lifecycle, each
 * given that Activity.
 */
package unnamed;

import android.app.Activity;

public interface ActivityLifecycleListener {
    void onActivityCreated(Activity activity);
    void onActivityStarted(Activity activity);
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void onActivityStopped(Activity activity);
    void onActivityDestroyed(Activity activity);
}
