package com.solsatra.android.core;

import android.app.Activity;

/** The game activity in front, for dialogs and system services. */
public final class ActivityHolder
{
    private static Activity activity;

    public static void setActivity(Activity a)
    {
        activity = a;
    }

    public static Activity getActivity()
    {
        return activity;
    }
}
