package com.evvivo.architect;

import android.content.Context;

/**
 * Base of the interfaces that are injected into the javascript environment of
 * the ARchitect world.
 */
abstract class ArchitectInterface {

	ArchitectInterface(final Context context) {
	}

	/**
	 * @return the name under which the interface is injected
	 */
	abstract String getInterfaceName();
}
