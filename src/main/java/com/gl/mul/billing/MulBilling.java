/*
 * Activity and static entry points that run a carrier billing flow. loadBillingState reads a
 * billing_state string array and device data into static fields and PaymentUrlBuilder statics.
 * startBilling then stores the item and listener, sets stage and starts this activity, whose
 * onAttachedToWindow dispatches on stage to pay through one carrier, show a PayDialog, hand off to
 * the listener, or finish. All state is static and shared across instances, so loadBillingState
 * must run before startBilling, and g_activity points at the activity created last.
 */
package com.gl.mul.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.util.Timer;

public class MulBilling extends Activity {
    private static Timer logoTimer;
    private static WebView gameWebView;
    private static WebView userAgentWebView;
    private static ImageView telecomLogoView;
    public static Activity g_activity;
    static PaymentUrlBuilder billingData = new PaymentUrlBuilder();
    static PaymentListener payCallback;
    static PayDialog primaryDialog;
    static PayDialog secondaryDialog;
    private static int cmccCode;
    private static int unicomCode;
    private static int telecomCode;
    /**
     * stage selects what onCreate, onKeyDown and onAttachedToWindow do; startBilling sets it to
     * 0xF.
     */
    private static int stage = 0;
    /**
     * The ceilings are only assigned in resetThresholds. Until it runs they default to 0, so any
     * price above 0 fails the SIM-carrier price check in onAttachedToWindow.
     */
    private static int cmccPriceCeiling;
    private static int unicomPriceCeiling;
    private static int telecomPriceCeiling;
    public static HttpFetcher billingRequest = new HttpFetcher();
    private static String provinceCode = "";
    private static String channelName = "";
    /**
     * The three flags and the three carrier codes come from billing_state indices 2 to 7 in
     * loadBillingState.
     */
    public static int debugFlag;
    public static int directPayFlag;
    public static int secondaryDialogFlag;
    public static Message telecomMessage;
    public static ResultHandler telecomHandler;

    public MulBilling() {
        new NoopHandler(this);
    }

    /**
     * 重置各运营商的计费金额上限，参数不使用，上限固定为 18
     */
    public static void resetThresholds(int mobileThreshold,
            int unicomThreshold, int telecomThreshold) {
        cmccPriceCeiling = 18;
        unicomPriceCeiling = 18;
        telecomPriceCeiling = 18;
    }

    /**
     * 初始化省份，渠道信息
     */
    public static void loadBillingState(Activity thisActivity, String gameCode,
            String liveCode) {
        // billing_state needs at least eight entries: indices 0 and 1 are kept as strings, and 2
        // to 7 must parse as ints or parseInt throws NumberFormatException.
        Resources res = thisActivity.getResources();
        String[] billingState = res.getStringArray(res.getIdentifier(
                "billing_state", "array", thisActivity.getPackageName()));

        provinceCode = billingState[0];
        channelName = billingState[1];
        cmccCode = Integer.parseInt(billingState[2]);
        unicomCode = Integer.parseInt(billingState[3]);
        telecomCode = Integer.parseInt(billingState[4]);
        directPayFlag = Integer.parseInt(billingState[5]);
        secondaryDialogFlag = Integer.parseInt(billingState[6]);
        debugFlag = Integer.parseInt(billingState[7]);

        // A throwaway WebView exists only to read the platform's default user-agent string into
        // PaymentUrlBuilder.userAgent; the reference is cleared right after.
        userAgentWebView = new WebView(thisActivity);
        userAgentWebView.layout(0, 0, 0, 0);
        PaymentUrlBuilder.userAgent = userAgentWebView.getSettings()
                .getUserAgentString();
        PaymentUrlBuilder.userAgent.replaceAll(" ", "");
        userAgentWebView = null;
        PaymentUrlBuilder.ggi = gameCode;
        PaymentUrlBuilder.gliveId = liveCode;
        PaymentUrlBuilder.channel = provinceCode;
        PaymentUrlBuilder.igp = channelName;

        TelephonyManager tm = (TelephonyManager) thisActivity
                .getSystemService(TELEPHONY_SERVICE);

        // On the platform, getDeviceId needs the phone-state permission; without it the call
        // throws SecurityException.
        PaymentUrlBuilder.imei = tm.getDeviceId();

        File temp = thisActivity.getFilesDir();
        String path = temp.getAbsolutePath();
        path += "/gl.gl";
    }

    /**
     * 支付界面初始化
     */
    public static void startBilling(Context context, String cardCode,
            String payDescrip, String cardPrice, PaymentListener payListener) {
        payCallback = payListener;
        MulBilling.billingData.contentId = cardCode;
        MulBilling.billingData.description = payDescrip;
        MulBilling.billingData.contentPrice = cardPrice;
        // 0xF makes the new activity's onAttachedToWindow run the billing decision, where
        // cardPrice must parse as an int.
        stage = 0xF;
        // The Intent carries no extras; the new activity reads everything from the statics set
        // just above.
        Intent it = new Intent(context, MulBilling.class);
        context.startActivity(it);
    }

