package com.solsatra.android.GAND.GloftOTSP.S480x320;

import static com.solsatra.android.GAND.GloftOTSP.S480x320.TestScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import billing.BillingServer;
import com.gl.mul.billing.MulBilling;
import com.gl.mul.billing.PayDialog;
import com.solsatra.android.screen.ResourcePath;
import game.engine.graphics.ScreenTransform;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

/**
 * The S480x320 game's purchase of the shop's paid item through MulBilling and BillingChannel on
 * each route (MM, Egame, Alipay, Unicom SMS), with the payment SDKs' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class PurchaseTest
{
    private GloftOTSP app;

    @Before
    public void setUp() throws Exception
    {
        ResourcePath.prefix = "480x320/";
        ScreenTransform.setViewport(0, 0, 480, 320);
        GloftOTSP.engine = null;
        BillingServer.start();
        app = Robolectric.buildActivity(GloftOTSP.class).setup().get();
    }

    @After
    public void tearDown() throws Exception
    {
        BillingServer.stop();
        // Gift is the shop's one paid row: the MM stand-in answers unpaid for it again in the next test.
        Field paid = Purchase.class.getDeclaredField("paid");
        paid.setAccessible(true);
        ((Set<?>) paid.get(null)).clear();
        CanvasState.stopAllSounds();
        ScreenTransform.setViewport(0, 0, 0, 0);
        ResourcePath.prefix = "";
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sim(String operator, String imsi)
    {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(operator == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setSubscriberId(imsi);
    }

    /** What the shop's paid item calls, on a phone with that SIM; MulBilling's activity comes up. */
    private Activity buy(String operator, String imsi, int value, int channel)
    {
        sim(operator, imsi);
        CanvasState.setState(16);
        CanvasState.showMessage(0);
        CanvasState.paymentActivity = null;
        CanvasState.buyItem(CanvasState.getDefinition(12, value), 1, channel);
        return billing();
    }

    private Activity billing()
    {
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity billing = Robolectric.buildActivity(MulBilling.class, started).setup().get();
        idle();
        return billing;
    }

    private static void tap(View button)
    {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** The Unicom SMS route: confirm the SMS dialog; the platform answers the SMS's sent-intent. */
    private void smsAnswered(Activity billing, int resultCode)
    {
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
        billing.sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
        idle();
    }

    private static void assertRefused(Activity billing)
    {
        assertEquals(10, CanvasState.message);
        assertEquals(23, CanvasState.gameState);
        assertTrue(billing.isFinishing());
        assertTrue(CanvasState.inventoryIndex(1053) < 0);
    }

    @Test
    public void aRefusedPurchaseOnEachRouteGrantsNothingAndShowsMessage10()
    {
        // MM (China Mobile SIM): only this route hands MM the pay activity
        Activity billing = buy("46000", "460001234567890", 1053, 0);
        assertSame(billing, CanvasState.paymentActivity);
        assertRefused(billing);
        // Closing message 10 goes back to play.
        tapChoice(app, "OK");
        TestScreen.idle(100);
        assertEquals(16, CanvasState.gameState);
        // Egame (China Telecom SIM)
        billing = buy("46003", "460031234567890", 1053, 0);
        assertNull(CanvasState.paymentActivity);
        assertRefused(billing);
        // Alipay, from the pay dialog of a phone without a SIM
        billing = buy(null, null, 1053, 0);
        View pay = ShadowDialog.getLatestDialog().findViewById(app.getResources().getIdentifier("btn_pay", "id", app.getPackageName()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);
        pay.performClick();
        assertRefused(billing);
        // Unicom SMS: the SMS did not go out
        billing = buy("46001", "460010000000001", 1053, 0);
        smsAnswered(billing, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertRefused(billing);
        assertFalse(new File(app.getFilesDir(), "city.sav").exists());
    }

    @Test
    public void aPaidPurchaseGrantsTheItemSavesAndGoesToState32()
    {
        Purchase.markPaid(CanvasState.payCodes[0]);
        sim("46000", "460001234567890");
        // What a speed-up without the gems opens; Gift is its paid row, so channel 0.
        CanvasState.openShop(1);
        tapChoice(app, "Gift");
        Activity billing = billing();

        assertTrue(CanvasState.inventoryIndex(1053) >= 0);
        assertEquals(32, CanvasState.gameState);
        assertEquals(-1, CanvasState.shop);
        assertTrue(billing.isFinishing());
        assertTrue(new File(app.getFilesDir(), "city.sav").exists());
        TestScreen.idle(100);
        assertEquals(16, CanvasState.gameState);
    }
}
