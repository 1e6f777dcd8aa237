package com.solsatra.android.GAND.GloftOTSP.S800x480;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.ui.popup.MessagePopup;
import com.solsatra.android.core.ActivityHolder;
import com.gl.mul.billing.CdKeyInputDialog;
import com.gl.mul.billing.ExchangeSuccessDialog;

/**
 * Holds the online session state in static members only. Every method here reads or changes that
 * shared state.
 */
public final class SessionManager {
    private static boolean initialized = false;
    public static boolean networkAvailable = false;
    public static boolean loading = false;

    // Loading animation state
    private static long lastTickTime = 0L;
    private static int dotIndex = 0;
    /**
     * The four frames are indexed by dotIndex (0 to 3), and drawLoading steps through them in
     * order.
     */
    private static final String[] loadingDots = {
            "\u8bf7\u7a0d\u7b49", "\u8bf7\u7a0d\u7b49.", "\u8bf7\u7a0d\u7b49..", "\u8bf7\u7a0d\u7b49..."
    };

    /**
     * Send the given action if the network is available and show the loading state,
     * otherwise show a network error message.
     *
     * @param action the action to send
     */
    public static void showRetry(String action) {
        if (networkAvailable) {
            // Network available -- show loading state and send the action
            loading = true;
            OnlineClient.sendRequest(action);
            // The frame timer is reset after the send, so the animation starts at frame 0 with a
            // full 600 ms interval.
            lastTickTime = System.currentTimeMillis();
            dotIndex = 0;
        } else {
            // No network -- show error message
            new MessagePopup("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
            // After the failure message the client state is refreshed, and loading stays false.
            OnlineClient.refreshState();
        }
    }

    /**
     * Show the exchange confirmation dialog for the given message.
     *
     * @param action message passed on when confirmed
     */
    public static void showDialog(String action) {
        new ExchangeSuccessDialog(
                ActivityHolder.getActivity(), new RetryCallback(action)).show();
    }

    /**
     * Show billing dialog for CD key input.
     */
    public static void showBillingDialog() {
        new CdKeyInputDialog(ActivityHolder.getActivity(), new ErrorListener()).show();
    }

    /**
     * Draw the loading animation when in loading state.
     */
    public static void drawLoading() {
        if (!loading) {
            // Both flags are set on every call while idle, not only once after loading ends.
            GameCore.redrawFlags[0] = true;
            GameCore.redrawFlags[1] = true;
        } else {
            // At most one frame advances per call, however long the gap. A 2-second pause still
            // moves dotIndex by one.
            if (System.currentTimeMillis() - lastTickTime > 600L) {
                dotIndex++;
                if (dotIndex > 3) {
                    dotIndex = 0;
                }
                lastTickTime = System.currentTimeMillis();
            }

            String text = loadingDots[dotIndex];
            // The box is centred horizontally. On 800x480 it gives x=266, y=180, w=266, h=96.
            int x = GLLib.screenWidth / 3;
            int y = GLLib.screenHeight / 8 * 3;
            int w = GLLib.screenWidth / 3;
            int h = GLLib.screenHeight / 5;
            // Subtracting half the line height centres the text vertically on y + h/2.
            int offset = GameCore.fonts[1].getLineHeight() / 2;

            GLLib.graphics.setColor(0xFFCC33);
            GLLib.fillRect(GLLib.graphics, x, y, w, h);
            GameCore.fonts[1].drawTextRange(GLLib.graphics, text,
                    x + w / 4, y + h / 2 - offset, text.length());
        }
    }

    /**
     * Initialize the online session.
     *
     * @param force if true, force re-initialization
     */
    public static void initSession(boolean force) {
        // Without force, this returns early if the session is already initialized or the client is
        // logged in.
        if (initialized && !force) {
            return;
        }
        if (OnlineClient.isLoggedIn() && !force) {
            return;
        }

        // Set app/session parameters
        OnlineClient.setGameId("506");
        OnlineClient.setChannelId("54533");
        OnlineClient.setVersion("1.0.0");
        OnlineClient.setRegion("china");
        OnlineClient.setPlatform("android");

        // Generate account credentials
        String appName = OnlineClient.generateAccountName();
        String token = OnlineClient.generateToken(appName);

        OnlineClient.setAccountName(appName);
        OnlineClient.setToken(token);
        OnlineClient.setNickname("anonymous");

        // Get device ID
        TelephonyManager tm = (TelephonyManager) ActivityHolder.getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The ID is passed on as returned, and on some devices that value is null.
        String deviceId = tm.getDeviceId();
        OnlineClient.setDeviceId(deviceId);

        OnlineClient.connect();
        OnlineClient.refreshState();
        // The flag is set only after connect and refreshState return normally. If either throws,
        // it stays false and the next call runs the setup again.
        initialized = true;
    }
}
