package compat.ui.gfx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.platform.ui.Image;

/** MIDP-style drawing on a Canvas: one clip rectangle, anchors and the TRANS_* region transforms. */
public class Graphics
{
    protected final Canvas canvas;
    protected final Paint paint = new Paint();
    private final Paint imagePaint = new Paint(0);
    private int color;
    private int clipX, clipY, clipWidth, clipHeight;

    public Graphics(Bitmap target)
    {
        canvas = new Canvas(target);
        paint.setAntiAlias(false);
        paint.setStrokeWidth(0);
        canvas.save();
        setColor(0);
        setClip(0, 0, target.getWidth(), target.getHeight());
    }

    public void setColor(int rgb)
    {
        color = rgb & 0xFFFFFF;
        paint.setColor(0xFF000000 | color);
    }

    public int getColor()
    {
        return color;
    }

    public void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w < 0 ? 0 : w;
        clipHeight = h < 0 ? 0 : h;
        canvas.restore();
        canvas.save();
        canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
    }

    public void clipRect(int x, int y, int w, int h)
    {
        int x1 = Math.max(x, clipX);
        int y1 = Math.max(y, clipY);
        int x2 = Math.min(x + w, clipX + clipWidth);
        int y2 = Math.min(y + h, clipY + clipHeight);
        setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public int getClipX()
    {
        return clipX;
    }

    public int getClipY()
    {
        return clipY;
    }

    public int getClipWidth()
    {
        return clipWidth;
    }

    public int getClipHeight()
    {
        return clipHeight;
    }

    public void fillRect(int x, int y, int w, int h)
    {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /** Outline covering w+1 x h+1 pixels, as in MIDP. */
    public void drawRect(int x, int y, int w, int h)
    {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x + 0.5F, y + 0.5F, x + w + 0.5F, y + h + 0.5F, paint);
    }

    public void fillOval(int x, int y, int w, int h)
    {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(new RectF(x, y, x + w, y + h), paint);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        paint.setStyle(Paint.Style.STROKE);
        // A hairline leaves out its last pixel, which MIDP draws.
        canvas.drawLine(x1, y1, x2, y2, paint);
        canvas.drawPoint(x2 + 0.5F, y2 + 0.5F, paint);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    /** Angles in degrees counter-clockwise from 3 o'clock, as in MIDP (Android turns clockwise). */
    public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(new RectF(x + 0.5F, y + 0.5F, x + w + 0.5F, y + h + 0.5F), -startAngle, -arcAngle, false, paint);
    }

    public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, true, paint);
    }

    public void drawImage(Image img, int x, int y, int anchor)
    {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
    }

    /** Region (sx,sy,w,h) of img, turned by a MIDP TRANS_* number, anchored at (x,y). */
    public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
        int dw = (transform & 4) != 0 ? h : w;
        int dh = (transform & 4) != 0 ? w : h;
        x = anchorX(x, dw, anchor);
        y = anchorY(y, dh, anchor);
        // Where a pixel (u,v) of the region lands: {a, b, c, d, e, f} gives (a*u + b*v + c, d*u + e*v + f).
        float[] t;
        switch (transform)
        {
            case 1: t = new float[] { 1, 0, 0, 0, -1, h }; break;   // MIRROR_ROT180
            case 2: t = new float[] { -1, 0, w, 0, 1, 0 }; break;   // MIRROR
            case 3: t = new float[] { -1, 0, w, 0, -1, h }; break;  // ROT180
            case 4: t = new float[] { 0, 1, 0, 1, 0, 0 }; break;    // MIRROR_ROT270
            case 5: t = new float[] { 0, -1, h, 1, 0, 0 }; break;   // ROT90
            case 6: t = new float[] { 0, 1, 0, -1, 0, w }; break;   // ROT270
            case 7: t = new float[] { 0, -1, h, -1, 0, w }; break;  // MIRROR_ROT90
            default: t = new float[] { 1, 0, 0, 0, 1, 0 }; break;   // NONE
        }
        Matrix m = new Matrix();
        m.setValues(new float[] { t[0], t[1], t[2] + x, t[3], t[4], t[5] + y, 0, 0, 1 });
        canvas.save();
        canvas.concat(m);
        canvas.drawBitmap(img.bitmap, new Rect(sx, sy, sx + w, sy + h), new RectF(0, 0, w, h), imagePaint);
        canvas.restore();
    }

    /** Draws w x h ARGB pixels; without processAlpha every pixel is opaque. */
    public void drawRGB(int[] argb, int offset, int scan, int x, int y, int w, int h, boolean processAlpha)
    {
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++)
        {
            System.arraycopy(argb, offset + row * scan, pixels, row * w, w);
        }
        if (!processAlpha)
        {
            for (int i = 0; i < pixels.length; i++)
            {
                pixels[i] |= 0xFF000000;
            }
        }
        canvas.drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), x, y, imagePaint);
    }

    private static int anchorX(int x, int w, int anchor)
    {
        if ((anchor & 1) != 0)
        {
            return x - w / 2;
        }
        return (anchor & 8) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int anchor)
    {
        if ((anchor & 2) != 0)
        {
            return y - h / 2;
        }
        return (anchor & 0x20) != 0 ? y - h : y;
    }
}
