/*
 * Purchase listener in which only onBillingFinish acts; the other callbacks do nothing.
 * onBillingFinish logs the result code under the tag PAY, then branches on it. Code 102 applies
 * the pending item and amount, saves, closes the shop, sets state 32, starts a MulBilling payment
 * for the purchase's pay code and finishes the payment activity. Code 222 or 401 only posts a
 * MulBilling UI task and leaves the activity open. Any other code shows message 10, sets state 23
 * and finishes the activity.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import android.util.Log;

import com.gl.mul.billing.MulBilling;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;

final class PurchaseListener
  implements OnPurchaseListener
{
  public final void onAfterApply()
  {
  }

  public final void onAfterDownload()
  {
  }

  public final void onBeforeApply()
  {
  }

  public final void onBeforeDownload()
  {
  }

  public final void onBillingFinish(int code, HashMap map)
  {
    Log.v("PAY", new StringBuffer("MM:").append(String.valueOf(code)).toString());
    if (code == 102)
    {
      CanvasState.applyItem(CanvasState.pendingItem, CanvasState.pendingAmount);
      CanvasState.saveData();
      CanvasState.closeShop();
      CanvasState.setState(32);
      MulBilling.startPayment(CanvasState.purchase.getPayCode());
      CanvasState.paymentActivity.finish();
    }
    else if ((code == 222) || (code == 401))
    {
      MulBilling.postUiTask();
    }
    else
    {
      CanvasState.showMessage(10);
      CanvasState.setState(23);
      CanvasState.paymentActivity.finish();
    }
  }

  public final void onInitFinish(int arg0)
  {
  }

  public final void onQueryFinish(int arg0, HashMap map)
  {
  }

  public final void onUnsubscribeFinish(int arg0)
  {
  }
}
