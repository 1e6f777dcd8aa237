package com.solsatra.android.GAND.GloftOTSP.S800x480;

/** Frame drawing with an effect mode; no mode is ever set, so the frame is drawn plainly on the screen. */
final class SpriteEffects
{
	static void drawImageIndex(int effect, SpriteFont s, int frame, int x, int y, int anchor, int clipW, int clipH, boolean flag)
	{
		s.drawFrameParts(GLLib.graphics, frame, x, y, anchor, clipW, clipH);
	}
}
