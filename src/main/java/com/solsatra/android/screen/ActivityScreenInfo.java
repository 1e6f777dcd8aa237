/*
 * holds one candidate activity's design size and works out how it fits a screen. fitTo sets the
 * scale and centering offsets, and qualityIndex puts that scale in a bucket bounded by
 * ScreenOptimizer.qualityScales. ScreenOptimizer runs fitTo on each entry before comparing
 * entries, so qualityIndex and the fields only mean something after fitTo.
 */
package com.solsatra.android.screen;

import android.util.Log;

final class ActivityScreenInfo
{
    public String activityName;
    public int width;
    public int height;
    public float scaleX = 0.0F, scaleY = 0.0F;
    public int translateX = 0, translateY = 0;

    public ActivityScreenInfo()
    {
    }

    public ActivityScreenInfo(String activityName, int width, int height)
    {
        this.activityName = activityName;
        this.width = width;
        this.height = height;
    }

    public final void fitTo(int w, int h, boolean scale)
    {
        int tempWidth = w;
        int tempHeight = h;
        // the screen sides are swapped when its orientation differs from the design. For example,
        // an 800x480 design on a 480x800 screen is fitted against 800x480.
        if( (w > h && width <= height) || (w < h && width >= height) )
        {
            tempWidth = h;
            tempHeight = w;
        }
        if(width <= tempWidth && height <= tempHeight)
        {
            if(scale)
            {
                scaleX = (float)tempWidth / (float)width;
                scaleY = (float)tempHeight / (float)height;
            } else
            {
                scaleX = 1.0F;
                scaleY = 1.0F;
            }

            // scales within ratioTolerance are kept as is. Otherwise both take the smaller scale
            // to keep the aspect ratio: 800x480 on 1280x800 gives 1.6 and 1.667, so both become
            // 1.6.
            if(Math.abs(scaleX - scaleY) <= ScreenOptimizer.ratioTolerance)
            {
                ;
            }
            else if(scaleX > scaleY)
            {
                scaleX = scaleY;
            }
            else if(scaleX < scaleY)
            {
                scaleY = scaleX;
            }

            // the offsets center the scaled design. With 1.6 the height is 768, so translateY =
            // (800 - 768) / 2 = 16 and translateX = 0.
            translateX = (int)(((float)tempWidth - (float)width * scaleX) / 2.0F);
            translateY = (int)(((float)tempHeight - (float)height * scaleY) / 2.0F);
            Log.d("MultipleScreen", "setTo " + activityName + " W=" + width + " H=" + height + " SW=" + scaleX + " SH=" + scaleY + " TX=" + translateX + " TY=" + translateY);
        } else
        {
            // too big for this screen: no fit from an earlier screen stays
            scaleX = scaleY = 0.0F;
            translateX = translateY = 0;
        }
    }

    public final int qualityIndex()
    {
        float f;
        int j;
        // f is the scale increase over 1. An entry that did not fit has scale 0 and gets f = 100,
        // which lies outside the buckets unless a bound of 10000 or more exists.
        if(scaleX >= 1.0F)
        {
            f = scaleX - 1.0F;
        }
        else if(scaleX < 1.0F)
        {
            f = 100F;
        } else
        {
            f = scaleX;
        }

        Log.d("MultipleScreen", (new StringBuffer())
                .append("QualityScale inscrease ")
                .append(f)
                .toString());
        j = 0;
        do
        {
            if(j >= ScreenOptimizer.qualityScales.length)
            {
                break;
            }
            float f1;
            if(j == 0)
            {
                f1 = 0.0F;
            } else
            {
                f1 = ScreenOptimizer.qualityScales[j - 1] / 100F;
            }
            // bucket j spans qualityScales[j-1]/100 to qualityScales[j]/100, and bucket 0 starts
            // at 0. With the defaults {0, 25, 50}, a scale of 1.2 gives f = 0.2, misses bucket 0
            // (0 to 0) and lands in bucket 1. A value on a shared bound takes the lower bucket.
            if(f >= f1 && f <= ScreenOptimizer.qualityScales[j] / 100F)
            {
                Log.d("MultipleScreen", (new StringBuffer().append("Quality")).append(activityName).append(" Quality=").append(j).toString());
                return j;
            }
            j++;
        } while(true);

        Log.d("MultipleScreen", (new StringBuffer())
                .append("Center")
                .append(activityName)
                .append(" center")
                .toString());
        // no bucket matched, so qualityScales.length is returned, an index that findBestMatch's
        // bucket loop never asks for.
        return ScreenOptimizer.qualityScales.length;
    }
}
