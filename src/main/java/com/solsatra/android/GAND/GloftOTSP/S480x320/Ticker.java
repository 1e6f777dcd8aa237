/*
 * Runnable that calls CanvasState.tick and then sleeps a second, repeating until
 * CanvasState.tickerRunning is false when checked.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

final class Ticker
  implements Runnable
{
  public final void run()
  {
    while (true)
    {
      if (!CanvasState.tickerRunning)
        return;
      CanvasState.tick();
      try
      {
        Thread.sleep(1000L);
      }
      catch (Exception localException)
      {
      }
    }
  }
}
