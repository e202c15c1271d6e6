/*
 * Reports a count.
 */
package unnamed;

public interface ValueProvider {
	int getCount();
}