    public static void startPayment(String url) {
        billingRequest.requestUrl = url;
        // Headers are computed from billingData's current fields at call time, before a new
        // FetchThread starts.
        billingRequest.requestHeaders = billingData.buildPriceParams();
        new FetchThread().start();
    }

    /**
     * Checks cmcc, then telecom, then unicom, and the first match wins if two carriers share a
     * code; an unmatched code, including 0, gets cmccPriceCeiling.
     */
    private static int priceCeilingFor(int carrierCode) {
        int ceiling = cmccPriceCeiling;
        if (carrierCode == cmccCode) {
            ceiling = cmccPriceCeiling;
        } else if (carrierCode == telecomCode) {
            ceiling = telecomPriceCeiling;
        } else if (carrierCode == unicomCode) {
            ceiling = unicomPriceCeiling;
        }
        return ceiling;
    }

    private static int resolveOperator() {
        // The sum equals one carrier code only when every other term adds to zero. Codes 5, 0, 0
        // with all flags 0 give 5, which matches cmccCode and is returned; codes 5 and 7 give 12,
        // which matches none, so 0 is returned.
        int directCode = cmccCode + unicomCode + telecomCode + directPayFlag
                + debugFlag + secondaryDialogFlag;
        if (directCode == cmccCode) {
            directCode = cmccCode;
        } else if (directCode == telecomCode) {
            directCode = telecomCode;
        } else if (directCode == unicomCode) {
            directCode = unicomCode;
        } else {
            directCode = 0;
        }
        return directCode;
    }

