/*
 * Two public four-entry id tables, plus a flag set true during interface initialization by a check
 * that builds five local four-entry tables and returns true.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

interface ResourceIds {

    public static final int[] idsGroupA = {675, 676, 677, 678};
    public static final int[] idsGroupB = {679, 680, 681, 682};

    public static final boolean started = startupCheck();

    static boolean startupCheck() {
        int[] idForward   = {833, 834, 835, 836};
        int[] idBackward  = {837, 838, 839, 840};
        int[] idReverse   = {390, 391, 392, 697};
        int[] idSequence  = {393, 394, 395, 696};
        int[] id698Group      = {826, 827, 828, 698};

        return true;
    }
}
