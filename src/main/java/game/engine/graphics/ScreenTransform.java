package game.engine.graphics;

/** Scale and letterbox of the logical screen on the display, as the launcher chose them. */
public final class ScreenTransform
{
    public static float scaleX = 1.0F, scaleY = 1.0F;
    public static boolean scaled = false;
    public static int offsetX, offsetY, width, height;

    public static void setScale(float sx, float sy)
    {
        scaleX = sx;
        scaleY = sy;
    }

    public static void setScaled(boolean b)
    {
        scaled = b;
    }

    public static void setViewport(int tx, int ty, int w, int h)
    {
        offsetX = tx;
        offsetY = ty;
        width = w;
        height = h;
    }
}
