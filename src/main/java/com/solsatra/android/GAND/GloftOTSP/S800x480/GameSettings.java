/*
 * Holds a mutable static retry count and a debug switch.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

final class GameSettings {

    public static int retryCount          = 5;
    public static boolean debugEnabled    = true;

    GameSettings() {
    }
}
