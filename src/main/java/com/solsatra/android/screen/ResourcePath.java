package com.solsatra.android.screen;

/** Resource folder of the chosen resolution build, such as "800x480/". */
public final class ResourcePath
{
    public static String prefix = "";
}
