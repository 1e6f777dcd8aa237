package platform.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.platform.ui.Graphics;
import app.platform.ui.Image;
import game.engine.graphics.ScreenTransform;

/**
 * The game screen of both builds: a View holding the logical back buffer, shown scaled and offset
 * as ScreenTransform says, that passes touch (in logical coordinates) and MIDP key codes to its
 * Listener.
 */
public class ScreenProvider extends View
{
    public interface Listener
    {
        void pointerPressed(int x, int y);

        void pointerDragged(int x, int y);

        void pointerReleased(int x, int y);

        void keyPressed(int code);

        void keyReleased(int code);
    }

    public final Image buffer;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Listener listener;
    private float scaleX, scaleY, offsetX, offsetY;

    public ScreenProvider(Context context)
    {
        super(context);
        buffer = Image.createImage(ScreenTransform.width > 0 ? ScreenTransform.width : 800, ScreenTransform.height > 0 ? ScreenTransform.height : 480);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Creates the screen and makes it the activity's content. */
    public static ScreenProvider forApp(platform.base.app.AppBase app)
    {
        ScreenProvider screen = new ScreenProvider(app);
        app.setContentView(screen);
        screen.requestFocus();
        return screen;
    }

    public Graphics getGraphics()
    {
        return buffer.getGraphics();
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /** Shows what was drawn into the buffer; may be called off the UI thread. */
    public void flush()
    {
        postInvalidate();
    }

    /** Scale and offset of the buffer on the view: ScreenTransform's, or fitted and centred when Start did not scale. */
    private void place()
    {
        scaleX = ScreenTransform.scaleX;
        scaleY = ScreenTransform.scaleY;
        offsetX = ScreenTransform.offsetX;
        offsetY = ScreenTransform.offsetY;
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        if (scaleX == 1.0F && scaleY == 1.0F && getWidth() > 0 && getHeight() > 0 && (getWidth() != w || getHeight() != h))
        {
            scaleX = scaleY = Math.min((float) getWidth() / w, (float) getHeight() / h);
            offsetX = (getWidth() - w * scaleX) / 2;
            offsetY = (getHeight() - h * scaleY) / 2;
        }
    }

    protected void onDraw(Canvas canvas)
    {
        place();
        canvas.drawColor(0xFF000000);
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scaleX, scaleY);
        canvas.drawBitmap(buffer.bitmap, 0, 0, paint);
        canvas.restore();
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        if (listener == null)
        {
            return true;
        }
        place();
        int x = (int) ((event.getX() - offsetX) / scaleX);
        int y = (int) ((event.getY() - offsetY) / scaleY);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                listener.pointerPressed(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                listener.pointerDragged(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.pointerReleased(x, y);
                break;
        }
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        int code = midpKey(keyCode);
        if (code == 0)
        {
            return super.onKeyDown(keyCode, event);
        }
        if (listener != null && event.getRepeatCount() == 0)
        {
            listener.keyPressed(code);
        }
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        int code = midpKey(keyCode);
        if (code == 0)
        {
            return super.onKeyUp(keyCode, event);
        }
        if (listener != null)
        {
            listener.keyReleased(code);
        }
        return true;
    }

    /** The MIDP code of an Android key, 0 for keys the game does not take. */
    private static int midpKey(int keyCode)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return -5;
            case KeyEvent.KEYCODE_SOFT_LEFT:
                return -6;
            case KeyEvent.KEYCODE_MENU:
                return ScreenSettings.rightSoftKey;
            case KeyEvent.KEYCODE_BACK:
                return ScreenSettings.clearKey;
            case KeyEvent.KEYCODE_STAR:
                return '*';
            case KeyEvent.KEYCODE_POUND:
                return '#';
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
        {
            return '0' + keyCode - KeyEvent.KEYCODE_0;
        }
        return 0;
    }
}
