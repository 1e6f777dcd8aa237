/*
 * Wraps one platform image in state; the no-argument constructor leaves state null.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

public final class FrameImage
{
    app.platform.ui.Image state;

    public FrameImage(app.platform.ui.Image stat)
    {
        state = stat;
    }

    public FrameImage() {
    }
}
