package com.solsatra.android.GAND.GloftOTSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solsatra.android.screen.ResourcePath;

import game.engine.graphics.ScreenTransform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import platform.base.app.AppBase;

/** The launcher picks the resolution build that fits the screen and starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @After
    public void tearDown()
    {
        // What Start chose stays in statics: the next test's screen starts unscaled.
        ScreenTransform.setScale(1.0F, 1.0F);
        ScreenTransform.setViewport(0, 0, 0, 0);
        ResourcePath.prefix = "";
    }

    private Intent launch()
    {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        assertTrue(start.isFinishing());
        assertTrue(AppBase.launched);
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void startsTheS800BuildOn800x480()
    {
        Intent intent = launch();
        assertEquals("com.solsatra.android.GAND.GloftOTSP.S800x480.GloftOTSP", intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("SCREEN_ORIENTATION", -1));
        assertEquals("800x480/", ResourcePath.prefix);
        assertEquals(1.0f, ScreenTransform.scaleX, 0.001f);
        assertEquals(0, ScreenTransform.offsetX);
        assertEquals(800, ScreenTransform.width);
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void scalesAndLetterboxesTheS800BuildOn1280x720()
    {
        Intent intent = launch();
        assertEquals("com.solsatra.android.GAND.GloftOTSP.S800x480.GloftOTSP", intent.getComponent().getClassName());
        assertEquals("800x480/", ResourcePath.prefix);
        assertEquals(1.5f, ScreenTransform.scaleX, 0.001f);
        assertEquals(1.5f, ScreenTransform.scaleY, 0.001f);
        assertTrue(ScreenTransform.scaled);
        assertEquals(40, ScreenTransform.offsetX);
        assertEquals(0, ScreenTransform.offsetY);
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land-mdpi")
    public void startsTheS480BuildOn480x320()
    {
        Intent intent = launch();
        assertEquals("com.solsatra.android.GAND.GloftOTSP.S480x320.GloftOTSP", intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("SCREEN_ORIENTATION", -1));
        assertEquals("480x320/", ResourcePath.prefix);
        assertEquals(480, ScreenTransform.width);
        assertEquals(320, ScreenTransform.height);
    }

    @Test
    @Config(qualifiers = "w854dp-h400dp-land-mdpi")
    public void scalesTheS480BuildWhereTheS800BuildIsTooHigh()
    {
        Intent intent = launch();
        assertEquals("com.solsatra.android.GAND.GloftOTSP.S480x320.GloftOTSP", intent.getComponent().getClassName());
        assertEquals(1.25f, ScreenTransform.scaleY, 0.001f);
        assertEquals(127, ScreenTransform.offsetX);
    }
}
