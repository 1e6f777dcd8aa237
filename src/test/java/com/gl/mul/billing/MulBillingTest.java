package com.gl.mul.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;

import billing.BillingServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MulBillingTest {

    /** The game's PaymentListener, reduced to a record of the calls. */
    static final class GameListener implements PaymentListener {
        final List<String> calls = new ArrayList<String>();
        final List<Object> args = new ArrayList<Object>();

        public void launchPayment(Activity main, PaymentUrlBuilder url) { record("payment", url); }
        public void launchPayment(Activity main, String url) { record("payment", url); }
        public void launchConfirm(Activity main, PaymentUrlBuilder url) { record("confirm", url); }
        public void launchConfirm(Activity main, String url) { record("confirm", url); }

        private void record(String call, Object arg) {
            calls.add(call);
            args.add(arg);
        }
    }

    /** Another build of the game: its resources carry another billing_state. */
    public static class OtherBuild extends Activity {
        static String[] billingState;
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources res = super.getResources();
                resources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return billingState;
                    }
                };
            }
            return resources;
        }
    }

    private final GameListener listener = new GameListener();
    private BillingServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = BillingServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        BillingServer.stop();
    }

    /**
     * As the shop does: load the state, set the price ceilings (18 whatever is passed), start
     * billing; the activity it starts comes up.
     */
    private MulBilling buy(Activity shop, String sim, String price) {
        TelephonyManager tm = (TelephonyManager) game.getApplication().getSystemService(Activity.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(sim == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(sim);
        MulBilling.loadBillingState(shop, "ggi7", "live9");
        MulBilling.resetThresholds(0, 0, 0);
        MulBilling.startBilling(shop, "item5", "Gold", price, listener);
        Intent started = shadowOf(shop).getNextStartedActivity();
        return Robolectric.buildActivity(MulBilling.class, started).setup().get();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int id(String name) {
        return PayDialog.g_activity.getResources().getIdentifier(name, "id", PayDialog.g_activity.getPackageName());
    }

    @Test
    public void singleConfiguredCarrierGoesStraightToItsRoute() {
        OtherBuild.billingState = new String[] {"0", "0", "1", "0", "0", "0", "0", "0"};
        Activity cmccOnly = Robolectric.buildActivity(OtherBuild.class).setup().get();

        buy(cmccOnly, null, "20");

        assertEquals(List.of("payment"), listener.calls);
        assertSame(MulBilling.getBillingData(), listener.args.get(0));
    }

    @Test
    public void priceOverTheCeilingFallsThroughToTheDialog() {
        buy(game, "46000", "20");

        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void payDialogTakesTypeThenPriceAndPayHandsTheBuilderOn() throws Exception {
        buy(game, null, "20");
        PayDialog dialog = (PayDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();

        ((Spinner) dialog.findViewById(id("spn_card_type"))).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", PayDialog.cardTypeIndex);
        assertEquals("20 yuan", PayDialog.priceSpinner.getAdapter().getItem(0));
        PayDialog.priceSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50", PayDialog.selectedPrice);

        dialog.findViewById(id("btn_pay")).performClick();
        assertEquals(List.of("confirm"), listener.calls);
        assertSame(MulBilling.getBillingData(), listener.args.get(0));
    }

    @Test
    public void confirmRunsTheCardFlowAndReportsUnpaid() throws Exception {
        MulBilling billing = buy(game, null, "20");
        PayDialog dialog = (PayDialog) ShadowDialog.getLatestDialog();

        dialog.findViewById(id("btn_confirm")).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        BillingServer.Request order = server.await("/shenzhou/order_no_xml.php", 5000);
        assertEquals("item5", order.query.get("contentId"));
        assertEquals("SUCCESS 1", order.answer);
        assertEquals("1", server.await("/shenzhou/billing_no_xml.php", 5000).query.get("purchase_id"));
        BillingServer.Request check = server.await("/shenzhou/check_valid_no_xml.php", 5000);
        assertEquals("1", check.query.get("purchase_id"));
        assertEquals("UNPAID", check.answer);
        assertEquals("Card payment not completed", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(billing.isFinishing());
    }

    @Test
    public void aCardPurchaseMarkedPaidGoesBackToTheGame() throws Exception {
        MulBilling billing = buy(game, null, "20");
        PayDialog dialog = (PayDialog) ShadowDialog.getLatestDialog();
        server.markPaid("1");

        dialog.findViewById(id("btn_confirm")).performClick();
        idleUntil(billing::isFinishing);

        assertTrue(billing.isFinishing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void afterACancelTheGameIsOfferedTheSecondaryDialogAgain() {
        OtherBuild.billingState = new String[] {"0", "0", "1", "2", "3", "0", "1", "0"};
        buy(Robolectric.buildActivity(OtherBuild.class).setup().get(), null, "20");
        PayDialog first = (PayDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, first.findViewById(id("btn_pay")).getVisibility());

        // What the game's handlers do when a payment is cancelled.
        MulBilling.postUiTask();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(first.isShowing());
        PayDialog again = (PayDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != first && again.isShowing());
        assertSame(MulBilling.getBillingData(), PayDialog.paymentUrlBuilder);
    }

    @Test
    public void startPaymentSendsTheSignedReportWithPriceHeaders() throws Exception {
        buy(game, "46003", "10");
        assertEquals(List.of("payment"), listener.calls);

        // The game's success handler reports with the URL it was handed.
        MulBilling.startPayment((String) listener.args.get(0));

        BillingServer.Request report = server.await("/china_telecom_sms/result_stat.php", 5000);
        assertNotNull(report);
        assertEquals("item5", report.headers.get("contentId"));
        assertEquals("10", report.headers.get("price"));
        assertEquals("ggi7", report.headers.get("ggi"));
        assertEquals("live9", report.headers.get("gliveId"));
        assertEquals("OK", report.answer);
    }
}
