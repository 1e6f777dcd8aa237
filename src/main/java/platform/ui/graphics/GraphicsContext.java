package platform.ui.graphics;

import android.graphics.Bitmap;

/** The S480x320 build's name for the Graphics. */
public class GraphicsContext extends compat.ui.gfx.Graphics
{
    public GraphicsContext(Bitmap target)
    {
        super(target);
    }
}
