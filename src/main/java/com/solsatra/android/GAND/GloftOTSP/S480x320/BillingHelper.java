/*
 * Runs a code-redemption billing flow and its on-screen wait indicator. init configures
 * BillingClient with fixed game settings, a fresh token and the device id, then prepares it and
 * sends. showDialog opens the key input dialog, which reports its results to a ResultForwarder.
 * requestOrFail submits a code when networkOk is set and starts the wait animation; otherwise it
 * shows a popup and sends again. drawWaiting is called per frame and animates a wait box from the
 * shared waiting, waitStart and dotIndex fields, and showPay opens the success dialog bound to an
 * OrderTask for the order id.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import android.telephony.TelephonyManager;

import com.solsatra.android.core.ActivityHolder;
import com.gl.mul.billing.CdKeyInputDialog;
import com.gl.mul.billing.ExchangeSuccessDialog;

import app.ui.popup.MessagePopup;

public final class BillingHelper
{
  public static boolean networkOk = false;

  /**
   * Set by requestOrFail; while it is true, drawWaiting draws the wait box instead of flagging the
   * soft keys.
   */
  public static boolean waiting = false;

  private static long waitStart = 0L;

  private static int dotIndex = 0;

  private static boolean initialized = false;
  /**
   * Four animation frames, the same text with zero to three trailing dots, chosen by dotIndex.
   */
  private static final String[] waitDots = { "请稍等", "请稍等.", "请稍等..", "请稍等..." };
    public static void showDialog()
    {
      new CdKeyInputDialog(ActivityHolder.getActivity(), new ResultForwarder()).show();
    }

    public static void requestOrFail(String msisdn)
    {
        if (networkOk == true)
        {
            waiting = true;
            BillingClient.submitCode(msisdn);
            waitStart = System.currentTimeMillis();
            dotIndex = 0;
        }
        else
        {
        	new MessagePopup("网络连接失败，请稍后再试！");
            BillingClient.send();
        }
    }

    public static void init(boolean force)
    {
        // Runs when the helper is not yet initialized and the client is not ready, or whenever
        // force is true; if the client is already ready, initialized stays false.
        if ((initialized == false) || (force))
        {
            if ((BillingClient.isReady() == false) || (force))
            {
                BillingClient.setVersionCode("506");
                BillingClient.setGameId("54533");
                BillingClient.setGameVersion("1.0.0");

                BillingClient.setRegion("china");
                BillingClient.setPlatform("android");

                String value = BillingClient.createToken();
                String encrypted = BillingClient.encodeToken(value);
                BillingClient.setToken(value);
                BillingClient.setEncodedToken(encrypted);
                BillingClient.setUserName("anonymous");

                TelephonyManager telephonyManager = (TelephonyManager)ActivityHolder.getActivity().getSystemService("phone");
                String deviceId = telephonyManager.getDeviceId();
                BillingClient.setDeviceId(deviceId);

                BillingClient.prepare();

                BillingClient.send();

                initialized = true;
            }
        }
    }

  public static void drawWaiting()
  {
    if (BillingHelper.waiting == false)
    {
      CanvasState.softKeysShown[0] = true;
      CanvasState.softKeysShown[1] = true;
    }
    else
    {
      // advance the animated dots every 600 ms
      if (System.currentTimeMillis() - BillingHelper.waitStart > 600L)
      {
        // dotIndex steps 0, 1, 2, 3, 0, moving at most once per 600 ms because waitStart is reset
        // on each step.
        BillingHelper.dotIndex = (1 + BillingHelper.dotIndex);
        if (BillingHelper.dotIndex > 3)
          BillingHelper.dotIndex = 0;
        BillingHelper.waitStart = System.currentTimeMillis();
      }
          String text = BillingHelper.waitDots[BillingHelper.dotIndex];

      // On a 480 by 320 screen the box is at x 160, y 120, and is 160 wide and 64 high; the text
      // starts a quarter of the way in and is centred by half a line height.
      int wx = CanvasState.screenWidth / 3; 
      int wy = 3 * (CanvasState.screenHeight / 8);
      int ww = CanvasState.screenWidth / 3;
      int wh = CanvasState.screenHeight / 5;
      int sy = CanvasState.sprites[CanvasState.fontSprite(1)].getLineHeight() / 2;
      CanvasState.graphics.setColor(16763955);
      CanvasState.fillRect(CanvasState.graphics, wx, wy, ww, wh);
      CanvasState.sprites[CanvasState.fontSprite(1)].drawString(CanvasState.graphics, text, wx + ww / 4, wy + wh / 2 - sy, 0);
    }
  }

  public static void showPay(String OrderId)
  {
      ExchangeSuccessDialog dialog =
          new ExchangeSuccessDialog(ActivityHolder.getActivity(), new OrderTask(OrderId));
          dialog.show();
  }
}
