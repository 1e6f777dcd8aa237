/*
 * at startup, chooses which of the game's resolution-specific activities to launch for the current
 * display, and sets the engine's scale, viewport and resource folder to match. The constructor
 * stores settings in static fields. launchForScreen then flags DisplaySettings.optimized for
 * listed sizes, models or SDK levels, loads the activity list, and picks an entry with
 * findActivityIndex. Finally it starts that entry from the host activity. Because all state is
 * static, the constructor must run before launchForScreen.
 */
package com.solsatra.android.screen;

import game.engine.graphics.DisplaySettings;
import game.engine.graphics.ScreenTransform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ScreenOptimizer
{
    private static Activity hostActivity;
    /**
     * the largest gap between the two axis scales that fitTo leaves alone instead of forcing both
     * to the smaller one.
     */
    static float ratioTolerance = 0.01F;
    /**
     * upper bounds of the quality buckets, in percent of scale increase, as read by
     * ActivityScreenInfo.qualityIndex.
     */
    public static float qualityScales[] = {
        0.0F, 25F, 50F
    };
    /**
     * when false, findBestMatch skips its first pass and launchForScreen does not set the engine
     * scale or viewport.
     */
    public static boolean optimizeEnabled = true;
    private static int screenWidth = 0, screenHeight = 0;
    private static String gamePackageName;
    private static String resourcePrefix = "";
    private static String resolutionDir = "";
    private static int selectedIndex = 0;
    /**
     * filled by loadActivities. The indexes returned by findActivityIndex point into it.
     */
    private static ArrayList activityList = new ArrayList();
    private static String deviceModels[] = {
        ""
    };
    private static String supportedResolutions[] = {
        ""
    };

    public ScreenOptimizer(Activity activity, float tolerance, String qualities[], String models[], String resolutions[], String packageName)
    {
        hostActivity = activity;
        // tolerance and bounds are static, so the latest constructor call sets them for every
        // entry.
        ratioTolerance = tolerance;
        if(optimizeEnabled)
        {
            qualityScales = new float[qualities.length];
            for(int i = 0; i < qualities.length; i++)
            {
                // each quality string must be a whole number, since Integer.parseInt throws on
                // values like "12.5".
                qualityScales[i] = Integer.parseInt(qualities[i]);
            }
        } else
        {
            // with optimization off the only bound is 0, so only a scale of exactly 1.0 lands in
            // bucket 0.
            qualityScales = (new float[] {
                0.0F
            });
            optimizeEnabled = false;
        }
        deviceModels = models;
        supportedResolutions = resolutions;
        gamePackageName = packageName;
    }
    // collects the game's activities whose names carry a WIDTHxHEIGHT size
    private static void loadActivities(PackageManager packagemanager)
    {
        try
        {
            // the lookup runs only while the list is empty, so repeated launches add no
            // duplicates.
            if(activityList.size() <= 0)
            {
                ApplicationInfo applicationinfo = packagemanager.getApplicationInfo(gamePackageName, 0);
                Intent intent = new Intent();
                intent.setPackage(applicationinfo.packageName);
                List list = packagemanager.queryIntentActivities(intent, 0);
                String s = null;
                Iterator iterator = list.iterator();
                while(iterator.hasNext())
                {
                    ResolveInfo resolveinfo = (ResolveInfo)iterator.next();
                    // a leading space is prepended so a found package name always has an index
                    // above 0. This lets i > 0 mean "found".
                    String s1 = " " + resolveinfo.activityInfo.name;
                    int i = s1.indexOf(gamePackageName);
                    int l = 0;
                    int k;
                    if(i > 0)
                    {
                        // the name runs from the package name to the next space or to the end of
                        // the string.
                        int j = s1.indexOf(" ", i);
                        if(j > 0)
                        {
                            k = j;
                        } else
                        {
                            k = s1.length();
                        }
                        s = s1.substring(i, k);
                    } else
                    {
                        s = null;
                    }
                    if(s != null && !s.equalsIgnoreCase(""))
                    {
                        // only names where both dimensions parse to positive numbers become
                        // entries.
                        l = parseDimension(s, true);
                        k = parseDimension(s, false);
                        if(l != -1 && k != -1)
                        {
                            ActivityScreenInfo info = new ActivityScreenInfo(s, l, k);
                            activityList.add(info);
                        }
                    }
                }
                for(int j1 = 0; j1 < activityList.size(); j1++)
                {
                    Log.d("MultipleScreen", new StringBuffer().append("ActivitiesGame ").append(((ActivityScreenInfo)activityList.get(j1)).activityName).append(" w= ").append(((ActivityScreenInfo)activityList.get(j1)).width).append(" h= ").append(((ActivityScreenInfo)activityList.get(j1)).height).toString());
                }

            }
        }
        catch(Exception exception)
        {
            // a failure such as an unknown package name is logged, and the list keeps whatever
            // entries were already added.
            Log.d("MultipleScreen", new StringBuffer().append("getAllActivitiesError ").append(exception.toString()).toString());
        }
    }
    // launches the activity that best matches the screen
    public static void launchForScreen(PackageManager packagemanager, Display display)
    {
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        Log.d("MultipleScreen", " Width = " + screenWidth + " Height = " + screenHeight);
        // both orientations of the screen size are checked. A listed Build.MODEL or a listed SDK
        // level also sets the flag.
        if(matchesAny((new StringBuffer()).append(screenWidth).append("x").append(screenHeight).toString(), supportedResolutions))
        {
            Log.d("MultipleScreen", " Optimize Solution 1");
            DisplaySettings.optimized = true;
        }
        if(matchesAny((new StringBuffer()).append(screenHeight).append("x").append(screenWidth).toString(), supportedResolutions))
        {
            Log.d("MultipleScreen", " Optimize Solution 2");
            DisplaySettings.optimized = true;
        }
        if(matchesAny(Build.MODEL, deviceModels))
        {
            DisplaySettings.optimized = true;
        }
        if(matchesAny((new StringBuffer()).append("").append(android.os.Build.VERSION.SDK_INT).toString(), "${env.FIRMWARE_OPTIMIZE}".split(",")))
        {
            Log.d("MultipleScreen", " Optimize firmware");
            DisplaySettings.optimized = true;
        }
        loadActivities(packagemanager);
        // findActivityIndex also leaves each entry holding the scale and offsets of its last fitTo
        // pass, and the code below reads these from the chosen entry.
        selectedIndex = findActivityIndex(screenWidth, screenHeight);
        if(selectedIndex != -1)
        {
            ActivityScreenInfo selected = (ActivityScreenInfo)activityList.get(selectedIndex);
            if(hostActivity != null)
            {
                Log.d("MultipleScreen", new StringBuffer().append("StartGamePackageName = ").append(selected.activityName).append(" Width=").append(selected.width).append(" Height=").append(selected.height).append(" ScaleW = ").append(selected.scaleX).append(" ScaleH = ").append(selected.scaleY).append(" TranslateX= ").append(selected.translateX).append(" TranslateY= ").append(selected.translateY).toString());
                // resources are then looked up under a folder named after the chosen design size,
                // such as "800x480/".
                resolutionDir = (new StringBuffer()).append(selected.width).append("x").append(selected.height).toString();
                ResourcePath.prefix = resolutionDir + "/";
                if(resourcePrefix.length() > 0)
                {
                    resourcePrefix += "/";
                }
                if(optimizeEnabled)
                {
                    ScreenTransform.setScale(selected.scaleX, selected.scaleY);
                }
                // the engine is marked scaled only when neither axis scale is 1.0.
                if(selected.scaleX != 1.0F && selected.scaleY != 1.0F)
                {
                    ScreenTransform.setScaled(true);
                }
                if(optimizeEnabled)
                {
                    ScreenTransform.setViewport(selected.translateX, selected.translateY, selected.width, selected.height);
                }
                Intent intent = new Intent();
                intent.setClassName(hostActivity.getPackageName(), selected.activityName);
                // the orientation follows the design size, so an equal-sided design asks for
                // portrait.
                if(selected.width > selected.height)
                {
                    intent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else
                {
                    intent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                hostActivity.startActivity(intent);
            }
        } else
        {
            Log.d("MultipleScreen", "====================================");
            Log.d("MultipleScreen", "\tDON'T SUPPORT THIS SCREEN        ");
            Log.d("MultipleScreen", "====================================");
        }
    }

    private static int parseDimension(String name, boolean width)
    {
        // the name is split by this pattern and each part again on "x". The first part with
        // exactly two pieces whose requested piece parses to a positive int wins; parse errors are
        // logged and skipped.
        String parts[] = name.split((new StringBuffer()).append("[^[0-9][x][0-9]]").toString());
        for(int i = 0; i < parts.length; i++)
        {
            String dims[] = parts[i].split("x");
            if(dims.length == 2)
            {
                try
                {
                    int j;
                    if(width)
                    {
                        j = 0;
                    } else
                    {
                        j = 1;
                    }
                    int k = Integer.parseInt(dims[j]);
                    if(k > 0)
                    {
                        return k;
                    }
                }
                catch(Exception exception)
                {
                    Log.d("MultipleScreen", new StringBuffer().append("getWidthHeightParammeterError ").append(exception).toString());
                }
            }
        }

        return -1;
    }

    private static boolean matchesAny(String s, String values[])
    {
        boolean flag = false;
        Log.d("MultipleScreen", "==============================");
        Log.d("MultipleScreen", (new StringBuffer()).append(" DEVICE MODEL: ").append(s).toString());
        Log.d("MultipleScreen", "==============================");
        for(int i = 0; i < values.length; i++)
        {
            // the comparison is exact and case-sensitive, and the first equal entry ends the
            // search.
            if(s.compareTo(values[i]) == 0)
            {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * picks an entry in two passes. The first pass runs only with optimization on and a screen
     * width below 1000. It takes entries whose design fits the screen unswapped and which have
     * both offsets 0, preferring the smallest scaleX. If that finds nothing, the second pass walks
     * the buckets from 0 upward. In the first bucket that holds any entry, it returns the entry
     * leaving the least screen area uncovered by the scaled design.
     */
    private static int findBestMatch(int i, int j)
    {
        float f = 1000F;
        int k = -1;
        for(int l = 0; l < activityList.size() && optimizeEnabled && i < 1000; l++)
        {
            if(i >= ((ActivityScreenInfo)activityList.get(l)).width && j >= ((ActivityScreenInfo)activityList.get(l)).height && ((ActivityScreenInfo)activityList.get(l)).translateX == 0 && ((ActivityScreenInfo)activityList.get(l)).translateY == 0 && ((ActivityScreenInfo)activityList.get(l)).scaleX < f)
            {
                f = ((ActivityScreenInfo)activityList.get(l)).scaleX;
                k = l;
            }
        }
        if(k < 0)
        {
            for(int i1 = 0; i1 < qualityScales.length; i1++)
            {
                // k1 starts at the whole screen area and k is reset, so an empty bucket leaves k
                // at -1 and the next bucket is tried.
                int k1 = (i * j) / 1;
                k = -1;
                for(int j1 = 0; j1 < activityList.size(); j1++)
                {
                    if(i1 == ((ActivityScreenInfo)activityList.get(j1)).qualityIndex())
                    {
                        // example: on 1280x800 an entry scaled to 1280x768 leaves 1024000 - 983040
                        // = 40960 pixels, and it wins over any entry leaving more.
                        if(k == -1 || k1 > (i * j) / 1 - (int)(((float)((ActivityScreenInfo)activityList.get(j1)).width * ((ActivityScreenInfo)activityList.get(j1)).scaleX * (float)((ActivityScreenInfo)activityList.get(j1)).height) * ((ActivityScreenInfo)activityList.get(j1)).scaleY))
                        {
                            k1 = (i * j) / 1 - (int)(((float)((ActivityScreenInfo)activityList.get(j1)).width * ((ActivityScreenInfo)activityList.get(j1)).scaleX * (float)((ActivityScreenInfo)activityList.get(j1)).height) * ((ActivityScreenInfo)activityList.get(j1)).scaleY);
                            k = j1;
                        }
                    }
                }

                if(k >= 0)
                {
                    return k;
                }
            }

        } else
        {
            System.out.println(" MATCH RATIO  " + k);
            return k;
        }
        // reached when every bucket is empty, for example when the list is empty or no entry fit
        // the screen, since those entries have scale 0.
        return -1;
    }

    private static int findActivityIndex(int width, int height)
    {
        // the scaled fit is tried first. Because fitTo overwrites each entry, the entries end up
        // holding the fit from whichever pass produced the result.
        int i = -1;
        // scale every activity up to fill the screen
        for(int j = 0; j < activityList.size(); j++)
        {
            ((ActivityScreenInfo)activityList.get(j)).fitTo(width, height, true);
        }

        i = findBestMatch(width, height);
        if(i >= 0)
        {
            Log.d("MultipleScreen", "========================================");
            Log.d("MultipleScreen", "=========LANDSCAPE OR PORTRAIT==========");
            Log.d("MultipleScreen", "========================================");
        }
        else
        {
            // fall back to unscaled, centered layouts
            for(int j = 0; j < activityList.size(); j++)
            {
                ((ActivityScreenInfo)activityList.get(j)).fitTo(width, height, false);
            }

            // at scale 1 the scale increase is 0, which falls in bucket 0 whenever
            // qualityScales[0] is 0 or more. Centered entries can therefore still be chosen by
            // bucket.
            i = findBestMatch(width, height);
            if(i >= 0)
            {
                Log.d("MultipleScreen", "========================================");
                Log.d("MultipleScreen", "=========CENTER LANDSCAPE OR PORTRAIT===");
                Log.d("MultipleScreen", "========================================");
            } else
            {
                // no activity fits this screen
                i = -1;
            }

        }

        return i;
    }
}
