package com.solsatra.android.GAND.GloftOTSP.S800x480;

import static com.solsatra.android.GAND.GloftOTSP.S800x480.TestScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import billing.BillingServer;

import com.gl.mul.billing.MulBilling;
import com.gl.mul.billing.PayDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A paid item of the S800x480 game's gem shop bought through the pay activity, on each route it
 * takes by carrier or in its pay dialog, with the SDK and billing stand-ins that answer unpaid
 * unless the test marks the purchase paid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PurchaseTest
{
	private GloftOTSP app;
	private BillingServer server;

	@Before
	public void setUp() throws Exception
	{
		server = BillingServer.start();
		GloftOTSP.engine = null;
		app = Robolectric.buildActivity(GloftOTSP.class).setup().get();
		idle(100);
		// The inventory outlives the engine: nothing left held by a test before
		Field counts = GameData.class.getDeclaredField("inventoryCounts");
		counts.setAccessible(true);
		Arrays.fill((int[]) counts.get(null), 0);
	}

	@After
	public void tearDown() throws Exception
	{
		BillingServer.stop();
		// Gift is the shop's one paid row: the MM stand-in answers unpaid for it again in the next test.
		Field paid = Purchase.class.getDeclaredField("paid");
		paid.setAccessible(true);
		((Set<?>) paid.get(null)).clear();
	}

	private static void tap(View view, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle(60);
	}

	/** Taps the middle of the game's choice on screen whose text starts so. */
	private void tapChoice(String text)
	{
		TestScreen.tapChoice(app, text);
		idle(60);
	}

	/** With this SIM (operator code, or none), the item picked in the gem shop; the pay activity comes up. */
	private MulBilling buy(String sim, String item)
	{
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(sim == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator(sim);
		// What a speed-up without the gems opens.
		GameCore.openShop(1);
		tapChoice(item);
		return Robolectric.buildActivity(MulBilling.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private static void assertRefused(MulBilling pay)
	{
		assertEquals(10, GameCore.message);
		assertEquals(23, GameCore.gameState);
		assertTrue(pay.isFinishing());
		assertTrue(GameCore.indexOfItem(1053) < 0);
	}

	@Test
	public void aPaymentTheCarrierRoutesRefuseShowsMessage10AndGrantsNothing()
	{
		// China Mobile: MM
		assertRefused(buy("46000", "Gift"));
		tapChoice("OK");
		idle(100);
		assertEquals(16, GameCore.gameState);

		// China Telecom: Egame
		assertRefused(buy("46003", "Gift"));
		tapChoice("OK");

		// China Unicom: the SMS, which the device without the SIM's subscriber id cannot send
		MulBilling pay = buy("46001", "Gift");
		View confirm = ShadowDialog.getLatestDialog().findViewById(android.R.id.button1);
		tap(confirm, 0, 0);
		assertRefused(pay);
	}

	@Test
	public void aPaymentRefusedInThePayDialogGrantsNothing() throws Exception
	{
		// Alipay, the dialog's pay button
		MulBilling pay = buy(null, "Gift");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PayDialog);
		dialog.findViewById(app.getResources().getIdentifier("btn_pay", "id", app.getPackageName())).performClick();
		assertRefused(pay);
		tapChoice("OK");

		// The prepaid card, the dialog's confirm button: the billing server's check says unpaid.
		pay = buy(null, "Gift");
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(app.getResources().getIdentifier("btn_confirm", "id", app.getPackageName())).performClick();
		assertEquals("UNPAID", server.await("/shenzhou/check_valid_no_xml.php", 5000).answer);
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++)
		{
			Thread.sleep(10);
			idle(0);
		}
		assertEquals("Card payment not completed", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertFalse(pay.isFinishing());
		assertTrue(GameCore.indexOfItem(1053) < 0);
	}

	@Test
	public void aPurchaseMarkedPaidIsGrantedAndSaved()
	{
		Purchase.markPaid(GameCore.mmPayCodes[0]);
		MulBilling pay = buy("46000", "Gift");
		assertTrue(pay.isFinishing());
		assertEquals(-1, GameCore.shop);
		UnitTemplate gift = GameCore.getTemplate(12, 1053);
		assertTrue(GameCore.indexOfItem(1053) >= 0);
		idle(100);
		assertEquals(16, GameCore.gameState);

		// The next start reads the gift back from the save.
		GameCore.returnItem(gift);
		GloftOTSP.engine = null;
		app = Robolectric.buildActivity(GloftOTSP.class).setup().get();
		assertTrue(GameCore.indexOfItem(1053) >= 0);
	}
}
