package com.solsatra.android.GAND.GloftOTSP.S480x320;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

/** What the S480x320 tests do to the running game as a user would: wait, touch, pick a choice, look, and find its buildings. */
final class TestScreen
{
    private TestScreen()
    {
    }

    static void idle(int ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger down and up at x, y on the game's view. */
    static void touch(Activity app, int x, int y)
    {
        View screen = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Touches the middle of the game's choice on screen whose text starts so, once it has had 60 ms to show. */
    static void tapChoice(Activity app, String text)
    {
        idle(60);
        for (int i = 0; i < CanvasState.choiceCount; i++)
        {
            if (CanvasState.choiceText[i].startsWith(text))
            {
                int[] r = CanvasState.choiceRect;
                touch(app, r[i * 4] + r[i * 4 + 2] / 2, r[i * 4 + 1] + r[i * 4 + 3] / 2);
                return;
            }
        }
        fail("no choice " + text + " on screen");
    }

    static Bitmap shot(Activity app)
    {
        Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        app.getWindow().getDecorView().draw(new Canvas(bitmap));
        return bitmap;
    }

    static CityBuilding find(int value)
    {
        for (CityBuilding building : CanvasState.buildings)
        {
            if (building != null && building.typeInfo.value == value)
            {
                return building;
            }
        }
        return null;
    }

    static int buildingCount()
    {
        int count = 0;
        for (CityBuilding building : CanvasState.buildings)
        {
            count += building != null ? 1 : 0;
        }
        return count;
    }
}
