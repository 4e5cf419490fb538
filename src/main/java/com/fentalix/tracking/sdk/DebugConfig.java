/*
 * Holds the shared log tag and a global debug switch that gates extra logging elsewhere.
 */
package com.fentalix.tracking.sdk;

public class DebugConfig {
	public static String logTag = "MobiTracking";
	
    protected static boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        DebugConfig.debug = debug;
    }
}
