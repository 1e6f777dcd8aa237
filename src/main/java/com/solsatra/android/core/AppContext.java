package com.solsatra.android.core;

import android.content.Context;

/** The application context, and the switch for debug logging. */
public final class AppContext
{
    public static boolean debugLogging = false;
    private static Context context;

    public static void setContext(Context c)
    {
        context = c;
    }

    public static Context getContext()
    {
        return context;
    }
}
