package a.a.b;

import android.graphics.Bitmap;

/** The S800x480 build's name for the Image, on a Bitmap. */
public class q
{
    public final Bitmap bitmap;

    public q(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    /** createRGBImage: without processAlpha every pixel is opaque. */
    public static q b(int[] argb, int w, int h, boolean processAlpha)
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
        return new q(bitmap);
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
}
