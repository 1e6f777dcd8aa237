package platform.base.ui;

/** Screen settings that Start writes before the game activity starts. */
public final class ScreenSettings
{
    public static float scaleX = 1.0F, scaleY = 1.0F;
    public static boolean softKeysVisible = false;
    public static boolean fullScreen = true;
    public static int rightSoftKey = -7;
    public static int clearKey = -8;

    public static void setScale(float sx, float sy)
    {
        scaleX = sx;
        scaleY = sy;
    }

    public static void setSoftKeysVisible(boolean visible)
    {
        softKeysVisible = visible;
    }

    public static void setFullScreen(boolean full)
    {
        fullScreen = full;
    }

    public static void setRightSoftKey(int code)
    {
        rightSoftKey = code;
    }

    public static void setClearKey(int code)
    {
        clearKey = code;
    }
}
