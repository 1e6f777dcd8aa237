package a.a.b;

import android.graphics.Bitmap;
import platform.ui.graphics.GraphicsContext;

/** The S800x480 build's name for the Graphics: a(...) is drawImage and drawRegion. */
public class p extends GraphicsContext
{
    public p(Bitmap target)
    {
        super(target);
    }

    public void a(app.platform.ui.Image img, int x, int y, int anchor)
    {
        drawImage(img, x, y, anchor);
    }

    public void a(app.platform.ui.Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
        drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }
}
