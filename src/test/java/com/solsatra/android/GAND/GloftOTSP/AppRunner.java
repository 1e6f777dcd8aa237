package com.solsatra.android.GAND.GloftOTSP;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: the device's part and no more. It starts the app from Start on the
 * screen size given by -Dscreen=WxH, makes each activity the app starts the foreground one, and plays
 * the commands of the file -Dcommands (tap X Y, drag X1 Y1 X2 Y2, key NAME, wait MS, shot FILE.png,
 * back), printing what the app logs; a dialog the app shows takes the taps and keys and is drawn over it, a toast is printed and drawn, a sound played is printed.
 * -Dcarrier=MCCMNC puts a SIM of that operator in the device (none when not given); like a phone
 * with no service, the device reports each text message the app sends as not sent.
 * The app's files stay between runs. The stand-ins of the billing servers and of the game's server answer on this machine. Not a test: surefire runs it only when asked with -Dtest=AppRunner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppRunner.PrintedSoundPool.class)
public class AppRunner
{
    private Activity front;
    private final ArrayDeque<Activity> below = new ArrayDeque<Activity>();
    private int width, height;
    /** The toast on screen and until when (a short toast shows two seconds), and the toasts seen. */
    private String toast;
    private long toastUntil;
    private int toasts;

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        billing.BillingServer.start();
        online.OnlineServer.start();
        String[] size = System.getProperty("screen", "800x480").split("x");
        width = Integer.parseInt(size[0]);
        height = Integer.parseInt(size[1]);
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-" + (width > height ? "land" : "port") + "-mdpi");
        // As a device keeps the app's files between starts, they stay in target/device/WxH: a city saved on Exit is loaded at the next run
        File kept = new File("target/device/" + width + "x" + height).getAbsoluteFile();
        kept.mkdirs();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        files.delete();
        Files.createSymbolicLink(files.toPath(), kept.toPath());
        String carrier = System.getProperty("carrier", "");
        if (!carrier.isEmpty())
        {
            TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
            shadowOf(tm).setSimOperator(carrier);
            shadowOf(tm).setSubscriberId(carrier + "0000000001");
        }
        front = Robolectric.buildActivity(Start.class).setup().get();
        follow();
        String commands = System.getProperty("commands");
        if (commands == null || commands.isEmpty())
        {
            return;
        }
        BufferedReader in = new BufferedReader(new FileReader(commands));
        for (String line; (line = in.readLine()) != null; )
        {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#"))
            {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (w[0])
            {
            case "tap":
                touch(MotionEvent.ACTION_DOWN, num(w[1]), num(w[2]));
                touch(MotionEvent.ACTION_UP, num(w[1]), num(w[2]));
                break;
            case "drag":
                touch(MotionEvent.ACTION_DOWN, num(w[1]), num(w[2]));
                for (int i = 1; i <= 8; i++)
                {
                    touch(MotionEvent.ACTION_MOVE, num(w[1]) + (num(w[3]) - num(w[1])) * i / 8, num(w[2]) + (num(w[4]) - num(w[2])) * i / 8);
                    idle(20);
                }
                touch(MotionEvent.ACTION_UP, num(w[3]), num(w[4]));
                break;
            case "key":
                key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase()));
                break;
            case "back":
                key(KeyEvent.KEYCODE_BACK);
                break;
            case "wait":
                // The stand-ins answer in real time: the wait is real too, in 50 ms steps.
                for (int ms = num(w[1]); ms > 0; ms -= 50)
                {
                    Thread.sleep(Math.min(ms, 50));
                    idle(Math.min(ms, 50));
                    toast();
                    sms();
                }
                break;
            case "shot":
                shot(new File(w[1]));
                break;
            default:
                System.out.println("unknown command: " + w[0]);
            }
            idle(0);
            sms();
            follow();
            toast();
        }
    }

    /** A text message the app sends is printed; the device, with no service, reports it not sent. */
    private void sms()
    {
        TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (sms == null)
        {
            return;
        }
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        System.out.println("sms to " + sms.getDestinationAddress() + ": not sent (no service)");
        if (sms.getSentIntent() != null)
        {
            Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
            front.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
            idle(0);
        }
    }

    /** A toast the app shows is printed and drawn in the shots while it shows. */
    private void toast()
    {
        if (ShadowToast.shownToastCount() > toasts)
        {
            toasts = ShadowToast.shownToastCount();
            toast = ShadowToast.getTextOfLatestToast();
            toastUntil = SystemClock.uptimeMillis() + 2000;
            System.out.println("toast: " + toast);
        }
    }

    private static int num(String s)
    {
        return Integer.parseInt(s);
    }

    /**
     * Brings each activity that the front one started to the front, as the system would; a finished
     * one gives the front back to the one under it, and the dialog it showed goes with it.
     */
    private void follow()
    {
        for (Intent next; (next = shadowOf(front).getNextStartedActivity()) != null; )
        {
            String name = next.getComponent() != null ? next.getComponent().getClassName() : String.valueOf(next);
            System.out.println("started activity: " + name);
            try
            {
                Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
                below.push(front);
                front = Robolectric.buildActivity(type, next).setup().get();
            }
            catch (ClassNotFoundException e)
            {
                System.out.println("(" + name + " is not in this build)");
                return;
            }
        }
        while (front.isFinishing() && !below.isEmpty())
        {
            if (dialog() != null)
            {
                dialog().dismiss();
            }
            front = below.pop();
            System.out.println("back to activity: " + front.getClass().getName());
        }
    }

    private void idle(int ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The dialog the app shows over the front activity, if one is showing. */
    private static Dialog dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Lays a dialog's window out as the system does: its size, or the screen's, centred. */
    private Rect place(Dialog dialog)
    {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        int w = params.width > 0 ? Math.min(params.width, width) : width;
        int h = params.height > 0 ? Math.min(params.height, height) : height;
        View decor = dialog.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        return new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
    }

    private void touch(int action, int x, int y)
    {
        long now = SystemClock.uptimeMillis();
        Dialog dialog = dialog();
        Rect at = dialog != null ? place(dialog) : new Rect();
        MotionEvent event = MotionEvent.obtain(now, now, action, x - at.left, y - at.top, 0);
        (dialog != null ? dialog.getWindow() : front.getWindow()).getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    private void key(int code)
    {
        Dialog dialog = dialog();
        if (dialog != null)
        {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            return;
        }
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void shot(File file) throws Exception
    {
        View decor = front.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null)
        {
            Rect at = place(dialog);
            canvas.translate(at.left, at.top);
            dialog.getWindow().getDecorView().draw(canvas);
            canvas.translate(-at.left, -at.top);
        }
        if (toast != null && SystemClock.uptimeMillis() < toastUntil)
        {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(16);
            float w = paint.measureText(toast) + 32;
            paint.setColor(0xE0303030);
            canvas.drawRoundRect(new RectF((width - w) / 2, height - 72, (width + w) / 2, height - 40), 16, 16, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(toast, (width - w) / 2 + 16, height - 50, paint);
        }
        if (file.getParentFile() != null)
        {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    /**
     * Robolectric's SoundPool that also prints each sound it plays, as "sound: " and the sound's id:
     * the name of the sound in the game's assets whose data the file loaded holds.
     */
    @Implements(SoundPool.class)
    public static class PrintedSoundPool extends ShadowSoundPool
    {
        private final Map<Integer, String> ids = new HashMap<Integer, String>();

        @Override
        @Implementation
        protected int load(String path, int priority)
        {
            int sound = super.load(path, priority);
            ids.put(sound, idOf(path));
            return sound;
        }

        @Override
        @Implementation(minSdk = 34)
        protected int _play(int soundID, float left, float right, int priority, int loop, float rate, int playerIId)
        {
            System.out.println("sound: " + ids.get(soundID));
            return super._play(soundID, left, right, priority, loop, rate, playerIId);
        }

        private static String idOf(String path)
        {
            try
            {
                byte[] data = Files.readAllBytes(new File(path).toPath());
                String folder = com.solsatra.android.screen.ResourcePath.prefix + "sounds";
                for (String name : RuntimeEnvironment.getApplication().getAssets().list(folder))
                {
                    try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(folder + "/" + name))
                    {
                        if (Arrays.equals(data, in.readAllBytes()))
                        {
                            return name;
                        }
                    }
                }
            }
            catch (IOException e)
            {
            }
            return path;
        }
    }
}
