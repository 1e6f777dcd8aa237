package platform.base.app;

import platform.base.ui.ScreenSettings;

import com.solsatra.android.core.ActivityHolder;
import com.solsatra.android.core.AppContext;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * The game's host activity. Start fills the static settings before it hands over; the activity
 * applies them and calls onAppStart() when it starts or resumes and onAppPause() when it pauses.
 */
public abstract class AppBase extends Activity
{
    public static boolean showSplash = false, checkUpdates = false, useVibration = false, useSensor = false;
    public static boolean useLogging = false, useSound = true, useCheats = false, useDemo = false;
    public static boolean showAds = false, showFeedback = false, showRating = false, showNews = false, showPromo = false;
    public static boolean debugMode = false, releaseBuild = true, keepScreenOn = true;
    public static boolean useTouchZones = false, useMultitouch = false, useHd = false, launched = false;
    public static String promoUrl = null;
    public static int promoCount = 0;
    public static String platformCode = "GAND";
    public static String gameCode = "TG2M";
    public static String VERSION = "105";

    public abstract void onAppStart();

    public abstract void onAppPause();

    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        ActivityHolder.setActivity(this);
        AppContext.setContext(getApplicationContext());
        if (ScreenSettings.fullScreen)
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (keepScreenOn)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setRequestedOrientation(getIntent().getIntExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
    }

    protected void onResume()
    {
        super.onResume();
        ActivityHolder.setActivity(this);
        onAppStart();
    }

    protected void onPause()
    {
        super.onPause();
        onAppPause();
    }
}
