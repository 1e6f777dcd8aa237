/*
 * Application entry point. On the first start it builds one shared GameCore and runs init once,
 * then calls start on every onAppStart. exitGame shuts the engine down, saves when gameState is
 * 16, and ends the process.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

public class GloftOTSP extends platform.base.app.AppBase
{

	public static GloftOTSP instance;
	public static GameCore engine;

	public GloftOTSP()
	{
		GloftOTSP.instance = this;
	}

	@Override
	public final void onAppStart()
	{
		if (engine == null)
		{
			engine = new GameCore(this, platform.base.ui.ScreenProvider.forApp(this));
			engine.init();
		}

		engine.start();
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
			GameCore.shutdown();
			if (GameCore.gameState == 16)
			{
				GameCore.saveGame();
			}
			GLLib.runState = -1;
			System.exit(0);
		}
		else
		{
			GLLib.runState = -1;
			System.exit(0);
		}
	}
}
