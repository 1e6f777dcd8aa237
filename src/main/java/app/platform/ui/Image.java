package app.platform.ui;

import android.graphics.Bitmap;

/** An Image on a Bitmap; a mutable one is white when created as in MIDP, with a Graphics that draws into it. */
public class Image
{
    public final Bitmap bitmap;
    private Graphics graphics;

    public Image(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    /** createRGBImage: without processAlpha every pixel is opaque. */
    public static Image createRGBImage(int[] argb, int w, int h, boolean processAlpha)
    {
        if (!processAlpha)
        {
            int[] opaque = new int[w * h];
            for (int i = 0; i < opaque.length; i++)
            {
                opaque[i] = argb[i] | 0xFF000000;
            }
            argb = opaque;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
        return new Image(bitmap);
    }

    public static Image createImage(int w, int h)
    {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        return new Image(bitmap);
    }

    public int getWidth()
    {
        return bitmap.getWidth();
    }

    public int getHeight()
    {
        return bitmap.getHeight();
    }

    public void getRGB(int[] buf, int offset, int scan, int x, int y, int w, int h)
    {
        bitmap.getPixels(buf, offset, scan, x, y, w, h);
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
