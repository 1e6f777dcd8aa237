package com.solsatra.android.GAND.GloftOTSP.S480x320;

/**
 * The no-argument constructor leaves state null.
 */
public final class FrameImage
{
    a.a.b.q state;

    public FrameImage(a.a.b.q stat)
    {
        state = stat;
    }

    public FrameImage() {
    }
}
