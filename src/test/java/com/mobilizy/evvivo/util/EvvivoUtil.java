package com.mobilizy.evvivo.util;

/**
 * The app's optional crash logger, which the library looks up by reflection.
 */
public class EvvivoUtil {

	public static String lastCrashLog;

	public static void logNativeCrash(String crashLog) {
		lastCrashLog = crashLog;
	}
}
