package app.platform.ui;

import android.graphics.Bitmap;

/** The Graphics of a mutable Image. */
public class Graphics extends a.a.b.p
{
    public Graphics(Bitmap target)
    {
        super(target);
    }
}
