/*
 * Compile-time switches, parsed from fixed strings, for the pro unlock, banner ads and debug.
 */
package com.bradador.call_autocallrecorder;

public final class AppFlags {
    public static final boolean proUnlocked = Boolean.parseBoolean("false");
    public static final boolean adsEnabled = Boolean.parseBoolean("true");
    public static final boolean debugEnabled = Boolean.parseBoolean("false");
}
