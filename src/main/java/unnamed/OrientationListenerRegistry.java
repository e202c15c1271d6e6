/*
 * Adds and removes the receivers of device orientation.
 */
package unnamed;

public interface OrientationListenerRegistry {
	void addListener(OrientationListener listener);
	void removeListener(OrientationListener listener);
}
