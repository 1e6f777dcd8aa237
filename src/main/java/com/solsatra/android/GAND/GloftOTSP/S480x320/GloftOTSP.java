/*
 * Application entry object. The constructor records the instance; onAppStart builds and
 * initializes the shared CanvasState engine on the first start and resumes it on every start, and
 * onAppPause pauses it. exitGame stops all sounds, saves only when gameState is 16, and ends the
 * process.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import platform.base.app.AppBase;
import platform.base.ui.ScreenProvider;

public class GloftOTSP extends AppBase
{
    public static GloftOTSP instance;
    public static CanvasState engine;

    public GloftOTSP()
    {
        instance = this;
    }

    @Override
    public final void onAppStart()
    {
        if (engine == null)
        {
            engine = new CanvasState(this,
                    ScreenProvider.forApp(this));
            engine.initialize();
        }
        engine.resume();
    }

    @Override
    public final void onAppPause()
    {
        engine.pause();
    }

    public final void exitGame()
    {
        if (engine != null)
        {
            CanvasState.stopAllSounds();

            if (CanvasState.gameState == 16)
            {
                CanvasState.saveData();
            }
            System.exit(0);

            CanvasState.nextState = -1;
        }
        System.exit(0);
    }
}
