package platform.base.ui;

/** Input settings that Start writes before the game activity starts. */
public final class InputSettings
{
    public static boolean first, second;

    public static void configure(boolean a, boolean b)
    {
        first = a;
        second = b;
    }
}
