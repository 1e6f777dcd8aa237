package app.platform.ui;

import android.graphics.Bitmap;

/** The Graphics of a mutable Image. */
public class Graphics extends platform.ui.graphics.GraphicsContext
{
    public Graphics(Bitmap target)
    {
        super(target);
    }
}
