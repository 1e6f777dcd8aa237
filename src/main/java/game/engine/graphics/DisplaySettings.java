package game.engine.graphics;

/** Set when the screen, model or firmware is in one of the build's optimised lists. */
public final class DisplaySettings
{
    public static boolean optimized = false;
}
