package app.platform.ui;

import android.graphics.Bitmap;

/** A mutable image, white when created as in MIDP, with a Graphics that draws into it. */
public class Image extends a.a.b.q
{
    private Graphics graphics;

    public Image(Bitmap bitmap)
    {
        super(bitmap);
    }

    public static Image createImage(int w, int h)
    {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        return new Image(bitmap);
    }

    public Graphics getGraphics()
    {
        if (graphics == null)
        {
            graphics = new Graphics(bitmap);
        }
        return graphics;
    }
}