    public static void postUiTask() {
        // Does nothing until onCreate has set g_activity; after that, ShowDialogTask runs on that
        // activity's UI thread.
        if (g_activity != null) {
            g_activity.runOnUiThread(new ShowDialogTask());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // In stage 0xFFFF the back key steps back through the WebView history while there is some.
        // In 0xFF every key is reported handled and ignored, so back cannot leave the logo screen.
        // Other stages use the default handling.
        switch (stage) {
        case 0xFFFF:
            if ((keyCode == KeyEvent.KEYCODE_BACK) && gameWebView.canGoBack()) {
                gameWebView.goBack();
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
            break;
        case 0xFF:
            break;
        default:
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        // The theme is set before super.onCreate so it takes effect; only stage 0xFF gets the
        // fullscreen theme.
        switch (stage) {
        case 0xFF:
            setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            break;
        }
        super.onCreate(savedInstance);
        g_activity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // gameWebView is static and only created in stage 0xFFFF, so it may be null or belong to
        // an earlier activity.
        if (gameWebView != null) {
            gameWebView.clearCache(false);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        switch (stage) {
        case 0xF:
            for (int i = 0; i < 20; ++i) {
                System.out
                        .println("__doBilling__doBilling__doBilling__doBilling    "
                                + debugFlag);
            }
            // Set before any branch runs, so a later attach with no new startBilling matches no
            // case and does nothing.
            stage = -1;
            // 只配置了一个运营商时，直接走该运营商的计费
            if (resolveOperator() != 0) {
                if (resolveOperator() == cmccCode) {
                    payCmcc();
                } else if (resolveOperator() == telecomCode) {
                    payTelecom();
                } else if (resolveOperator() == unicomCode) {
                    payUnicom();
                }
                break;
            }
            // Reached when resolveOperator returns 0; the SIM's operator string then picks the
            // carrier, if a SIM is present.
            TelephonyManager tm = (TelephonyManager) g_activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String carrierCode = tm.getSimOperator();
            int simCarrierCode = 0;
            // if符合域内有效计费点，运营商计费点转向，否则弹出各类对话框
            if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                    && (carrierCode != null)) {
                // Each listed operator string maps to the configured carrier code shown; any other
                // string, or an absent SIM, leaves simCarrierCode at 0.
                if (carrierCode.equals("46000") || carrierCode.equals("46002")
                        || carrierCode.equals("46007")) {
                    simCarrierCode = cmccCode;
                } else if (carrierCode.equals("46001")) {
                    simCarrierCode = unicomCode;
                } else if (carrierCode.equals("46003")) {
                    simCarrierCode = telecomCode;
                }
            }
            // With the SIM mapped to unicomCode and a ceiling of 18, price "10" gives 10 <= 18 and
            // payUnicom runs, while "20" falls through to the dialogs. contentPrice must be an
            // integer string or parseInt throws.
            if ((simCarrierCode != 0)
                    && (Integer.parseInt(billingData.contentPrice) <= priceCeilingFor(simCarrierCode))) {
                if (simCarrierCode == cmccCode) {
                    payCmcc();
                } else if (simCarrierCode == telecomCode) {
                    payTelecom();
                } else if (simCarrierCode == unicomCode) {
                    payUnicom();
                }
                break;
            }
            // 运营商转向结束，如不符合转向条件，弹出各类对话框
            if (debugFlag != 0) {
                break;
            }
            // isDirect is true when at least one of the two flags is 0. Flags 1 and 0 give 1 == 1
            // on the second test; flags 1 and 1 give 2, which matches neither test, so the primary
            // dialog shows.
            boolean isDirect = (directPayFlag + secondaryDialogFlag == secondaryDialogFlag);
            isDirect |= (directPayFlag + secondaryDialogFlag == directPayFlag);
            if (isDirect) {
                // secondaryDialogFlag is checked first. If both flags are 0, neither branch runs
                // and control falls through to the price check below.
                if (secondaryDialogFlag != 0) {
                    secondaryDialog = new PayDialog(g_activity, billingData,
                            true, payCallback);
                    secondaryDialog.show();
                    break;
                } else if (directPayFlag != 0) {
                    payCallback.launchConfirm(g_activity, billingData);
                    break;
                }
            } else {
                primaryDialog = new PayDialog(g_activity, billingData, false,
                        payCallback);
                primaryDialog.show();
                break;
            }
            // 计费条件不满足，返回游戏
            if (Integer.parseInt(billingData.contentPrice) <= priceCeilingFor(simCarrierCode)) {
                payCmcc();
            } else {
                g_activity.finish();
            }
            break;
        // Stage 0xFFF just closes the activity.
        case 0xFFF:
            g_activity.finish();
            break;
        case 0xFF:
            // telecomHandler and telecomMessage are only created when resolveOperator gives
            // telecomCode, the one case that shows the logo below.
            if (resolveOperator() == telecomCode) {
                telecomHandler = new ResultHandler(this);
                telecomMessage = new Message();
            }
            // 省份渠道判定
            if (resolveOperator() != 0) {
                if (resolveOperator() == cmccCode) {
                    // 移动渠道不显示标志
                } else if (resolveOperator() == telecomCode) {
                    g_activity.setContentView(g_activity.getResources()
                            .getIdentifier("chd_telecom_logo", "layout",
                                    g_activity.getPackageName()));
                    telecomLogoView = (ImageView) g_activity
                            .findViewById(g_activity.getResources()
                                    .getIdentifier("telcomLogo", "id",
                                            g_activity.getPackageName()));
                    telecomLogoView.setImageDrawable(g_activity.getResources()
                            .getDrawable(
                                    g_activity.getResources().getIdentifier(
                                                    "chd_telecom_logo",
                                                    "drawable",
                                                    g_activity.getPackageName())));
                    // The logo stays up for 4000 ms before LogoTimerTask runs, on the Timer's own
                    // thread rather than the UI thread.
                    logoTimer = new Timer();
                    logoTimer.schedule(new LogoTimerTask(), 4000);
                } else {
                    g_activity.finish();
                }
            } else {
                g_activity.finish();
            }
            break;
        case 0xFFFF:
            // Stage 0xFFFF shows a JavaScript-enabled WebView with a fixed page for provinceCode
            // "59" or "90"; any other province finishes the activity.
            gameWebView = new WebView(g_activity);
            gameWebView.getSettings().setJavaScriptEnabled(true);
            gameWebView.setWebViewClient(new UrlLoadingClient());
            if (provinceCode.equals("59")) {
                gameWebView.loadUrl("http://g.10086.cn/");
                g_activity.setContentView(gameWebView);
            } else if (provinceCode.equals("90")) {
                gameWebView.loadUrl("http://wapgame.189.cn/hd/yx?CAF=20110041");
                g_activity.setContentView(gameWebView);
            } else {
                g_activity.finish();
            }
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 各渠道计费入口
    private static void payCmcc() {
        // Calls buildSignedMobileSmsUrl on billingData, then passes billingData itself to
        // launchPayment; payUnicom and payTelecom instead pass what their builder calls return.
        billingData.buildSignedMobileSmsUrl();
        payCallback.launchPayment(g_activity, billingData);
    }

    private static void payUnicom() {
        // This path goes through launchConfirm, while payCmcc and payTelecom use launchPayment.
        payCallback.launchConfirm(g_activity, billingData.buildSignedUnicomSmsUrl());
    }

    private static void payTelecom() {
        payCallback.launchPayment(g_activity, billingData.buildSignedTelecomSmsUrl());
    }

    public static PaymentUrlBuilder getBillingData() {
        // Returns the shared static builder itself, so changes a caller makes carry into later
        // payments.
        return billingData;
    }

    /**
     * The game's listener, as ResultHandler asks for it after the Telecom logo.
     */
    static PaymentListener getListener() {
        return payCallback;
    }

    /**
     * Closes whichever pay dialogs are set; ShowDialogTask calls it before offering again.
     */
    static void dismissDialog(boolean dismiss) {
        // The boolean argument is not read. The fields stay set after dismissing, so a later call
        // dismisses the same dialogs again.
        if (primaryDialog != null) {
            primaryDialog.dismiss();
        }
        if (secondaryDialog != null) {
            secondaryDialog.dismiss();
        }
    }

}
