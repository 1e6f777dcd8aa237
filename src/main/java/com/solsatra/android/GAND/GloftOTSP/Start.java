/*
 * Launcher activity that configures the platform before handing off. onCreate sets ScreenSettings,
 * InputSettings and the AppBase flags and codes, builds a ScreenOptimizer and asks it to launch
 * for the default display, then finishes itself and marks AppBase.launched. onResume blocks its
 * thread for a second each time the activity resumes.
 */
package com.solsatra.android.GAND.GloftOTSP;

import platform.base.app.AppBase;
import platform.base.ui.InputSettings;
import platform.base.ui.ScreenSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public class Start extends Activity
{
    protected void onDestroy()
    {
        super.onDestroy();
    }

    protected void onResume()
    {
        super.onResume();
        try {
            // Sleeps on the main thread, so the activity does not respond for that second.
            Thread.sleep(1000);
        } catch (Exception e) {
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        ScreenSettings.setScale(1.0F, 1.0F);

        ScreenSettings.setSoftKeysVisible(false);
        ScreenSettings.setFullScreen(true);

        ScreenSettings.setRightSoftKey(-7);
        ScreenSettings.setClearKey(-8);

        InputSettings.configure(false, false);

        AppBase.showSplash = false;
        AppBase.checkUpdates = false; 


        AppBase.useVibration = false;
        AppBase.useSensor = false;

        AppBase.useLogging = false;
        AppBase.useSound = true;
        AppBase.useCheats = false;
        AppBase.useDemo = false;
        AppBase.showAds = false;
        AppBase.showFeedback = false;
        AppBase.showRating = false;
        AppBase.showNews = false;
        AppBase.showPromo = false;
        AppBase.promoUrl = null;
        AppBase.promoCount = 0;
        AppBase.debugMode = false;
        AppBase.releaseBuild = true;
        AppBase.keepScreenOn = true;
        AppBase.useTouchZones = false;
        AppBase.useMultitouch = false;
        AppBase.useHd = false;
        AppBase.platformCode = "GAND";
        AppBase.gameCode = "TG2M";

        AppBase.VERSION = "105";

        com.solsatra.android.screen.ScreenOptimizer.optimizeEnabled = true;

        // The optimizer receives this activity, 0.01, thirteen step values from 0 to 300 in steps
        // of 25, two further comma-split lists and the package name.
        new com.solsatra.android.screen.ScreenOptimizer(
                        this,
                        0.01f,
                        "0,25,50,75,100,125,150,175,200,225,250,275,300".split(","),
                        "${env.PHONE_LIST_OPTIMIZE}".split(","),
                        "${env.RESOLUTION_OPTIMIZE}".split(","),
                        "com.solsatra.android.GAND.GloftOTSP");

        com.solsatra.android.screen.ScreenOptimizer.launchForScreen(getPackageManager(), ((WindowManager) getSystemService("window")).getDefaultDisplay());

        // finish is called before AppBase.launched is set, so this activity only configures,
        // launches and then closes itself.
        finish();

        AppBase.launched = true;

        // Logs the current call stack under the tag PAY by formatting a new Throwable; nothing is
        // thrown.
        Log.d("PAY", Log.getStackTraceString(new Throwable()));
    }
}
